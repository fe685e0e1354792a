/*
 * Shows m.devam as plain text; invoke extends RowScope, so it only runs inside RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RememberFotoCekiciDevamMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.devam)
    }
}

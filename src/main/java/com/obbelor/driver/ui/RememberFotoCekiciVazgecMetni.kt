/*
 * Shows m.vazgec as plain text; invoke extends RowScope, so callers need a RowScope receiver.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RememberFotoCekiciVazgecMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.vazgec)
    }
}

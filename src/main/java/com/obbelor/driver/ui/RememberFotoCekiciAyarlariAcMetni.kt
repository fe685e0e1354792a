/*
 * Shows m.ayarlariAc as plain text; as a RowScope extension, invoke is callable only within
 * RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RememberFotoCekiciAyarlariAcMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.ayarlariAc)
    }
}

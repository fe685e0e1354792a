/*
 * Shows m.ayarlariAc as plain text; as a RowScope extension, it is callable only within
 * RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AyarlariAcMetni(m: Metin) {
    Text(m.ayarlariAc)
}

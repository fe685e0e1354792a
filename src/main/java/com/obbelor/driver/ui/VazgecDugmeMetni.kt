/*
 * Renders the vazgec string of a Metin as a Text inside a row.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.VazgecDugmeMetni(metin: Metin) {
    Text(metin.vazgec)
}

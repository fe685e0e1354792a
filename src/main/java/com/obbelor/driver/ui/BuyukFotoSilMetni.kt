/*
 * Shows m.sil in the theme's error color; it is a RowScope extension, so it runs only inside
 * RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BuyukFotoSilMetni(m: Metin) {
    Text(m.sil, color = MaterialTheme.colorScheme.error)
}

/*
 * Shows m.sil in the theme's error color; invoke is a RowScope extension, so it runs only inside
 * RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BuyukFotoSilMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.sil, color = MaterialTheme.colorScheme.error)
    }
}

/*
 * Shows m.kapat as plain text; being a RowScope extension, invoke is callable only within RowScope
 * content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BuyukFotoKapatMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.kapat)
    }
}

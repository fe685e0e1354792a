package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RedKartiTamamMetni(private val m: Metin) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shows only the tamam text; the row scope is not read.
        Text(m.tamam)
    }
}

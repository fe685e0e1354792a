package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only the finished label; no click handling is attached here.
 */
class SesBittiButonu(private val metin: Metin) {
    @Composable
    fun RowScope.SesBittiButonu() { Text(metin.sesBitti) }
}

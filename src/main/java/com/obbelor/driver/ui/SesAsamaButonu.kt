package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only the stage label; no click handling is attached here.
 */
class SesAsamaButonu(private val metin: Metin) {
    @Composable
    fun RowScope.SesAsamaButonu() { Text(metin.sesAsama) }
}

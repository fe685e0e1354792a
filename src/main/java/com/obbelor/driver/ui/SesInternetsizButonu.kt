package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only the offline label; no click handling is attached here.
 */
class SesInternetsizButonu(private val metin: Metin) {
    @Composable
    fun RowScope.SesInternetsizButonu() { Text(metin.sesInternetsiz) }
}

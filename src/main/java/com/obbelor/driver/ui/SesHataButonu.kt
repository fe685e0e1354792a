package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only the error label; no click handling is attached here.
 */
class SesHataButonu(private val metin: Metin) {
    @Composable
    fun RowScope.SesHataButonu() { Text(metin.sesHata) }
}

package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows only the sound-setting label; nothing here handles a click.
 */
class SesAyariButonu(private val metin: Metin) {
    @Composable
    fun RowScope.SesAyariButonu() { Text(metin.sesAyari) }
}

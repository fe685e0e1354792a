package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * The emoji sits outside the localized string, so every language shows it.
 */
internal fun TurKartiDinleText(m: Metin): @Composable RowScope.() -> Unit = {
    Text("🔊 ${m.turDinle}", fontSize = 16.sp)
}

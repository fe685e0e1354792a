package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * Label only; the click handler comes from the button that hosts this slot.
 */
internal fun TurKartiGeriButton(m: Metin): @Composable RowScope.() -> Unit = {
    Text(m.geri, fontSize = 16.sp)
}

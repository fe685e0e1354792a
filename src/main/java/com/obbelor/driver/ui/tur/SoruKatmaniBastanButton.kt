package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * Returned as a RowScope content lambda so it can fill a Material3 button's content slot.
 */
internal fun SoruKatmaniBastanButton(m: Metin): @Composable RowScope.() -> Unit = {
    Text(m.turBastan, fontSize = 17.sp)
}

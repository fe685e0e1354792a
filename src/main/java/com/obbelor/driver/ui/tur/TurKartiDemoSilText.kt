package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * Content slot only; no click handling happens here.
 */
internal fun TurKartiDemoSilText(m: Metin): @Composable RowScope.() -> Unit = {
    Text(m.demoSil, fontSize = 17.sp)
}

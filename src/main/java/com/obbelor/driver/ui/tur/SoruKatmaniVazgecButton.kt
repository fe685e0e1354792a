package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * Same slot shape as the restart label, but at 16.sp instead of 17.sp.
 */
internal fun SoruKatmaniVazgecButton(m: Metin): @Composable RowScope.() -> Unit = {
    Text(m.vazgec, fontSize = 16.sp)
}

/*
 * Lazy-list header item that shows m.imzaBekleyen as a semibold, 16sp section title above the list
 * entries.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SahaEkraniImzaBekleyen(private val m: SahaMetin) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(m.imzaBekleyen, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}

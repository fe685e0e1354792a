package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BildirimKartiSilYazisi(metin: Metin) {
    // Shows metin.sil only, with no click handling of its own.
    Text(metin.sil)
}

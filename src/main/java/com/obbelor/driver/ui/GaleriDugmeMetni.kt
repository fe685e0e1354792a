package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.GaleriDugmeMetni(m: Metin) {
    // The label comes from the given Metin rather than a fixed string.
    Text(m.galeridenSec)
}

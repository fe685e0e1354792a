/*
 * Lays out a photo-library icon then the m.galeridenSec label, at 16 sp and default weight, inside
 * RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.GaleridenSecDugmesiIcerigi(m: Metin) {
    // Null description: screen readers skip the icon and read only the label.
    Icon(Icons.Outlined.PhotoLibrary, contentDescription = null)
    Text(m.galeridenSec, modifier = Modifier.padding(start = 8.dp), fontSize = 16.sp)
}

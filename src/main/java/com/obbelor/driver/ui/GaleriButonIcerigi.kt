/*
 * Fills a button row with a gallery icon and the choose-from-gallery label from m, set 8 dp from
 * the icon.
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
private fun RowScope.GaleriButonIcerigi(m: Metin) {
    // With no content description, screen readers skip this icon and read the label text instead.
    Icon(
        imageVector = Icons.Outlined.PhotoLibrary,
        contentDescription = null
    )
    Text(m.galeridenSec, modifier = Modifier.padding(start = 8.dp), fontSize = 16.sp)
}

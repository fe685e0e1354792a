/*
 * Fills a button row with a camera icon and the take-photo label from m, set 8 dp from the icon in
 * larger, semi-bold text.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.CekButonIcerigi(m: Metin) {
    // contentDescription is null, so screen readers skip the icon and read only the label beside
    // it.
    Icon(
        imageVector = Icons.Outlined.PhotoCamera,
        contentDescription = null
    )
    Text(m.fotoCek, modifier = Modifier.padding(start = 8.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

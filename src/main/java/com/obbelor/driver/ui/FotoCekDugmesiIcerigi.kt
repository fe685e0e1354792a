/*
 * Lays out a camera icon then the m.fotoCek label inside RowScope content, the only place it
 * can run.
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
internal fun RowScope.FotoCekDugmesiIcerigi(m: Metin) {
    // A null description leaves the icon unannounced to accessibility services; the text
    // carries the label.
    Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
    Text(m.fotoCek, modifier = Modifier.padding(start = 8.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

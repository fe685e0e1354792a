/*
 * Renders the content of a button in a row: the next-step label taken from Metin, followed by a
 * right-pointing arrow that flips in right-to-left layouts.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SonrakiAdimYazisi(m: Metin) {
    Text(m.sonrakiAdim)
    // The description is null because the text beside the icon already labels the button.
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
}

/*
 * Shows m.galeridenSec as unstyled text, unlike the icon-and-label variant; it needs a
 * RowScope receiver.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GaleridenSecMetni(m: Metin) {
    Text(m.galeridenSec)
}

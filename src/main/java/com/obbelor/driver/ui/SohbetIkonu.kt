/*
 * Draws the outlined chat icon, which mirrors itself in right-to-left layouts, with
 * metin.sohbetBaslik as its accessibility description.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun BoxScope.SohbetIkonu(metin: Metin) {
    Icon(Icons.AutoMirrored.Outlined.Chat, metin.sohbetBaslik)
}

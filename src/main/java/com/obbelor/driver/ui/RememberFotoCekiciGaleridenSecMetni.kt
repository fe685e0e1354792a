/*
 * Shows m.galeridenSec as unstyled text, unlike the icon-and-label variant; invoke needs a
 * RowScope receiver.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RememberFotoCekiciGaleridenSecMetni(private val m: Metin) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.galeridenSec)
    }
}

/*
 * Draws the add-circle icon labelled metin.bildir, and reads filoKapali as State so the tint
 * updates when the fleet opens or closes.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obbelor.driver.veri.Demo

@Composable
private fun FiloEkleIkonu(
    metin: Metin,
    context: Context,
    filoKapali: State<Boolean>
) {
    // Filo kapalıysa ve demo değilse soluk renk, aksi halde ana renk.
    val renk = if (filoKapali.value && !Demo.aktif(context))
        // Demo mode overrides a closed fleet, so during a demo the icon keeps the primary colour.
        MaterialTheme.colorScheme.outline else
        MaterialTheme.colorScheme.primary
    // The tint only signals state; this composable attaches no click handling.
    Icon(Icons.Outlined.AddCircleOutline, metin.bildir, tint = renk)
}

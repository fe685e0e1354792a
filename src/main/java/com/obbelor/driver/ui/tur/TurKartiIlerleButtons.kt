package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Metin

/**
 * Finish is always shown. Back appears only after the first step (Tur.sira > 0), and Forward only
 * when ileriGoster is true. All three keep a 48dp minimum height.
 */
internal fun TurKartiIlerleButtons(
    bitirSor: () -> Unit,
    ileriGoster: Boolean,
    m: Metin,
    a: TurAdimi
): @Composable FlowRowScope.() -> Unit = {
    TextButton(
        onClick = bitirSor,
        modifier = Modifier.heightIn(min = 48.dp)
    ) { Text(m.turBitir, fontSize = 16.sp) }
    if (Tur.sira > 0) OutlinedButton(
        onClick = { Tur.geri() },
        modifier = Modifier.heightIn(min = 48.dp)
    ) { Text(m.geri, fontSize = 16.sp) }
    if (ileriGoster) Button(
        onClick = { Tur.ileri() },
        modifier = Modifier.heightIn(min = 48.dp)
    ) {
        // A step may supply its own label built from Metin; when it is null, the default turIleri
        // text is used.
        Text(
            a.ileriYazisi?.invoke(m) ?: m.turIleri,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/*
 * Shows one filter chip per language in Metin.HEPSI, wrapping onto new rows as needed. Tapping a
 * chip stores its code through Yerel and puts that Metin into Gorunum.metin, and the chip whose
 * kod matches the collected value is drawn as selected.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.veri.Yerel

/** Dil seçimi: her dil kendi adıyla; seçim kaydedilir ve bütün ekranlara hemen yansır. */
@Composable
fun DilSecici() {
    val context = LocalContext.current
    // Remembered so one Yerel serves every recomposition of this picker.
    val yerel = remember { Yerel(context) }
    val secili by Gorunum.metin.collectAsState()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Metin.HEPSI.forEach { m ->
            FilterChip(
                selected = secili.kod == m.kod,
                onClick = { yerel.dil = m.kod; Gorunum.metin.value = m },
                label = { Text(m.dilAdi, modifier = Modifier.padding(vertical = 8.dp), fontSize = 16.sp) },
            )
        }
    }
}

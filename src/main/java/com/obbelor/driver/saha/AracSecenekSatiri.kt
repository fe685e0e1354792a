/*
 * Renders one vehicle option in a lazy list as a radio button, the plate in monospace, an optional
 * model and an owner line. Which option counts as selected is read from one of two shared
 * MutableStates, chosen by the tab index. Every click, whether on the row or on the radio button,
 * goes through the same remembered callback into secimAksiyonu, which receives all the shared
 * states. Only options with musait set react to clicks.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.Yesil

/**
 * Araç seçim listesindeki tek bir satır. Müsait olmayan araç seçilemez ve
 * plakası soluk renkle gösterilir; aracın sahibi varsa altında belirtilir.
 */
@Composable
internal fun LazyItemScope.AracSecenekSatiri(
    secenek: AracSecenek,
    sekme: MutableState<Int>,
    seciliC: MutableState<AracSecenek?>,
    seciliT: MutableState<AracSecenek?>,
    ara: MutableState<String>,
    metin: SahaMetin,
) {
    // Tab 0 checks seciliC, and any other tab value checks seciliT. The match is by id, so a
    // different object with the same id still shows as selected, while a null selection never
    // matches.
    val secili = when (sekme.value) {
        0 -> seciliC.value?.id == secenek.id
        else -> seciliT.value?.id == secenek.id
    }
    // The lambda is rebuilt only when secenek changes. The MutableState holders are captured by
    // reference, so their current values are read when it runs.
    val onChange: () -> Unit = remember(secenek) {
        { secimAksiyonu(secenek, sekme, seciliC, ara, seciliT) }
    }
    // Unavailable options get a plain Modifier, so tapping the row does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (secenek.musait) Modifier.clickable { onChange() }
                else Modifier,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button also calls onChange, but enabled = false blocks its clicks for
        // unavailable options, matching the row.
        RadioButton(
            selected = secili,
            onClick = { onChange() },
            enabled = secenek.musait,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Color.Unspecified lets an available plate take the surrounding text color.
                Text(
                    text = secenek.plaka,
                    color = if (secenek.musait) Color.Unspecified else MaterialTheme.colorScheme.outline,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                )
                // The 8dp gap is added even when model is null.
                Spacer(Modifier.width(8.dp))
                secenek.model?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
            // When sahip is "ME", a green line shows metin.sizde, and null shows nothing. Any
            // other value shows metin.suAn plus that value, so sahip "X" yields "🔒 <suAn>: X".
            when (secenek.sahip) {
                "ME" -> Text(
                    text = "✓ ${metin.sizde}",
                    color = Yesil,
                    fontSize = 12.sp,
                )
                null -> Unit
                else -> Text(
                    text = "🔒 ${metin.suAn}: ${secenek.sahip}",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

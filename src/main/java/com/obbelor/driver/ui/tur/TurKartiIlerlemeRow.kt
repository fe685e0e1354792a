package com.obbelor.driver.ui.tur

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.obbelor.driver.ui.Metin
import com.obbelor.driver.ui.Turuncu

/**
 * The progress pill always shows the current step against Tur.toplam; the tap hint is added only
 * for DOKUN steps.
 */
internal fun TurKartiIlerlemeRow(m: Metin, a: TurAdimi): @Composable FlowRowScope.() -> Unit = {
    Hap(
        m.turIlerleme(a.numara, Tur.toplam),
        color = MaterialTheme.colorScheme.primary,
    )
    if (a.tur == TurTuru.DOKUN) {
        Hap("👆 ${m.turDokun}", color = Turuncu)
    }
}

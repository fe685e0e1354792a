/*
 * Builds the previous-step and next-step buttons inside a flow row. Both buttons call isEkraniGit
 * with the same context and differ only in the target position, konum minus or plus one.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Adim

@Composable
internal fun FlowRowScope.AdimGecisDugmeleri(
    konum: Int,
    bakilan: MutableState<String?>,
    mevcut: Int,
    liste: List<Adim>,
    kayitId: String,
    enSon: Int,
    m: Metin,
) {
    // The previous button is disabled at position 0, so it never sends a target of -1.
    val oncekiEtkin = konum > 0
    TextButton(
        onClick = { isEkraniGit(mevcut, liste, konum, kayitId, bakilan, konum - 1) },
        modifier = Modifier.turHedefi("oncekiAdim"),
        enabled = oncekiEtkin,
        content = { OncekiAdimYazisi(m) },
    )
    // The next button is enabled only while konum is below enSon. For example, with enSon 4
    // and konum 4 it is disabled, so it never sends 5.
    TextButton(
        onClick = { isEkraniGit(mevcut, liste, konum, kayitId, bakilan, konum + 1) },
        enabled = konum < enSon,
        content = { SonrakiAdimYazisi(m) },
    )
}

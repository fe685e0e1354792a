package com.obbelor.driver.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Adim

@Composable
private fun FlowRowScope.OncekiSonrakiDugmeleri(
    konum: Int,
    bakilan: MutableState<String?>,
    mevcut: Int,
    liste: List<Adim>,
    kayitId: String,
    enSon: Int,
    metin: Metin,
) {
    // Enabled only while konum > 0, so isEkraniGit never receives a target below zero.
    TextButton(
        onClick = { isEkraniGit(mevcut, liste, konum, kayitId, bakilan, konum - 1) },
        enabled = konum > 0,
        modifier = Modifier.turHedefi("oncekiAdim"),
    ) { Text(metin.oncekiAdim) }
    // Enabled only while konum < enSon, so the target konum + 1 never exceeds enSon.
    TextButton(
        onClick = { isEkraniGit(mevcut, liste, konum, kayitId, bakilan, konum + 1) },
        enabled = konum < enSon,
    ) {
        Text(metin.sonrakiAdim)
    }
}

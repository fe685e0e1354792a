/*
 * Renders one step of a job screen inside an animated transition, picking by step id between a
 * finished card, a read-only card for a viewed step, and an actionable card for the next step. All
 * screen state arrives as MutableState holders, so the composable reads their current values and
 * can pass the same holders on to adimTamamla. Acting on the next step sets the busy flag and
 * clears messages at once, then runs adimTamamla in the given coroutine scope.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.Asama
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Kayit
import com.obbelor.driver.veri.RotaNoktasi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.GosterilenAdimKarti(
    adimId: String,
    liste: List<Adim>,
    geri: () -> Unit,
    siradaki: Adim?,
    kayitId: String,
    benim: String,
    bakilanState: MutableState<String?>,
    asamalar: List<Asama>,
    kapsam: CoroutineScope,
    depo: Depo,
    m: Metin,
    oturumDustu: () -> Unit,
    c: Context,
    kayitState: MutableState<Kayit?>,
    rotaState: MutableState<List<RotaNoktasi>>,
    mesgulState: MutableState<Boolean>,
    hataState: MutableState<String?>,
    bilgiState: MutableState<String?>,
    adimlarState: MutableState<List<Adim>?>,
    bayatState: MutableState<Boolean>,
) {
    // An id with no match in liste yields null, which selects the finished card.
    val adim = liste.firstOrNull { it.id == adimId }
    if (adim == null) {
        BittiKarti(geri)
    } else {
        // Sıradaki adım değilse yalnız bakılan adımın kartını göster.
        if (adim.id != siradaki?.id) {
            // gizle is true only for steps not yet finished, and closing the card clears the
            // viewed-step id.
            BakilanAdimKarti(
                adim = adim,
                adimSayisi = liste.size,
                kayitId = kayitId,
                benim = benim,
                gizle = !adim.bitti,
                sonrakiVar = siradaki != null
            ) { bakilanState.value = null }
        } else {
        // The stage is found by the step's position, so asamalar must line up with liste and
        // be at least as long, e.g. the third step uses asamalar[2].
        AdimKarti(
            kayitId = kayitId,
            adim = adim,
            adimSayisi = liste.size,
            asama = asamalar[liste.indexOf(adim)],
            kayit = kayitState.value,
            rota = rotaState.value,
            mesgul = mesgulState.value,
            hata = hataState.value
        ) { pin ->
            mesgulState.value = true
            // Old error and info messages are cleared before the coroutine starts, so none
            // shows while the new operation runs.
            hataState.value = null
            bilgiState.value = null
            kapsam.launch {
                // The coroutine receives liste, the list of this composition, rather than
                // the current adimlarState value.
                adimTamamla(
                    asamalar = asamalar,
                    liste = liste,
                    a = adim,
                    depo = depo,
                    kayitId = kayitId,
                    pin = pin,
                    m = m,
                    c = c,
                    oturumDustu = oturumDustu,
                    bilgi = bilgiState,
                    adimlar = adimlarState,
                    bayat = bayatState,
                    kayit = kayitState,
                    hata = hataState,
                    mesgul = mesgulState,
                )
            }
        }
        }
    }
}

/*
 * Renders one step of a job screen inside an animated transition, picking by step id between a
 * finished card, a read-only card for a viewed step, and an actionable card for the next step. All
 * screen state arrives as MutableState holders, so the composable reads their current values and
 * can pass the same holders on to adimIslemi. Acting on the next step sets the busy flag and
 * clears messages at once, then runs adimIslemi in the given coroutine scope.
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

/**
 * Implements the composable AnimatedContentScope.(String) -> Unit function type, so an instance
 * can be passed wherever that content lambda is required.
 */
internal class IsEkraniAdimIcerik(
    private val liste: List<Adim>,
    private val geri: () -> Unit,
    private val siradaki: Adim?,
    private val kayitId: String,
    private val benim: String,
    private val bakilanState: MutableState<String?>,
    private val asamalar: List<Asama>,
    private val kapsam: CoroutineScope,
    private val depo: Depo,
    private val m: Metin,
    private val oturumDustu: () -> Unit,
    private val c: Context,
    private val kayitState: MutableState<Kayit?>,
    private val rotaState: MutableState<List<RotaNoktasi>>,
    private val mesgulState: MutableState<Boolean>,
    private val hataState: MutableState<String?>,
    private val bilgiState: MutableState<String?>,
    private val adimlarState: MutableState<List<Adim>>,
    private val bayatState: MutableState<Boolean>,
) : @Composable AnimatedContentScope.(String) -> Unit {
    @Composable
    override fun invoke(
        icerik: AnimatedContentScope,
        adimId: String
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
            ) { karar, kanitTuru ->
                mesgulState.value = true
                // Old error and info messages are cleared before the coroutine starts, so none
                // shows while the new operation runs.
                hataState.value = null
                bilgiState.value = null
                kapsam.launch {
                    // The coroutine receives liste, the list captured at construction, rather than
                    // the current adimlarState value.
                    adimIslemi(
                        asamalar = asamalar,
                        adimlar = liste,
                        adim = adim,
                        depo = depo,
                        kayitId = kayitId,
                        karar = karar,
                        kanitTuru = kanitTuru,
                        m = m,
                        c = c,
                        oturumDustu = oturumDustu,
                        bilgiState = bilgiState,
                        adimlarState = adimlarState,
                        bayatState = bayatState,
                        kayitState = kayitState,
                        hataState = hataState,
                        mesgulState = mesgulState,
                    )
                }
            }
            }
        }
    }

}

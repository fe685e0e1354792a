/*
 * Picks the card to draw for the step id that AnimatedContent is showing, and hands the current
 * step's action off to a background submission. An unknown id means the flow is finished. A step
 * other than the next one is shown read-only, and only the next step gets the interactive card.
 * Shared MutableState holders carry the busy, error, info, record, step-list and stale values
 * between the card and adimTamamla, which receives them all and writes its results back.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.Asama
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Kayit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** AnimatedContent içeriği: gösterilen adım kimliğine göre bitti, bakılan adım ya da sıradaki adım kartını çizer. */
internal class GosterilenAdimIcerigi(
    private val liste: List<Adim>,
    private val geri: () -> Unit,
    private val siradaki: Adim?,
    private val kayitId: String,
    private val benim: String,
    private val bakilanState: MutableState<String?>,
    private val asamalar: List<Asama>,
    private val kapsam: CoroutineScope,
    private val depo: Depo,
    private val metin: Metin,
    private val oturumDustu: () -> Unit,
    private val context: Context,
    private val kayitState: MutableState<Kayit?>,
    private val mesgulState: MutableState<Boolean>,
    private val hataState: MutableState<String?>,
    private val bilgiState: MutableState<String?>,
    private val adimlarState: MutableState<List<Adim>?>,
    private val bayatState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        adimId: String,
    ) {
        // A null here covers both an id that is not in liste and an empty list, and both lead to
        // the finished card.
        val adim = liste.firstOrNull({ it.id == adimId })
        if (adim == null) {
            BittiKarti(geri)
        } else if (adim.id != siradaki?.id) {
            // The step is reported as still open when it is not yet done, and the close callback
            // clears bakilanState.
            BakilanAdimKarti(adim, liste.size, kayitId, benim, !adim.bitti, siradaki != null, { bakilanState.value = null })
        } else {
            // Kart adım kimliğiyle anahtarlanır; adım değiştiğinde kartın durumu sıfırlanır.
            key(adim.id) {
                // asamalar is indexed by the step's position in liste, so it needs at least as
                // many entries as liste or this throws.
                AdimKarti(
                    kayitId,
                    adim,
                    liste.size,
                    asamalar[liste.indexOf(adim)],
                    kayitState.value,
                    null,
                    mesgulState.value,
                    hataState.value,
                    { girilenPin ->
                        mesgulState.value = true
                        // The busy flag is set and old messages are cleared synchronously, before
                        // the coroutine starts, so the card reflects the submission at once.
                        hataState.value = null
                        bilgiState.value = null
                        kapsam.launch {
                            adimTamamla(
                                asamalar,
                                liste,
                                adim,
                                depo,
                                kayitId,
                                girilenPin,
                                metin,
                                context,
                                oturumDustu,
                                bilgiState,
                                adimlarState,
                                bayatState,
                                kayitState,
                                hataState,
                                mesgulState,
                            )
                        }
                    },
                )
            }
        }
    }
}

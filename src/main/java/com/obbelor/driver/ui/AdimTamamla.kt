/*
 * Loads a record and its steps into shared Compose state, and completes a step, then reloads and
 * plays a sound. adimTamamla sends the step through depo, refreshes the same state holders through
 * yukle, then compares stages to choose the sound. Both functions send session errors to
 * oturumDustu and rethrow cancellation.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.Asama
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Kayit
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.Takip
import java.util.concurrent.CancellationException

/** Kaydı ve adımlarını yükler; biri bayatsa ekran bayat sayılır. Oturum düşerse [oturumDustu]. */
internal suspend fun yukle(
    depo: Depo, kayitId: String, oturumDustu: () -> Unit, adimlar: MutableState<List<Adim>?>,
    bayat: MutableState<Boolean>, kayit: MutableState<Kayit?>, hata: MutableState<String?>,
) {
    try {
        // Both fetches run before any state is written, so if either throws, the previous values
        // stay in place.
        val a = depo.adimlar(kayitId)
        val k = depo.kayit(kayitId)
        adimlar.value = a.veri
        kayit.value = k.veri
        // The screen counts as stale if either result carries the bayat flag.
        bayat.value = a.bayat || k.bayat
        hata.value = null
    } catch (e: CancellationException) {
        // Rethrown so the generic Exception branch below does not treat coroutine cancellation as
        // an error.
        throw e
    } catch (e: OturumHatasi) {
        oturumDustu()
    } catch (e: ApiHatasi) {
        hata.value = Gorunum.m.hata(e.message)
    } catch (e: Exception) {
        hata.value = e.message ?: Gorunum.m.baglanilamadi
    }
}

/** Adımı tamamlar, listeyi yeniler ve duruma uygun sesi çalar. */
internal suspend fun adimTamamla(
    asamalar: List<Asama>, liste: List<Adim>, a: Adim,
    depo: Depo, kayitId: String, pin: String, m: Metin, c: Context,
    oturumDustu: () -> Unit, bilgi: MutableState<String?>, adimlar: MutableState<List<Adim>?>,
    bayat: MutableState<Boolean>, kayit: MutableState<Kayit?>, hata: MutableState<String?>,
    mesgul: MutableState<Boolean>,
) {
    try {
        // Relies on asamalar being parallel to liste; if a is absent, indexOf gives -1 and the
        // lookup throws into the Exception branch.
        val eskiAsama = asamalar[liste.indexOf(a)]
        val sonuc = depo.adimTamamla(kayitId, a, pin)
        bilgi.value = when (sonuc) {
            Depo.Sonuc.Kuyrukta -> m.adimKuyrukta
            Depo.Sonuc.Gitti -> null
        }
        // yukle handles its own errors, so a failed reload sets hata but the sound still plays.
        yukle(depo, kayitId, oturumDustu, adimlar, bayat, kayit, hata)
        if (kayitId == "demo") Tur.olay("adimOnay")
        val simdi = adimlar.value
        val sonraki = simdi?.firstOrNull { !it.bitti }
        val yeniAsama = sonraki?.let { Asama.dagit(simdi)[simdi.indexOf(it)] }
        // Checks run in order: no unfinished step wins over a stage change, which wins over a
        // queued result.
        val ses = when {
            sonraki == null -> Ses.Tur.BITTI
            yeniAsama != eskiAsama -> Ses.Tur.ASAMA
            sonuc == Depo.Sonuc.Kuyrukta -> Ses.Tur.KUYRUK
            else -> Ses.Tur.ADIM
        }
        Ses.cal(c, ses)
        // İş listesi alınamazsa takip uzlaştırması sessizce atlanır.
        runCatching { depo.isler() }.getOrNull()?.let { Takip.uzlas(c, it.veri, it.bayat, true) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: OturumHatasi) {
        oturumDustu()
    } catch (e: ApiHatasi) {
        hata.value = m.hata(e.message)
        Ses.cal(c, Ses.Tur.HATA)
    } catch (e: Exception) {
        hata.value = e.message ?: m.gonderilemedi
        Ses.cal(c, Ses.Tur.HATA)
    } finally {
        // Runs on every exit path, cancellation included.
        mesgul.value = false
    }
}

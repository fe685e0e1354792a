package com.obbelor.driver.ui.tur

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import kotlinx.coroutines.delay

/**
 * Two steps share gurupNo 10 across screens: "yaz" on IS asks for "sohbetAc", then "hazir" runs on
 * SOHBET. A null hedef never equals an id in turHedefi.
 */
val ADIMLAR: List<TurAdimi> = listOf(
    TurAdimi(
        kimlik = "liste",
        gurupNo = 1,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.DOKUN,
        hedef = "isiAc",
        istenen = "isiAc",
        asama = 1,
        baslik = { it.tListeB },
        mesaj = { it.tListeM },
    ),
    TurAdimi(
        kimlik = "asama",
        gurupNo = 2,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = "asamaCubugu",
        asama = 1,
        baslik = { it.tAsamaB },
        mesaj = { it.tAsamaM },
    ),
    TurAdimi(
        kimlik = "kart",
        gurupNo = 3,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "adimKarti",
        parmak = "adimDugmesi",
        istenen = "adimOnay",
        asama = 1,
        baslik = { it.tKartB },
        mesaj = { it.tKartM },
    ),
    TurAdimi(
        kimlik = "ses",
        gurupNo = 4,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = null,
        asama = 2,
        baslik = { it.tSesB },
        mesaj = { it.tSesM },
        pasif = true,
    ),
    TurAdimi(
        kimlik = "yol",
        gurupNo = 5,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "adimDugmesi",
        istenen = "adimOnay",
        istenenSayisi = 2,
        asama = 2,
        baslik = { it.tYolB },
        mesaj = { it.tYolM },
    ),
    TurAdimi(
        kimlik = "pin",
        gurupNo = 6,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "islemAlani",
        parmak = "pinKutulari",
        istenen = "adimOnay",
        asama = 5,
        baslik = { it.tPinB },
        mesaj = { it.tPinM },
    ),
    TurAdimi(
        kimlik = "foto",
        gurupNo = 7,
        ekran = TurEkrani.IS,
        tur = TurTuru.SERBEST,
        hedef = "islemAlani",
        parmak = "fotoAlani",
        istenen = "adimOnay",
        asama = 7,
        baslik = { it.tFotoB },
        mesaj = { it.tFotoM },
        istegeBagliMetin = { it.turSimdilikGec },
    ),
    TurAdimi(
        kimlik = "gecmis",
        gurupNo = 8,
        ekran = TurEkrani.IS,
        tur = TurTuru.SERBEST,
        hedef = "oncekiAdim",
        istenen = "gecmisAdim",
        asama = 8,
        baslik = { it.tGecmisB },
        mesaj = { it.tGecmisM },
        istegeBagliMetin = { it.turAtla },
    ),
    TurAdimi(
        kimlik = "serit",
        gurupNo = 9,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = "durumSeridi",
        asama = 8,
        baslik = { it.tSeritB },
        mesaj = { it.tSeritM },
    ),
    TurAdimi(
        kimlik = "yaz",
        gurupNo = 10,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "dispatcheraYaz",
        istenen = "sohbetAc",
        asama = 8,
        baslik = { it.tYazB },
        mesaj = { it.tYazM },
    ),
    TurAdimi(
        kimlik = "hazir",
        gurupNo = 10,
        ekran = TurEkrani.SOHBET,
        tur = TurTuru.SERBEST,
        hedef = "hazirCevaplar",
        asama = 8,
        baslik = { it.tHazirB },
        mesaj = { it.tHazirM },
    ),
    TurAdimi(
        kimlik = "bildir",
        gurupNo = 11,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = "bildir",
        baslik = { it.tBildirB },
        mesaj = { it.tBildirM },
    ),
    TurAdimi(
        kimlik = "ayarlar",
        gurupNo = 12,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = "ayarlar",
        baslik = { it.tAyarlarB },
        mesaj = { it.tAyarlarM },
    ),
    TurAdimi(
        kimlik = "bitis",
        gurupNo = 13,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = null,
        baslik = { it.tBitisB },
        mesaj = { it.tBitisM },
        tamam = true,
    ),
)

/**
 * Öğeyi verilen kimlikle tur hedefi olarak işaretler; öğe o anki adımın hedefi ya da
 * parmağıysa, ya da bir gösterme isteği onu işaret ediyorsa görünür alana kaydırılır.
 */
fun Modifier.turHedefi(id: String): Modifier = composed {
    // One requester per modified element, shared by both effects and attached in the returned
    // modifier.
    val isteyek = remember { BringIntoViewRequester() }
    val adim = Tur.adim
    // True for both hedef and parmak, so in the "kart" step both adimKarti and adimDugmesi request
    // scrolling.
    val hedef = adim != null && (adim.hedef == id || adim.parmak == id)
    // Keying on kimlik reruns the scroll when consecutive steps keep the same target. For example,
    // "pin" then "foto" both have hedef islemAlani, so hedef stays true between them.
    val taktik = adim?.kimlik

    // A key change cancels the pending delay, so rapid step changes scroll only for the latest
    // step.
    LaunchedEffect(hedef, taktik) {
        if (!hedef) return@LaunchedEffect
        delay(150)
        // Kaydırma başarısız olursa sessizce geçilir.
        runCatching { isteyek.bringIntoView() }
    }
    // Gösterme isteği bu öğeyi işaret ediyorsa öğe görünür alana getirilir.
    val goster = Tur.gosterIstegi
    // Keyed on the request itself, so the scroll reruns only when the request value changes.
    LaunchedEffect(goster) {
        // A null request, or one for another id, scrolls nothing.
        if (goster?.first != id) return@LaunchedEffect
        delay(250)
        runCatching { isteyek.bringIntoView() }
    }

    // The requester must be in this element's chain for bringIntoView to reach it.
    bringIntoViewRequester(isteyek).then(TurHedefElement(id))
}

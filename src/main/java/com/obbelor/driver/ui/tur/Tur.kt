/*
 * Drives a step-by-step guided tour whose state is Compose snapshot state inside the Tur object,
 * so composables that read adim, sira or sayac recompose when the tour moves. The step list
 * ADIMLAR is indexed by sira. UI elements marked with turHedefi register their root bounds into
 * hedefler through TurHedefNode, and alan reads those bounds back. Progress goes through ileri,
 * geri and olay, which all lead into git: it resets sayac, records whether an event caused the
 * move, persists sira through Yerel and may call Ses.cal. bagla must run first, because without a
 * stored context nothing is persisted and no sound is played.
 */
package com.obbelor.driver.ui.tur

import android.content.Context
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import com.obbelor.driver.ui.Ses
import com.obbelor.driver.veri.Yerel
import kotlinx.coroutines.delay

/**
 * Dokunmatik tanıtım turu.
 *
 * Hedefler `turHedefi(id)` ile sınırlarını kaydeder; `Tur` adım sırasını, sayacı ve
 * kaydedilmiş hedef sınırlarını tutar.
 */
object Tur {

    /** Bir hedefin sahibi (düğüm) ve kökteki sınırı. */
    class Kayit(val sahip: Any, val alan: Rect)

    /**
     * Keyed by target id, and each value remembers which node wrote it, so one node cannot remove
     * another node's record.
     */
    internal val hedefler = mutableStateMapOf<String, Kayit>()

    /**
     * True when the last step change came from olay rather than from ileri or geri; baslat resets
     * it to false.
     */
    internal var sonGecisOlaydan = false
        private set

    /**
     * Stays null until bagla is called, and every persistence and sound call below is skipped
     * while it is null.
     */
    private var baglam: android.content.Context? = null

    enum class Soru { ILK, DEVAM }

    /**
     * Cleared by baslat; nothing in this object sets it to a non-null value.
     */
    var soru: Soru? by mutableStateOf(null)

    var aktif by mutableStateOf(false)
        private set
    /**
     * This is an index into ADIMLAR, not the displayed numara: index 0 shows 1, but index 10 also
     * shows 10 because two steps share that number.
     */
    var sira by mutableIntStateOf(0)
        private set
    /**
     * Counts matching olay calls for the current step; every step change and durdur reset it to 0.
     */
    var sayac by mutableIntStateOf(0)
        private set

    /** Odak isteği: hedef kimliği ve her istekte artan sayaç. */
    internal var gosterIstegi: Pair<String, Int>? by mutableStateOf(null)
        private set

    /**
     * Null when the tour is inactive or sira is outside the list.
     */
    val adim: TurAdimi? get() = if (aktif) ADIMLAR.getOrNull(sira) else null
    /**
     * Returns the highest numara, not the list size, so with 14 steps it yields 13 because of the
     * shared number.
     */
    val toplam: Int get() = ADIMLAR.maxOf { it.numara }

    /**
     * Keeps the application context rather than the context passed in.
     */
    fun bagla(c: Context) { baglam = c.applicationContext }

    /**
     * Returns null when id is null or unregistered, or when the rect is under one pixel on either
     * axis; for example, a rect 0.5 wide gives null.
     */
    fun alan(id: String?): Rect? {
        val k = id?.let { hedefler[it] }?.alan
        return if (k == null || k.width < 1f || k.height < 1f) null else k
    }

    /** Tur aktifse verilen hedefe yeniden odaklanma ister. */
    fun goster(id: String) {
        // Requests made while the tour is inactive are dropped.
        if (!aktif) return
        val s = gosterIstegi
        // The counter makes each request a new Pair, such as ("x",1) and then ("x",2), so asking
        // for the same id twice still changes the state and reruns the matching LaunchedEffect in
        // turHedefi.
        gosterIstegi = id to ((s?.second ?: 0) + 1)
    }

    internal fun kaydet(id: String, sahip: Any, alan: Rect) {
        val onceki = hedefler[id]
        // Skips the write when the same node reports identical bounds, so repeated layout passes
        // don't write to the state map and recompose its readers.
        if (onceki != null && onceki.sahip === sahip && onceki.alan == alan) return
        hedefler[id] = Kayit(sahip, alan)
    }

    internal fun sil(id: String, sahip: Any) {
        val k = hedefler[id] ?: return
        // Only the node that owns the record may remove it, so a node that detaches after another
        // node took the id leaves the newer record in place.
        if (k.sahip === sahip) hedefler.remove(id)
    }

    fun baslat(baslangic: Int = 0) {
        soru = null
        // Clamped to 0..13 with the current list, so baslat(20) starts at the last step and
        // baslat(-3) starts at the first.
        sira = baslangic.coerceIn(0, ADIMLAR.lastIndex)
        sayac = 0
        sonGecisOlaydan = false
        aktif = true
        // Persists the start index at once, so kayitliSira can later return it.
        kaydetSira()
    }

    /**
     * Leaves the persisted sira untouched, so kayitliSira can still return it later; tamamla
     * writes -1 instead.
     */
    fun durdur() {
        aktif = false
        sayac = 0
    }

    /** Turu bitirir; kayıtlı sırayı siler ve turun görüldüğünü saklar. */
    fun tamamla() {
        aktif = false
        sayac = 0
        baglam?.let { Yerel(it).apply { turAdim = -1; turGoruldu = true } }
    }

    /**
     * Does nothing on the last step, because git rejects an index past lastIndex.
     */
    fun ileri() = git(sira + 1, false)

    fun geri() { if (sira > 0) git(sira - 1, false) }

    /**
     * Geçerli adımın beklediği olay geldiğinde sayacı artırır; [TurAdimi.kac] kadar
     * eşleşme olunca sonraki adıma geçer.
     */
    fun olay(id: String) {
        // Returns when the tour is inactive, because adim is then null.
        val a = adim ?: return
        if (a.bekle != id) return
        // For the yol step (bekle adimOnay, kac 2), the first adimOnay makes sayac 1 and the
        // second makes it 2, which moves the tour to the next step.
        sayac++
        if (sayac >= a.kac) git(sira + 1, true)
    }

    private fun git(i: Int, olaydan: Boolean) {
        // Drops the move while inactive or past the last step; the callers keep i from going below
        // 0.
        if (!aktif || i > ADIMLAR.lastIndex) return
        // Computed before sira is overwritten, because it decides below whether a sound may play.
        val ileri = i > sira
        sira = i
        sayac = 0
        sonGecisOlaydan = olaydan
        kaydetSira()
        baglam?.let { ctx ->
            // Yalnızca ileri geçişte ses çalınır; "adimOnay" olayıyla geçilen adımda çalınmaz.
            if (ileri && (!olaydan || ADIMLAR[i - 1].bekle != "adimOnay"))
                // Moving into index 13, the bitis step, picks BITTI. For example, a tap on ileri
                // from kart (index 2) to index 3 plays ADIM, while an adimOnay olay making the
                // same move plays nothing.
                Ses.cal(ctx, if (ADIMLAR[i].bitis) Ses.Tur.BITTI else Ses.Tur.ADIM)
        }
    }

    /** Geçerli sırayı yerel depoya yazar. */
    private fun kaydetSira() {
        // Written in baslat and on each step change. kayitliSira treats the stored 0 the same as
        // tamamla's -1 and returns -1 for both.
        baglam?.let { Yerel(it).turAdim = sira }
    }

    /**
     * Kaydedilmiş sıra 1..son adım aralığındaysa onu, değilse -1 döndürür.
     */
    fun kayitliSira(c: Context): Int =
        Yerel(c).turAdim.takeIf { it in 1..ADIMLAR.lastIndex } ?: -1
}

/**
 * Two steps share numara 10 across screens: "yaz" on IS asks for "sohbetAc", then "hazir" runs on
 * SOHBET. A null hedef never equals an id in turHedefi.
 */
val ADIMLAR: List<TurAdimi> = listOf(
    TurAdimi(
        kimlik = "liste",
        numara = 1,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.DOKUN,
        hedef = "isiAc",
        bekle = "isiAc",
        demoBitti = 1,
        baslik = { it.tListeB },
        metin = { it.tListeM },
    ),
    TurAdimi(
        kimlik = "asama",
        numara = 2,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = "asamaCubugu",
        demoBitti = 1,
        baslik = { it.tAsamaB },
        metin = { it.tAsamaM },
    ),
    TurAdimi(
        kimlik = "kart",
        numara = 3,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "adimKarti",
        parmak = "adimDugmesi",
        bekle = "adimOnay",
        demoBitti = 1,
        baslik = { it.tKartB },
        metin = { it.tKartM },
    ),
    TurAdimi(
        kimlik = "ses",
        numara = 4,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = null,
        demoBitti = 2,
        baslik = { it.tSesB },
        metin = { it.tSesM },
        sesDinle = true,
    ),
    TurAdimi(
        kimlik = "yol",
        numara = 5,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "adimDugmesi",
        bekle = "adimOnay",
        kac = 2,
        demoBitti = 2,
        baslik = { it.tYolB },
        metin = { it.tYolM },
    ),
    TurAdimi(
        kimlik = "pin",
        numara = 6,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "islemAlani",
        parmak = "pinKutulari",
        bekle = "adimOnay",
        demoBitti = 5,
        baslik = { it.tPinB },
        metin = { it.tPinM },
    ),
    TurAdimi(
        kimlik = "foto",
        numara = 7,
        ekran = TurEkrani.IS,
        tur = TurTuru.SERBEST,
        hedef = "islemAlani",
        parmak = "fotoAlani",
        bekle = "adimOnay",
        demoBitti = 7,
        baslik = { it.tFotoB },
        metin = { it.tFotoM },
        ileriYazisi = { it.turSimdilikGec },
    ),
    TurAdimi(
        kimlik = "gecmis",
        numara = 8,
        ekran = TurEkrani.IS,
        tur = TurTuru.SERBEST,
        hedef = "oncekiAdim",
        bekle = "gecmisAdim",
        demoBitti = 8,
        baslik = { it.tGecmisB },
        metin = { it.tGecmisM },
        ileriYazisi = { it.turAtla },
    ),
    TurAdimi(
        kimlik = "serit",
        numara = 9,
        ekran = TurEkrani.IS,
        tur = TurTuru.BILGI,
        hedef = "durumSeridi",
        demoBitti = 8,
        baslik = { it.tSeritB },
        metin = { it.tSeritM },
    ),
    TurAdimi(
        kimlik = "yaz",
        numara = 10,
        ekran = TurEkrani.IS,
        tur = TurTuru.DOKUN,
        hedef = "dispatcheraYaz",
        bekle = "sohbetAc",
        demoBitti = 8,
        baslik = { it.tYazB },
        metin = { it.tYazM },
    ),
    TurAdimi(
        kimlik = "hazir",
        numara = 10,
        ekran = TurEkrani.SOHBET,
        tur = TurTuru.SERBEST,
        hedef = "hazirCevaplar",
        demoBitti = 8,
        baslik = { it.tHazirB },
        metin = { it.tHazirM },
    ),
    TurAdimi(
        kimlik = "bildir",
        numara = 11,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = "bildir",
        baslik = { it.tBildirB },
        metin = { it.tBildirM },
    ),
    TurAdimi(
        kimlik = "ayarlar",
        numara = 12,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = "ayarlar",
        baslik = { it.tAyarlarB },
        metin = { it.tAyarlarM },
    ),
    TurAdimi(
        kimlik = "bitis",
        numara = 13,
        ekran = TurEkrani.LISTE,
        tur = TurTuru.BILGI,
        hedef = null,
        baslik = { it.tBitisB },
        metin = { it.tBitisM },
        bitis = true,
    ),
)

/**
 * Öğeyi verilen kimlikle tur hedefi olarak işaretler; öğe o anki adımın hedefi ya da
 * parmağıysa, ya da bir gösterme isteği onu işaret ediyorsa görünür alana kaydırılır.
 */
fun Modifier.turHedefi(id: String): Modifier = composed {
    // Remembered so that both effects below scroll the same requester that this modifier attaches.
    val getirici = remember { BringIntoViewRequester() }
    val adim = Tur.adim
    // True if id is the step's hedef or its parmak; for kart both adimKarti and adimDugmesi
    // qualify, and parmak equals hedef when a step does not set it.
    val hedef = adim != null && (adim.hedef == id || adim.parmak == id)
    val adimKimligi = adim?.kimlik

    // Also keyed on the step kimlik, so moving from pin to foto, which share hedef islemAlani,
    // still scrolls again.
    LaunchedEffect(hedef, adimKimligi) {
        if (!hedef) return@LaunchedEffect
        delay(150)
        // Kaydırma başarısız olursa sessizce geçilir.
        runCatching { getirici.bringIntoView() }
    }
    // Gösterme isteği bu öğeyi işaret ediyorsa öğe görünür alana getirilir.
    val goster = Tur.gosterIstegi
    LaunchedEffect(goster) {
        if (goster?.first != id) return@LaunchedEffect
        delay(250)
        runCatching { getirici.bringIntoView() }
    }

    // TurHedefElement attaches the node that records this element's bounds in Tur.hedefler.
    bringIntoViewRequester(getirici).then(TurHedefElement(id))
}

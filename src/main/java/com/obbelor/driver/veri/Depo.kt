/*
 * Serves driver data (task list, steps, record values, attachments) through one shared instance
 * that reads over the network, caches each GET response on disk, and falls back to the last cached
 * copy when the call fails with AgHatasi. Step completions go through adimTamamla, which either
 * sends at once or appends to a JSON queue file; kuyruguBosalt later replays that file in order
 * under a coroutine Mutex and moves client-rejected items to a separate file. The queue file is
 * the shared state: task and step reads consult it to show queued steps as done, and
 * sayaclariYenile republishes its count and the rejected list as StateFlows. Every write to the
 * queue or rejected file runs under synchronized(this), and only items whose user and API URL
 * match the current session are counted, merged into reads or sent.
 */
package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Veri deposu. İlk okumada ağdan çeker + diske yazar; bağlantı yoksa son önbellekten
 * "bayat" olarak döner. Çevrimdışı tamamlama kuyruğu: internet yokken basılan adım
 * diske sıraya girer, bağlantı gelince sıralı boşaltılır. 4xx alan öğe reddedilir;
 * 5xx/ağ hatası kuyrukta kalır.
 */
class Depo private constructor(private val ctx: Context) {

    companion object {
        /**
         * Volatile plus the second null check inside synchronized gives double-checked creation,
         * so concurrent callers end up with the same instance; only the application context is
         * kept.
         */
        @Volatile
        private var tek: Depo? = null
        fun al(c: Context): Depo =
            tek ?: synchronized(this) { tek ?: Depo(c.applicationContext).also { tek = it } }

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own formatter, fixed to UTC
         * so the literal 'Z' suffix is correct.
         */
        private val iso = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    }

    val api = Api(ctx)
    private val kilit = Mutex()
    private val onbellekDizini = File(ctx.filesDir, "onbellek").apply { mkdirs() }
    /**
     * The queue and rejected files sit outside the onbellek directory, so onbellekTemizle never
     * deletes them.
     */
    private val kuyrukDosyasi = File(ctx.filesDir, "adim_kuyrugu.json")
    private val redDosyasi = File(ctx.filesDir, "adim_reddedilen.json")

    private val _kuyrukSayisi = MutableStateFlow(0)
    val kuyrukSayisi: StateFlow<Int> = _kuyrukSayisi

    /** Sunucunun reddettiği kuyruk öğeleri. */
    private val _reddedilenler = MutableStateFlow<List<Reddedilen>>(emptyList())
    val reddedilenler: StateFlow<List<Reddedilen>> = _reddedilenler

    /** Kuyruktaki öğenin aktif oturuma ait olup olmadığı. */
    private fun benimMi(o: KuyrukOgesi): Boolean {
        // URLs are compared with trailing slashes trimmed, so a session URL ending in "/" still
        // matches an item stored without it.
        val aktifOturum = Konum.oturumOku(ctx)
        return aktifOturum.kullanici == o.kullanici && aktifOturum.apiUrl?.trimEnd('/') == o.apiUrl.trimEnd('/')
    }

    // ─── önbellek ───

    private fun onbellekDosyasi(yol: String): File {
        val bilgi = Konum.oturumOku(ctx)
        // API URL, user and path together form the key, so different accounts or servers never
        // share a cache file; the SHA-1 hex digest gives a fixed 40-character file name.
        val anahtar = "${bilgi.apiUrl}|${bilgi.kullanici}|$yol"
        val md = MessageDigest.getInstance("SHA-1")
        val hex = md.digest(anahtar.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return File(onbellekDizini, "$hex.json")
    }

    private fun atomikYaz(f: File, metin: String) {
        // The temp file is in the same directory, so the rename stays on one filesystem.
        val gecici = File(f.parentFile, f.name + ".tmp")
        gecici.writeText(metin, Charsets.UTF_8)
        // When renameTo returns false, the target is deleted and the rename tried once more.
        if (!gecici.renameTo(f)) {
            f.delete(); gecici.renameTo(f)
        }
    }

    /** GET — ağdan çeker, önbelleğe yazar; ağ yoksa son önbellek (bayat). */
    private suspend fun onbellekli(yol: String): Veri<JSONObject> {
        // The file is resolved before the request, so the fallback reads the same key the success
        // path would have written.
        val dosya = onbellekDosyasi(yol)
        return try {
            val v = api.istek("GET", yol)
            withContext(Dispatchers.IO) {
                // The stored envelope is {"an": write time in ms, "veri": response}, which the
                // fallback branch unpacks.
                atomikYaz(dosya, JSONObject().put("an", System.currentTimeMillis()).put("veri", v).toString())
            }
            Veri(v, false, System.currentTimeMillis())
        } catch (e: AgHatasi) {
            val eski = withContext(Dispatchers.IO) {
                try {
                    if (dosya.exists()) JSONObject(dosya.readText()) else null
                } catch (x: Exception) { null }
            } ?: throw e
            // Stale data carries the stored write time; optLong yields 0 if "an" is absent.
            Veri(eski.getJSONObject("veri"), true, eski.optLong("an"))
        }
    }

    fun onbellekTemizle() {
        onbellekDizini.listFiles()?.forEach { it.delete() }
    }

    /** Çıkışta: önbellek ve reddedilenler silinir; kuyruk, sahibi yeniden girince gitsin diye kalır. */
    fun temizle() {
        onbellekTemizle()
        reddedilenleriTemizle()
    }

    // ─── işler ───

    suspend fun isler(): Veri<List<IsOzeti>> {
        // With demo mode off the real list is returned unchanged, errors included.
        if (!Demo.aktif(ctx)) return gercekIsler()
        return try {
            val v = gercekIsler()
            Veri(listOf(Demo.ozet(ctx)) + v.veri, v.bayat, v.an)
        } catch (e: OturumHatasi) {
            throw e
        } catch (e: CancellationException) {
            throw e   // iptali yutmayalım
        } catch (e: Exception) {
            // demo açıkken hata yerine yalnız demo işi gösterilir
            Veri(listOf(Demo.ozet(ctx)), true, System.currentTimeMillis())
        }
    }

    private suspend fun gercekIsler(): Veri<List<IsOzeti>> {
        val v = onbellekli("/driver/tasks")
        val diziden = v.veri.optJSONArray("items") ?: JSONArray()
        val arr = (0 until diziden.length()).map { IsOzeti.json(diziden.getJSONObject(it)) }

        // kuyruktaki tamamlamalar — yalnız aktif oturumun öğeleri
        val kuyruktakiler = kuyrukOku().filter { benimMi(it) }.map { it.adimId }.toSet()
        if (kuyruktakiler.isEmpty())
            return Veri(arr, v.bayat, v.an)

        // kuyruktaki adımı tamamlanmış say, sıradaki adımı önbellekten yeniden hesapla
        val arr2 = arr.map { o ->
            val siradaki = o.siradaki
            // Only tasks whose next step is itself queued need correcting; the rest pass through.
            if (siradaki == null || siradaki.id !in kuyruktakiler)
                return@map o

            // Without cached steps for that record (never opened, or unreadable) the task stays as
            // the server sent it.
            val adimlar = runCatching { onbellektenAdimlar(o.kayitId) }.getOrNull()
                ?: return@map o

            // Example: steps with sira 1, 2, 3, step 1 done and step 2 queued give durumlar [true,
            // true, false], so bekleyen is step 3 and bitti becomes 2.
            val durumlar = adimlar.map { it.bitti || it.id in kuyruktakiler }
            val bekleyen = adimlar.mapIndexedNotNull { i, a -> a.takeIf { !durumlar[i] } }
                                  .minByOrNull { it.sira }
            val tamamlanan = durumlar.count { it }

            o.copy(bitti = tamamlanan,
                   siradaki = bekleyen?.let {
                       SiradakiAdim(it.id, it.sira, it.ad, it.ikon, it.pinGerekli, it.fotoGerekli, it.tur)
                   })
        }
        return Veri(arr2, v.bayat, v.an)
    }

    /** Önbellekteki adımlar — çevrimdışıyken de liste düzeltilsin. */
    private fun onbellektenAdimlar(kayitId: String): List<Adim>? {
        // Uses the same key as the GET in adimlar, so data exists only if that record's steps were
        // loaded earlier under the current session.
        val dosya = onbellekDosyasi("/records/$kayitId/tasks")
        if (!dosya.exists()) return null
        val diz = JSONObject(dosya.readText()).getJSONObject("veri").optJSONArray("items")
            ?: return null
        return (0 until diz.length()).map { Adim.json(diz.getJSONObject(it)) }
    }

    // ─── adımlar ───

    suspend fun adimlar(kayitId: String): Veri<List<Adim>> {
        if (kayitId == "demo") return Veri(Demo.adimlar(ctx), false, System.currentTimeMillis())
        val v = onbellekli("/records/$kayitId/tasks")
        val diziden = v.veri.optJSONArray("items") ?: JSONArray()
        // kuyrukta bekleyen adımı sunucu önbellekten `bitti: false` döndürebilir → yerel olarak tamamla
        val kuyruktakiler = kuyrukOku().filter { benimMi(it) }.map { it.adimId }.toSet()
        // A queued step the server still reports unfinished is shown as TAMAM with kuyrukta set;
        // results are sorted by sira.
        val arr = (0 until diziden.length())
            .map { Adim.json(diziden.getJSONObject(it)) }
            .map { o ->
                if (o.id in kuyruktakiler && !o.bitti) o.copy(durum = AdimDurumu.TAMAM, kuyrukta = true) else o
            }
            .sortedBy { it.sira }
        return Veri(arr, v.bayat, v.an)
    }

    suspend fun kayit(kayitId: String): Veri<Kayit> {
        if (kayitId == "demo") return Veri(Demo.kayit(), false, System.currentTimeMillis())
        val v = onbellekli("/records/$kayitId")
        // A response without "values" yields an empty record rather than an error.
        return Veri(Kayit(kayitId, v.veri.optJSONObject("values") ?: JSONObject()), v.bayat, v.an)
    }

    /** Adıma ait dosyalar; göreli URL'ler API kökü ile tamamlanır. */
    suspend fun ekler(kayitId: String, adimId: String): List<Ek> {
        if (kayitId == "demo") return emptyList()
        val ham = Konum.oturumOku(ctx).apiUrl ?: return emptyList()
        val taban = ham.trimEnd('/')
        // This call is not cached; network and API errors reach the caller.
        val v = api.istek("GET", "/files/list?record_id=$kayitId&task_id=$adimId")
        val diz = v.optJSONArray("items") ?: return emptyList()
        return (0 until diz.length()).map { i ->
            val o = diz.getJSONObject(i)
            var url = o.optString("url")
            val id = o.getString("id")
            val ad = o.optString("name")
            val foto = o.optBoolean("is_image")
            // Any URL not starting with "http" (which also covers https) is treated as relative,
            // e.g. "/files/7" becomes taban + "/files/7".
            if (!url.startsWith("http")) url = taban + url
            Ek(id, ad, foto, url, str(o, "created_at"))
        }
    }

    // ─── tamamlama + çevrimdışı kuyruk ───

    sealed class Sonuc {
        object Gitti : Sonuc()      // sunucuya ulaştı
        object Kuyrukta : Sonuc()   // çevrimdışı, bağlantı gelince boşalacak
    }

    /** pin null ya da boş → body'ye `pin` konmaz. */
    suspend fun adimTamamla(kayitId: String, adim: Adim, pin: String?): Sonuc {
        if (kayitId == "demo") { Demo.tamamla(ctx, adim.id, pin?.trim()); return Sonuc.Gitti }

        // The timestamp is taken at tap time and sent as client_completed_at even if delivery
        // happens much later from the queue.
        val simdi = iso.get().format(Date())
        val oturum = Konum.oturumOku(ctx)
        // A missing user or API URL throws OturumHatasi before anything is sent or queued.
        val o = KuyrukOgesi(
            qid = UUID.randomUUID().toString(),
            kayitId = kayitId, adimId = adim.id, adimAdi = adim.ad,
            pin = pin?.trim()?.takeIf { it.isNotBlank() },
            tamamlanmaAn = simdi,
            kullanici = oturum.kullanici ?: throw OturumHatasi(),
            apiUrl = oturum.apiUrl ?: throw OturumHatasi()
        )

        // If this session already has queued items, the new one goes behind them and the whole
        // queue is drained, so the server receives completions in tap order.
        val kuyrukta = kuyrukOku().filter { benimMi(it) }
        if (kuyrukta.isNotEmpty()) {          // sıra korunur; yenisi kuyruğun arkasına
            kuyrugaEkle(o); kuyruguBosalt()
        } else {
            try {
                gonder(o)
                return Sonuc.Gitti
            } catch (e: CancellationException) {
                // iptal başarı sayılmaz: teslim belirsiz, kuyruğa al
                kuyrugaEkle(o); throw e
            } catch (e: Exception) {
                when {
                    // Transient failures queue the item and report Kuyrukta instead of throwing.
                    kuyrugaAlinsinMi(e) -> { kuyrugaEkle(o); return Sonuc.Kuyrukta }
                    // sunucu adımı zaten işlemiş → gitmiş say
                    e is ApiHatasi && zatenIslenmis(e) -> return Sonuc.Gitti
                    else -> throw e
                }
            }
        }
        // Boşaltmada sunucu reddettiyse gitmiş sayılmaz; red listesi yalnız mesajı tutar.
        reddedilenler.value.firstOrNull { it.oge.qid == o.qid }?.let { throw ApiHatasi(400, it.hata) }
        // After a drain, an item rejected during that drain throws with the stored message;
        // otherwise the answer depends on whether its qid is still in the queue file.
        return if (kuyrukOku().any { it.qid == o.qid }) Sonuc.Kuyrukta else Sonuc.Gitti
    }

    /** Kuyruk öğesini gönderir. `yol` doluysa `yontem`+`yol`(+`govde`) ile, değilse
     *  adım tamamlama alanlarıyla. */
    private suspend fun gonder(o: KuyrukOgesi) {
        val yol = o.yol
        if (yol != null) {
            // A stored body that fails to parse as JSON is passed as null; the method defaults to
            // POST.
            api.istek(o.yontem ?: "POST", yol, o.govde?.let { runCatching { JSONObject(it) }.getOrNull() })
        } else {
            // Step completions carry the tap-time timestamp and, if present, the pin.
            val govde = JSONObject().put("client_completed_at", o.tamamlanmaAn)
            o.pin?.let { govde.put("pin", it) }
            api.istek("POST", "/tasks/${o.adimId}/complete", govde)
        }
    }

    /** Sunucu: bu adım zaten işlenmiş. */
    private fun zatenIslenmis(e: ApiHatasi): Boolean =
        Regex("zaten işlenmiş", RegexOption.IGNORE_CASE).containsMatchIn(e.message ?: "")

    /** Ağ hatası / 5xx / oturum / 408 / 429 → geçici, kuyrukta kalsın. */
    private fun kuyrugaAlinsinMi(e: Exception): Boolean = when (e) {
        is AgHatasi, is OturumHatasi -> true
        is ApiHatasi -> e.kod >= 500 || e.kod == 408 || e.kod == 429
        else -> false
    }

    /**
     * Kuyruğu sırayla boşaltır. Başarı ya da "zaten işlenmiş" → sil; 401/408/429 dışındaki
     * 4xx → reddedilenlere al; diğer hatalar → dur, kuyrukta kalsın. Eşzamanlı çağrılar
     * kilitle sıralanır. Gönderilen öğe sayısını döner.
     */
    suspend fun kuyruguBosalt(): Int = kilit.withLock {
        // The whole drain runs on the IO dispatcher while holding the Mutex, so two drains never
        // send the same item twice.
        withContext(Dispatchers.IO) {
            var gonderilen = 0

            while (true) {
                // The file is re-read on every pass, so items added during the drain are picked
                // up; other sessions' items are skipped and left in place.
                val o = kuyrukOkuIc().firstOrNull { benimMi(it) } ?: break        // bu oturuma ait öğe kalmadı
                try {
                    // An item is removed only after gonder returns, so a crash mid-send leaves it
                    // to be retried.
                    gonder(o); kuyruktanCikar(o.qid); gonderilen++
                } catch (e: Exception) {
                    when {
                        // adım zaten işlenmiş → kuyruktan düş, gönderilmiş say
                        e is ApiHatasi && zatenIslenmis(e) -> {
                            kuyruktanCikar(o.qid); gonderilen++
                        }
                        // istemci hatası → kuyruğu tıkamasın, reddedilenlere alınsın
                        e is ApiHatasi && e.kod in 400..499 && e.kod !in listOf(401, 408, 429) -> {
                            kuyruktanCikar(o.qid)
                            reddedileneEkle(Reddedilen(o, e.message ?: "reddedildi"))
                        }
                        else -> break  // çevrimdışı/oturum/geçici → dur
                    }
                }
            }
            // Counts are refreshed once after the loop, which also picks up anything
            // reddedileneEkle wrote.
            sayaclariYenile()
            // Eski pinglerin gönderimi yarıda kesilmesin: iptalde dosya kalır, gidenler yeniden giderdi.
            runCatching { withContext(NonCancellable) { EskiUygulama.bekleyenleriGonder(ctx, api) } }
            FiloBildirimi.al(ctx).tetikle()
            Foto.al(ctx).tetikle(ctx)   // adım fotoğrafları da aynı olaylarda boşalsın
            // The count includes items the server reported as already processed.
            gonderilen
        }
    }

    /** Ağ gelince: tüm bekleyen kuyruklar (adım, sohbet, filo, foto) sırayla boşaltılır. */
    suspend fun bekleyenleriGonder(c: Context) {
        // Each queue is wrapped separately, so a failure in one still lets the next be drained.
        runCatching { kuyruguBosalt() }
        runCatching { Sohbet.al(c).kuyruguBosalt() }
        runCatching { FiloBildirimi.al(c).bosalt() }
        runCatching { Foto.al(c).bosalt() }
    }

    // ─── kuyruk dosyası ───

    private fun kuyrukOkuIc(): List<KuyrukOgesi> = try {
        // A missing or corrupt file reads as an empty list, and the next write replaces it.
        if (!kuyrukDosyasi.exists()) emptyList()
        else JSONArray(kuyrukDosyasi.readText()).let { a ->
            (0 until a.length()).map { KuyrukOgesi.json(a.getJSONObject(it)) }
        }
    } catch (e: Exception) { emptyList() }

    fun kuyrukOku(): List<KuyrukOgesi> = synchronized(this) { kuyrukOkuIc() }

    private fun kuyrukYaz(l: List<KuyrukOgesi>) = synchronized(this) {
        val a = JSONArray(); l.forEach { a.put(it.json()) }
        atomikYaz(kuyrukDosyasi, a.toString())
    }

    private fun kuyrugaEkle(o: KuyrukOgesi) = synchronized(this) {
        val l = kuyrukOkuIc()
        // A second completion of the same step by the same user is not added; counters are
        // refreshed either way.
        if (l.none { it.adimId == o.adimId && it.kullanici == o.kullanici }) kuyrukYaz(l + o)
        sayaclariYenile()
    }

    private fun kuyruktanCikar(qid: String) = synchronized(this) {
        kuyrukYaz(kuyrukOkuIc().filter { it.qid != qid })
    }

    private fun reddedileneEkle(r: Reddedilen) = synchronized(this) {
        // A corrupt rejected file is replaced by a fresh array holding only the new entry.
        val a = try { if (redDosyasi.exists()) JSONArray(redDosyasi.readText()) else JSONArray() }
                catch (e: Exception) { JSONArray() }
        // This does not refresh the reddedilenler flow; the sayaclariYenile call at the end of
        // kuyruguBosalt does.
        a.put(JSONObject().put("oge", r.oge.json()).put("hata", r.hata))
        atomikYaz(redDosyasi, a.toString())
    }

    /** Verilen öğeleri kuyruğun önüne ekler; aynı qid ya da aynı adım+kullanıcı olanları atlar. */
    fun eskiOgeleriEkle(l: List<KuyrukOgesi>) {
        synchronized(this) {
            // The lambda is inline, so this return leaves eskiOgeleriEkle itself.
            if (l.isEmpty()) return
            val mevcut = kuyrukOkuIc()
            // Items with an empty adimId are deduplicated only by qid.
            val eklenecek = l.filter { y -> mevcut.none { it.qid == y.qid || (y.adimId.isNotEmpty() && it.adimId == y.adimId && it.kullanici == y.kullanici) } }
            // New items are placed in front so they are sent before those already waiting.
            kuyrukYaz(eklenecek + mevcut)
            sayaclariYenile()
        }
    }

    /** Reddedilenleri temizler. */
    fun reddedilenleriTemizle() = synchronized(this) {
        redDosyasi.delete(); sayaclariYenile()
    }

    /** Sayaç ve reddedilen akışlarını dosyadan yeniden kur. */
    fun sayaclariYenile() {
        // yalnız aktif oturumun öğeleri sayılır
        val kuyruk = kuyrukOkuIc().filter { benimMi(it) }
        // The counter shows only the active session's items.
        _kuyrukSayisi.value = kuyruk.size
        _reddedilenler.value = try {
            if (!redDosyasi.exists()) emptyList()
            else JSONArray(redDosyasi.readText()).let { a ->
                (0 until a.length()).map { o -> val j = a.getJSONObject(o)
                    Reddedilen(KuyrukOgesi.json(j.getJSONObject("oge")), j.optString("hata")) }
            }
        } catch (e: Exception) { emptyList() }
        // konum servisine bekleyen sayılarını bildir
        try {
            // Konum receives the total across all sessions plus pending photos; errors from this
            // report are ignored.
            Konum.kuyrukBildir(ctx, kuyrukOkuIc().size, Foto.al(ctx).bekleyenSayisi())
        } catch (e: Exception) {
        }
    }

    // ─── modeller ───

    data class KuyrukOgesi(
        val qid: String, val kayitId: String, val adimId: String, val adimAdi: String,
        val pin: String?, val tamamlanmaAn: String, val kullanici: String, val apiUrl: String,
        // Genel çevrimdışı iş: `yol` doluysa gonder bu yolu çağırır (adım tamamlama alanlarını
        // yok sayar). Null = adım tamamlama öğesi.
        val yontem: String? = null, val yol: String? = null, val govde: String? = null
    ) {
        /**
         * Null fields are written as JSON null so the keys stay present in the stored object.
         */
        fun json() = JSONObject()
            .put("qid", qid).put("kayitId", kayitId).put("adimId", adimId)
            .put("adimAdi", adimAdi).put("pin", pin ?: JSONObject.NULL)
            .put("tamamlanmaAn", tamamlanmaAn).put("kullanici", kullanici).put("apiUrl", apiUrl)
            .put("yontem", yontem ?: JSONObject.NULL)
            .put("yol", yol ?: JSONObject.NULL)
            .put("govde", govde ?: JSONObject.NULL)
        companion object {
            // getString throws on a missing required field, which makes kuyrukOkuIc return an
            // empty list for the whole file.
            fun json(o: JSONObject) = KuyrukOgesi(
                o.getString("qid"), o.getString("kayitId"), o.getString("adimId"),
                o.optString("adimAdi"), str(o, "pin"), o.getString("tamamlanmaAn"),
                o.getString("kullanici"), o.getString("apiUrl"),
                str(o, "yontem"), str(o, "yol"), str(o, "govde"))
        }
    }

    /**
     * Keeps the rejected item together with the server's message; adimTamamla throws with that
     * message.
     */
    data class Reddedilen(val oge: KuyrukOgesi, val hata: String)
}

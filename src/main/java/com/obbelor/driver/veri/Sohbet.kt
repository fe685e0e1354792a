/*
 * Runs the driver's chat with the office. It keeps three things: a per-session JSON cache of
 * server messages (ham), a JSON send queue on disk, and StateFlows that the UI observes. Every
 * change to ham or to the queue file happens under the object's monitor and ends in yayinla, which
 * rebuilds the sorted list and the unread count from both sources. Network work (paged refresh,
 * draining the queue, sending the read stamp) runs on Dispatchers.IO under the kilit Mutex, so
 * only one such operation talks to the server at a time. Photos are moved into app storage when
 * queued, uploaded before their message is posted, and downloaded into a cache on demand. There
 * are two singletons, one real and one demo; the demo one fakes server replies locally.
 */
package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.BuildConfig
import com.obbelor.driver.ui.Gorunum
import com.obbelor.konum.Konum
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sürücü ile ofis arasındaki mesajlaşma: yerel önbellek, gönderim kuyruğu ve sunucu eşitlemesi.
 */
class Sohbet private constructor(private val ctx: Context, val demo: Boolean) {
    /**
     * Client for every chat request and upload; its errors arrive as ApiHatasi (with an HTTP code)
     * or AgHatasi, which the methods below handle differently.
     */
    private val api = Api(ctx)

    /** Konuşma ekranı görünür mü. */
    @Volatile var gorunen: Boolean = false

    /**
     * Serializes network operations: refresh, draining the queue and sending the read stamp. A
     * Mutex is not reentrant, so code already holding it must call the inner *Ic or
     * gidenleriGonder helpers, never the public suspend methods that take it again.
     */
    private val kilit = Mutex()

    /**
     * The per-session cache files and the queue file live here. Demo and real instances use
     * different queue file names so they never share entries.
     */
    private val dizin: File = File(ctx.filesDir, "sohbet").apply { mkdirs() }
    private val kuyrukDosyasi: File = File(dizin, if (demo) "demo_kuyruk.json" else "kuyruk.json")
    /**
     * Queued photos are moved here under their client id and kept after sending so the sender
     * still sees a local preview; fotolariBuda prunes them.
     */
    private val fotoDizini: File = File(ctx.filesDir, "sohbet_foto").apply { mkdirs() }
    /**
     * Downloaded photos go here. The directory is created only when a download starts.
     */
    private val onbellekDizini: File = File(ctx.cacheDir, "sohbet_foto")
    /**
     * Separate from kilit so a photo download never waits on a refresh or queue drain, and two
     * downloads never write the same cache file at once.
     */
    private val indirmeKilidi = Mutex()

    init {
        // Only the real instance prunes old photos, in the background at construction; any failure
        // there is swallowed.
        if (!demo) kapsam.launch { runCatching { fotolariBuda() } }
    }

    /**
     * Session key whose cache is currently loaded in ham; tazeleYerel reloads everything when
     * oturumAnahtari() differs from it.
     */
    private var yukluAnahtar: String? = null
    /**
     * Raw server message objects for the loaded session, plus demo messages. isle, okunduYerel and
     * the demo reply mutate them in place, so they are only touched under the monitor.
     */
    private var ham: MutableList<JSONObject> = mutableListOf()
    /**
     * Time of the last server contact (success or 404). It drives the 10-minute (600000 ms)
     * back-off while support is missing.
     */
    private var denendiMs = 0L
    /**
     * Newest created_at the driver has read locally but the server has not yet been told about;
     * okumayiGonderIc sends it as "until".
     */
    private var okumaBekleyen: String? = null

    /**
     * Backing flow that yayinla alone writes; it holds the merged, sorted list of server and
     * queued messages.
     */
    private val _mesajlar = MutableStateFlow<List<Mesaj>>(emptyList())
    val mesajlar: StateFlow<List<Mesaj>> = _mesajlar

    private val _okunmamis = MutableStateFlow(0)

    /** Ofisten gelen, sürücünün henüz okumadığı mesaj sayısı. */
    val okunmamis: StateFlow<Int> = _okunmamis

    private val _destekYok = MutableStateFlow(false)

    /** Sunucuda sohbet desteği yok (404); aralıklı yeniden denenir. */
    val destekYok: StateFlow<Boolean> = _destekYok

    private val _agYok = MutableStateFlow(false)

    /** Son gönderim ağ yüzünden takıldı. */
    val agYok: StateFlow<Boolean> = _agYok

    /**
     * The key joins server address and user. A logout gives null, and a different account or
     * server gives a different cache file.
     */
    fun oturumAnahtari(): String? =
        if (demo) "demo" else oturum()?.let { "${it.apiUrl}|${it.kullanici}" }

    /**
     * The real file name is the SHA-1 hex of the key (40 hex characters plus ".json"), so the
     * address and user name never appear in the file name. Demo always uses one fixed file.
     */
    private fun diziDosyasi(anahtar: String): File = if (demo) File(dizin, "demo.json") else File(
        dizin,
        MessageDigest.getInstance("SHA-1").digest(anahtar.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } + ".json",
    )

    /**
     * Writes to a sibling .tmp file and renames it over the target, so a crash mid-write leaves
     * the old file intact. If the rename fails, the target is deleted and the rename tried once
     * more.
     */
    private fun atomikYaz(f: File, metin: String) {
        val t = File(f.parentFile, f.name + ".tmp")
        t.writeText(metin, Charsets.UTF_8)
        if (!t.renameTo(f)) { f.delete(); t.renameTo(f) }
    }

    /** Yerel önbellek + kuyruktan listeyi kur (ağ yok). Oturum değiştiyse önbelleği yenile. */
    @Synchronized
    fun tazeleYerel() {
        // Runs on every public entry point. A changed session drops the in-memory state before
        // anything else reads ham.
        val a = oturumAnahtari()
        if (a != yukluAnahtar) {
            yukluAnahtar = a; ham = mutableListOf()
            // Flags are reset first so a missing or unreadable cache file leaves a clean state
            // rather than the previous session's.
            denendiMs = 0L; okumaBekleyen = null; _destekYok.value = false
            if (a != null) {
                val f = diziDosyasi(a)
                // A corrupt cache file is ignored as a whole through runCatching. Items read
                // before the failure stay in ham.
                if (f.exists()) runCatching {
                    val o = JSONObject(f.readText())
                    val arr = o.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until arr.length()) ham.add(arr.getJSONObject(i))
                    // The demo instance never reports missing support, even if the flag was saved.
                    _destekYok.value = o.optBoolean("destekYok") && !demo
                    denendiMs = o.optLong("denendi")
                    okumaBekleyen = o.str("okumaBekleyen")
                }
            }
        }
        // Publishes even when nothing was reloaded, so queue changes made by another caller also
        // show up.
        yayinla()
    }

    /**
     * With no loaded session there is nothing to save. Callers hold the monitor because ham is
     * sorted and trimmed in place.
     */
    private fun kaydet() {
        val anahtar = yukluAnahtar ?: return
        ham.sortWith(MesajJsonZamanSirasi())
        // Keeps at most 300 items by removing from the front of the sorted list; for example, 305
        // items lose the first 5.
        while (ham.size > EN_COK_MESAJ) ham.removeAt(0)
        val o = JSONObject()
            .put("items", JSONArray().also { a -> ham.forEach { a.put(it) } })
            .put("destekYok", _destekYok.value)
            .put("denendi", denendiMs)
            .put("okumaBekleyen", okumaBekleyen ?: JSONObject.NULL)
        runCatching { atomikYaz(diziDosyasi(anahtar), o.toString()) }
    }

    /**
     * Merges one server message into ham by matching id or client_id. The client_id match is how a
     * queued message's server copy replaces the local record.
     */
    private fun isle(m: JSONObject) {
        val id = m.str("id")
        val cid = m.str("client_id")
        val i = ham.indexOfFirst {
            (id != null && it.str("id") == id) || (cid != null && it.str("client_id") == cid)
        }
        if (i >= 0) {
            val eski = ham[i]
            // Sunucudan yerel dosya yolu gelmez — gönderilen fotoğrafın yolunu koru
            if (!m.has("yerel_foto")) eski.str("yerel_foto")?.let { m.put("yerel_foto", it) }
            // Yerelde okunmuş ama sunucuya henüz bildirilmemiş mesajın okundu bilgisini koru
            val ob = okumaBekleyen
            // The local read time is kept only while a read stamp is pending and the message is
            // not newer than it. Once the server has confirmed the read, its own value wins.
            if (m.isNull("read_by_driver_at") && !eski.isNull("read_by_driver_at") && ob != null
                && isoMs(m.optString("created_at")) <= isoMs(ob)) m.put("read_by_driver_at", eski["read_by_driver_at"])
            // The incoming object replaces the old one entirely, so only the two fields restored
            // above survive from the local copy.
            ham[i] = m
        } else {
            ham.add(m)
        }
        // Messages without client_id did not come from this device's queue, so the queue is left
        // alone.
        if (cid == null) return
        val kuyruk = kuyrukOkuIc()
        kuyruk.firstOrNull { it.clientId == cid }?.let { k ->
            // Fotoğraflı mesajda kuyruktaki yerel yolu önizleme için taşı
            if (k.fotoYol != null && m.optJSONObject("file") != null && !m.has("yerel_foto")) {
                m.put("yerel_foto", k.fotoYol)
            }
        }
        // Avoids rewriting the queue file when the message was not queued.
        if (kuyruk.none { it.clientId == cid }) return
        // Sunucuya ulaşan mesajı kuyruktan çıkar
        kuyrukYaz(kuyruk.filter { it.clientId != cid })
    }

    private fun yayinla() {
        // Only queue entries of the current session are shown; other accounts' entries stay on
        // disk untouched.
        val live = kuyrukOkuIc().filter { benimMi(it) }
        // A queued entry whose server copy is already in ham is skipped, so a message never
        // appears twice.
        val known = ham.mapNotNull { it.str("client_id") }.toSet()
        val hepsi = ham.map { cevir(it) } +
            live.filter { it.clientId !in known }.map { k ->
                Mesaj(
                    "yerel:" + k.clientId, null, k.clientId, false,
                    k.govde, k.kayitId, null,
                    isoMs(k.an),
                    if (k.hata != null) MesajDurumu.HATA else MesajDurumu.BEKLIYOR,
                    true, k.hata, yerelFoto = k.fotoYol,
                )
            }
        // The placeholder id "yerel:<clientId>" lets the UI key queued messages before the server
        // assigns an id.
        _mesajlar.value = hepsi.sortedWith(MesajAnahtarSirasi(MesajZamanSirasi()))
        // While the server has no chat support, the badge shows 0 even if cached office messages
        // are unread.
        _okunmamis.value = if (_destekYok.value) 0
        else hepsi.count { it.ofisten && !it.surucuOkudu }
    }

    /**
     * Converts one raw object into a Mesaj for the UI.
     */
    private fun cevir(o: JSONObject): Mesaj {
        val ofisten = o.optString("direction") == "OFFICE"
        // Attachments with a non-image mime are dropped here; a missing mime is treated as an
        // image.
        val file = o.optJSONObject("file")?.takeIf { f -> f.str("mime").let { it == null || it.startsWith("image/") } }
        val yerel = o.str("yerel_foto")
        // A blank body with a photo is shown as FOTO_GOVDE, so photo-only messages do not render
        // empty.
        val fotoVar = file?.str("id") != null || yerel != null
        return Mesaj(
            o.str("id") ?: ("yerel:" + o.str("client_id")),
            o.str("id"),
            o.str("client_id"),
            ofisten,
            o.optString("body").let { if (it.isBlank() && fotoVar) FOTO_GOVDE else it },
            o.str("record_id"),
            o.str("author_name"),
            isoMs(o.optString("created_at")),
            when {
                // Office messages always show GITTI. A driver message becomes OKUNDU only once
                // read_by_office_at is set.
                ofisten -> MesajDurumu.GITTI
                o.isNull("read_by_office_at") -> MesajDurumu.GITTI
                else -> MesajDurumu.OKUNDU
            },
            !o.isNull("read_by_driver_at"),
            fotoId = file?.str("id"),
            fotoUrl = file?.str("url"),
            yerelFoto = yerel,
        )
    }

    /**
     * Yerel durumu kur, (giriş yapılmışsa) bekleyen kuyruğu boşalt ve sunucudan yenile.
     * @return sonuç ve ofisten gelen yeni mesaj sayısı.
     */
    suspend fun yenile(zorla: Boolean = false): Yenileme {
        // The local list is published before any network call, so the UI updates even when the
        // call below fails or is skipped.
        tazeleYerel()
        if (demo) return Yenileme(true, 0)
        if (oturum() == null) return Yenileme(false, 0)
        // The queue is drained before taking kilit, because kuyruguBosalt takes kilit itself and
        // Mutex is not reentrant. It also means sent messages come back in the fetch that follows.
        kuyruguBosalt()
        // Destek yoksa aralık dolana dek sunucuya sorma
        if (_destekYok.value && !zorla && System.currentTimeMillis() - denendiMs < DESTEK_YOK_ARALIK_MS)
            return Yenileme(false, 0)
        return kilit.withLock { withContext(Dispatchers.IO) { yenileIslemi() } }
    }

    /** Kilit içinde, IO'da: sayfala → ham'a işle → önbelleğe yaz → okundu gönder. */
    private suspend fun yenileIslemi(): Yenileme {
        // Every page is collected before anything is merged, so a failure on a later page changes
        // nothing in ham.
        return try {
            var imlec: String? = null
            val gelen = mutableListOf<JSONObject>()
            do {
                // Pages go backwards in time: each request passes the previous response's
                // next_before. The loop ends when has_more is false or no cursor comes back.
                val yol = "/chat?limit=$SAYFA" + (imlec?.let { "&before=$it" } ?: "")
                val yanit = api.istek("GET", yol)
                val mesajlar = yanit.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until mesajlar.length()) gelen.add(mesajlar.getJSONObject(i))
                imlec = if (yanit.optBoolean("has_more")) yanit.str("next_before") else null
            } while (imlec != null)
            _destekYok.value = false
            _agYok.value = false
            denendiMs = System.currentTimeMillis()
            // One monitor block merges, saves and publishes, so readers never see a half-merged
            // list.
            synchronized(this) { gelen.forEach { isle(it) }; kaydet(); yayinla() }
            // Counts every fetched office text message still unread by the driver, including ones
            // already cached. Messages with a file are excluded.
            val yeniOfis = gelen.count {
                it.optJSONObject("file") == null && it.optString("direction") == "OFFICE" && it.isNull("read_by_driver_at")
            }
            // A pending read stamp is sent inside the same lock after a successful fetch.
            okumayiGonderIc()
            Yenileme(true, yeniOfis)
        } catch (e: ApiHatasi) {
            // 404 means no chat endpoint. The flag and time are saved so the back-off survives a
            // restart. Other API errors still try to send the read stamp.
            if (e.kod == 404) { _destekYok.value = true; denendiMs = System.currentTimeMillis(); synchronized(this) { kaydet(); yayinla() } }
            else okumayiGonderIc()
            Yenileme(false, 0)
        } catch (e: AgHatasi) {
            // A network error only raises agYok; ham keeps the cached messages.
            synchronized(this) { _agYok.value = true; yayinla() }
            okumayiGonderIc()
            Yenileme(false, 0)
        } catch (e: Exception) {
            okumayiGonderIc(); Yenileme(false, 0)
        }
    }

    /** Yenilemede kullanılacak başlangıç zamanı: en yeni mesajın zamanı; son üç günde ofisin
     *  okumadığı sürücü mesajı varsa en eskisinden 1 ms öncesi (daha erkense). */
    internal fun baslangicZamani(): String? {
        // Newest created_at across ham, lowered to just before the oldest recent driver message
        // the office has not read. Example: newest at T and an unread driver message at T-5000 ms
        // within the last three days gives T-5001; if that message is older than 259200000 ms
        // (three days), the newest time T is returned.
        if (ham.isEmpty()) return null
        var enYeniMs = isoMs(ham[0].optString("created_at"))
        for (o in ham) {
            val ms = isoMs(o.optString("created_at"))
            if (ms > enYeniMs) enYeniMs = ms
        }
        val sinir = System.currentTimeMillis() - OKUNDU_PENCERE_MS
        val okunmamisDriver = ham.filter { it.optString("direction") == "DRIVER" && it.isNull("read_by_office_at") }
            .map { isoMs(it.optString("created_at")) }
            .filter { it > sinir }
            .minOrNull()
        val ust = if (okunmamisDriver != null) minOf(enYeniMs, okunmamisDriver - 1) else enYeniMs
        return isoYaz(ust)
    }

    /** Oturumdaki kullanıcı ve sunucu adresi; eksikse null. */
    private fun oturum(): Oturum? {
        // Reads the session saved by Konum; a missing user or address means logged out.
        val s = Konum.oturumOku(ctx)
        val k = s.kullanici ?: return null
        // Trailing slashes are removed so addresses compare equal in benimMi and join cleanly with
        // paths in indir.
        return Oturum(k, s.apiUrl?.trimEnd('/') ?: return null)
    }

    /** Kuyruk mesajı bu oturuma mı ait (demoda hepsi). */
    private fun benimMi(k: KuyrukMesaji): Boolean {
        if (demo) return true
        val o = oturum() ?: return false
        // Both user and server must match; the stored address is trimmed the same way before
        // comparing.
        return o.kullanici == k.kullanici && o.apiUrl == k.apiUrl.trimEnd('/')
    }

    // ---- Gönderim kuyruğu --------------------------------------------

    private fun kuyrukOkuIc(): List<KuyrukMesaji> = try {
        // Any read or parse failure, including a missing required key in one entry, yields an
        // empty queue. The next kuyrukYaz then overwrites the file.
        if (!kuyrukDosyasi.exists()) emptyList()
        else {
            val a = JSONArray(kuyrukDosyasi.readText())
            (0 until a.length()).map { KuyrukMesaji.json(a.getJSONObject(it)) }
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Always replaces the whole file. Callers read, modify and write under the monitor so
     * concurrent changes are not lost.
     */
    private fun kuyrukYaz(l: List<KuyrukMesaji>) {
        val a = JSONArray()
        for (k in l) a.put(k.json())
        atomikYaz(kuyrukDosyasi, a.toString())
    }

    /** Gönderilecek mesaj ya da bildirilecek okundu bilgisi var mı. */
    fun bekleyenVar(): Boolean =
        synchronized(this) { kuyrukOkuIc().any { benimMi(it) && it.hata == null } } ||
            synchronized(this) { okumaBekleyen != null }

    /** Metin mesajını kuyruğa al, client_id döndür (boş metin ya da oturum yoksa null). */
    fun kuyrugaAl(govde: String, kayitId: String?): String? {
        // The text is trimmed and cut to 2000 characters; whitespace-only text is not queued.
        val g = govde.trim().take(GOVDE_EN_COK)
        if (g.isEmpty()) return null
        tazeleYerel()
        val o = oturum()
        val cid = UUID.randomUUID().toString()
        val an = isoYaz(System.currentTimeMillis())
        // Outside demo a missing session returns null. The demo instance stores "demo" as user and
        // address.
        val kullanici = o?.kullanici ?: if (demo) "demo" else return null
        val apiUrl = o?.apiUrl ?: if (demo) "demo" else return null
        val k = KuyrukMesaji(cid, g, kayitId, an, kullanici, apiUrl, null)
        // Appending and publishing in one monitor block shows the message as BEKLIYOR immediately,
        // before any network call.
        synchronized(this) { kuyrukYaz(kuyrukOkuIc() + k); yayinla() }
        return k.clientId
    }

    /** Metni kuyruğa al ve kuyruğu boşalt. */
    suspend fun gonder(govde: String, kayitId: String?) {
        kuyrugaAl(govde, kayitId) ?: return
        kuyruguBosalt()
    }

    /** Çekilen fotoğrafları kuyruğa al; açıklama yalnız ilk fotoğrafa yazılır. Döner: kuyruğa alınan sayısı. */
    fun fotoKuyrugaAl(dosyalar: List<File>, aciklama: String, kayitId: String?): Int {
        // Every photo becomes its own queue entry with its own client id.
        if (dosyalar.isEmpty()) return 0
        tazeleYerel()
        val o = oturum()
        val k0 = o?.kullanici ?: if (demo) "demo" else return 0
        val a0 = o?.apiUrl ?: if (demo) "demo" else return 0
        val g = aciklama.trim().take(GOVDE_EN_COK)
        val zamanMs = System.currentTimeMillis()
        // Files that fail to move are skipped, so the returned count can be smaller than the input
        // size.
        val hazir = dosyalar.mapIndexedNotNull { i, ham ->
            val cid = UUID.randomUUID().toString()
            val hedef = File(fotoDizini, "$cid.jpg")
            if (!tasi(ham, hedef)) return@mapIndexedNotNull null
            // Only the first photo carries the caption. Times are spaced by 1 ms to keep order:
            // three photos at t get t, t+1 and t+2.
            KuyrukMesaji(cid, if (i == 0 && g.isNotEmpty()) g else FOTO_GOVDE,
                kayitId, isoYaz(zamanMs + i), k0, a0, null, hedef.absolutePath)
        }
        if (hazir.isEmpty()) return 0
        synchronized(this) { kuyrukYaz(kuyrukOkuIc() + hazir); yayinla() }
        return hazir.size
    }

    suspend fun fotoGonder(dosyalar: List<File>, aciklama: String, kayitId: String?) {
        // Moving or copying files is blocking I/O, so queueing runs on the IO dispatcher.
        val eklendi = withContext(Dispatchers.IO) { fotoKuyrugaAl(dosyalar, aciklama, kayitId) }
        if (eklendi <= 0) return
        kuyruguBosalt()
    }

    private fun tasi(kaynak: File, hedef: File): Boolean = try {
        // Rename is tried first. Across file systems it fails, so the file is copied and the
        // source deleted. On an exception the partial target is removed.
        if (!kaynak.renameTo(hedef)) { kaynak.copyTo(hedef, overwrite = true); kaynak.delete() }
        true
    } catch (e: Exception) { hedef.delete(); false }

    /** Bekleyen mesajları sunucuya gönder (kilit altında). Döner: gönderilen sayısı. */
    suspend fun kuyruguBosalt(): Int {
        tazeleYerel()
        // Same 10-minute back-off as yenile, so a drain does not hammer a server without chat
        // support.
        if (!demo && _destekYok.value && System.currentTimeMillis() - denendiMs < DESTEK_YOK_ARALIK_MS) return 0
        val gonderilen = kilit.withLock { withContext(Dispatchers.IO) { gidenleriGonder() } }
        // Hâlâ gönderilecek mesaj varsa arka plan işi zamanlanır
        if (!demo && synchronized(this) { kuyrukOkuIc().any { benimMi(it) && it.hata == null } })
            SohbetIsi.zamanla(ctx)
        return gonderilen
    }

    /**
     * Sends queue entries one by one. A successful one is removed by isle, a rejected one gets an
     * error and is skipped, and any transient failure ends the loop, leaving the entry for later.
     */
    private suspend fun gidenleriGonder(): Int {
        var gonderilen = 0
        while (true) {
            val k = synchronized(this) {
                // The queue is re-read on each pass because isle, reddet and fotoYukle rewrite it
                // between iterations.
                kuyrukOkuIc().firstOrNull { benimMi(it) && it.hata == null }
            } ?: break
            try {
                // Fotoğraf metinden önce yüklenir; alınan file_id kuyruğa yazıldığından tekrar yüklenmez.
                // Yükleme null dönerse mesaj reddedilmiştir, sıradakine geçilir.
                val fid = if (demo || k.fotoYol == null) null else k.dosyaId ?: (fotoYukle(k) ?: continue)
                val cevap = if (demo) demoGonder(k) else {
                    val body = JSONObject().put("body", k.govde)
                        .put("client_id", k.clientId).put("client_created_at", k.an)
                    k.kayitId?.let { body.put("record_id", it) }
                    fid?.let { body.put("file_id", it) }
                    api.istek("POST", "/chat", body)
                }
                // The server's reply contains client_id, so isle replaces the local copy and
                // removes the entry from the queue.
                synchronized(this) { isle(cevap); kaydet(); yayinla() }
                _agYok.value = false
                gonderilen++
            } catch (e: ApiHatasi) {
                if (e.kod == 404) {
                    // 404: sohbet ucu yoksa destek kapalı sayılır, varsa bu mesaj reddedilmiştir
                    try {
                        // A one-message GET tells the two kinds of 404 apart. If it also gives 404
                        // support is marked missing; if it fails another way the drain stops; if
                        // it succeeds only this message is rejected.
                        api.istek("GET", "/chat?limit=1")
                    } catch (ikinci: ApiHatasi) {
                        if (ikinci.kod == 404) {
                            synchronized(this) { _destekYok.value = true; denendiMs = System.currentTimeMillis(); kaydet(); yayinla() }
                        }
                        return gonderilen
                    } catch (e2: Exception) { return gonderilen }
                    reddet(k, e.message)
                } else if (e.kod in 400..499 && e.kod != 401 && e.kod != 408 && e.kod != 429) {
                    reddet(k, e.message) // 401/408/429 geçici sayılır, mesaj kuyrukta kalır
                } else return gonderilen
            } catch (e: AgHatasi) {
                _agYok.value = true; return gonderilen // ağ → kuyrukta kalır, sonra dener
            } catch (e: Exception) { return gonderilen } // bilinmeyen: kuyrukta kalır, sonra dener
        }
        return gonderilen
    }

    /** Fotoğrafı sunucuya yükle, file_id döndür. Null: fotoğraf yok ya da mesaj reddedildi. */
    private suspend fun fotoYukle(k: KuyrukMesaji): String? {
        // Uploads the photo and stores the returned id in the queue entry before returning it.
        val dosya = File(k.fotoYol ?: return null)
        // A missing or empty file can never succeed, so the entry is rejected instead of retried.
        if (!dosya.exists() || dosya.length() == 0L) {
            reddet(k, Gorunum.m.fotoYuklenemedi)
            return null
        }
        val r = try {
            api.dosyaYukle("/files", dosya, "foto.jpg", "image/jpeg")
        } catch (e: ApiHatasi) {
            // 4xx (401/408/429 hariç) kalıcı hatadır: mesaj reddedilir; diğerleri tekrar denenir
            if (e.kod !in 400..499 || e.kod == 401 || e.kod == 408 || e.kod == 429) throw e
            reddet(k, listOfNotNull(Gorunum.m.fotoYuklenemedi, e.message?.takeIf { it.isNotBlank() }).joinToString(": "))
            return null
        }
        // A reply without an id is raised as AgHatasi, so the entry stays queued and is retried.
        val fid = r.str("file_id") ?: r.str("id") ?: throw AgHatasi("yanıtta file_id yok")
        synchronized(this) {
            kuyrukYaz(kuyrukOkuIc().map { if (it.clientId == k.clientId) it.copy(dosyaId = fid) else it })
        }
        return fid
    }

    /**
     * Marks the entry failed so gidenleriGonder skips it and the UI shows HATA; a null reason
     * becomes "reddedildi".
     */
    private fun reddet(k: KuyrukMesaji, neden: String?) = synchronized(this) {
        kuyrukYaz(kuyrukOkuIc().map { if (it.clientId == k.clientId) it.copy(hata = neden ?: "reddedildi") else it })
        yayinla()
    }

    /**
     * Only failed entries are removed. An entry still being sent stays, and its photo is kept.
     */
    fun hataliSil(clientId: String) =
        synchronized(this) {
            val (ayril, kalan) = kuyrukOkuIc().partition { it.clientId == clientId && it.hata != null }
            kuyrukYaz(kalan)
            ayril.forEach { it.fotoYol?.let { y -> runCatching { File(y).delete() } } }
            yayinla()
        }

    /**
     * Mesajın fotoğrafını döndür: önce yerel kopya, yoksa önbellek, o da yoksa sunucudan indirilir.
     * İndirme [indirmeKilidi] altında yapılır; kilit alınınca önbellek yeniden denetlenir ki aynı dosya
     * ikinci kez inmesin. İndirme 4xx dönerse dosya için yeni bağlantı istenip bir kez daha denenir.
     * Başarısızlıkta null döner.
     */
    suspend fun fotoDosyasi(msg: Mesaj): File? = withContext(Dispatchers.IO) {
        // A sender's own photo is served from local storage; a zero-length file falls through to
        // the download path.
        msg.yerelFoto?.let { y -> File(y).takeIf { it.exists() && it.length() > 0L } }?.let { return@withContext it }
        val fid = msg.fotoId ?: return@withContext null
        if (demo) return@withContext null
        // Harf, rakam, "_" ve "-" dışındaki karakterler "_" olur; kimlik alt klasör kuramaz.
        val hedef = File(onbellekDizini, fid.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".bin")
        // Cache hit without locking; the check is repeated under indirmeKilidi because another
        // caller may have just finished the same download.
        if (hedef.exists() && hedef.length() > 0L) return@withContext hedef
        indirmeKilidi.withLock {
            if (hedef.exists() && hedef.length() > 0L) return@withLock hedef
            onbellekDizini.mkdirs()
            // Adres yoksa doğrudan yeni bağlantı istenir.
            var kod = msg.fotoUrl?.let { indir(it, hedef) } ?: 403
            // 4xx: bağlantı geçersiz olabilir, yenisi istenir.
            if (kod in 400..499) {
                val yanit = try {
                    api.istek("GET", "/files/${URLEncoder.encode(fid, "UTF-8")}/link")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                val url = yanit?.str("url") ?: yanit?.optJSONObject("file")?.str("url")
                if (url != null) kod = indir(url, hedef)
            }
            // Only a 200 download returns the file; any other code gives null.
            if (kod == 200) hedef else null
        }
    }

    // ---- Dosya indir ----------------------------------------------------

    /** Dosyayı indirir. Döner: 200, sunucunun hata kodu ya da -1. */
    private fun indir(adres: String, hedef: File): Int {
        // Relative addresses are joined to the session's server address; without a session there
        // is nothing to fetch, so -1.
        val tam = if (adres.startsWith("http")) adres else (oturum()?.apiUrl ?: return -1) + adres
        val t = File(hedef.parentFile, hedef.name + ".tmp")
        return try {
            val c = URL(tam).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15000; c.readTimeout = 30000
                c.setRequestProperty("User-Agent", "kolaysurucu/${BuildConfig.VERSION_NAME} (android)")
                // Non-200 codes are returned as they are, so fotoDosyasi can ask for a fresh link
                // on 4xx.
                val kod = c.responseCode
                if (kod != 200) kod
                else {
                    var okunan = 0L
                    c.inputStream.use { gi -> t.outputStream().use { go ->
                        val buf = ByteArray(16384); var n: Int
                        // Data is streamed into the .tmp file in 16 KiB chunks and aborted once
                        // past 20971520 bytes (20 MiB). The thrown IOException is turned into -1
                        // below, and the partial file is deleted.
                        while (gi.read(buf).also { n = it } >= 0) {
                            okunan += n
                            if (okunan > FOTO_EN_BUYUK) throw IOException("dosya çok büyük")
                            go.write(buf, 0, n)
                        }
                    } }
                    // An empty body counts as failure. The rename makes a complete file appear in
                    // the cache at once, so readers never see a partial one.
                    if (okunan == 0L || !t.renameTo(hedef)) { t.delete(); -1 } else 200
                }
            } finally { c.disconnect() }
        } catch (e: Exception) { t.delete(); -1 }
    }

    // ---- Fotoğraf temizliği -------------------------------------------

    private fun fotolariBuda() {
        // Files older than 2592000000 ms (30 days), and leftover .tmp files, are candidates for
        // deletion.
        val sinir = System.currentTimeMillis() - FOTO_TUT_MS
        // Photo paths from every file ending in kuyruk.json (real and demo queues) are collected
        // under the monitor. A photo still waiting to be sent is therefore never deleted, however
        // old.
        val canli = synchronized(this) {
            (dizin.listFiles { f -> f.name.endsWith("kuyruk.json") } ?: emptyArray())
                .flatMap { f -> runCatching {
                    val a = JSONArray(f.readText())
                    (0 until a.length()).mapNotNull { a.getJSONObject(it).str("fotoYol") }
                }.getOrElse { emptyList() } }.toSet()
        }
        fotoDizini.listFiles()?.forEach { if (it.lastModified() < sinir || it.name.endsWith(".tmp")) if (it.absolutePath !in canli) it.delete() }
        // The download cache has no such protection; deleted entries are downloaded again on
        // demand.
        onbellekDizini.listFiles()?.forEach { if (it.lastModified() < sinir || it.name.endsWith(".tmp")) it.delete() }
    }

    // ---- Okundu -------------------------------------------------------

    fun okunduYerel(): Boolean = synchronized(this) {
            // Marks every unread office message read with the current time and moves the pending
            // stamp forward. Returns false when there was nothing to mark.
            tazeleYerel()
            val okunmamis = ham.filter { it.optString("direction") == "OFFICE" && it.isNull("read_by_driver_at") }
            if (okunmamis.isEmpty()) return@synchronized false
            val simdi = isoYaz(System.currentTimeMillis())
            // The stamp only moves forward: it is the later of the newest unread message and any
            // stamp not yet sent (isoMs(null) is 0).
            val damga = maxOf(okunmamis.maxOf { isoMs(it.optString("created_at")) }, isoMs(okumaBekleyen))
            okunmamis.forEach { it.put("read_by_driver_at", simdi) }
            okumaBekleyen = isoYaz(damga)
            kaydet()
            yayinla()
            true
        }

    /** Okunmamış ofis mesajlarını yerelde okundu yap ve sunucuya bildir. */
    suspend fun okunduIsaretle() {
        okunduYerel()
        // Demo has no server, so the pending stamp is simply cleared.
        if (demo) { synchronized(this) { okumaBekleyen = null; kaydet() }; return }
        kilit.withLock { withContext(Dispatchers.IO) { okumayiGonderIc() } }
    }

    /** Biriken okundu damgasını /chat/read ile gönderir (kilit içinde çağrılır). */
    private suspend fun okumayiGonderIc() {
        // Reads the stamp under the monitor, but the request itself runs outside it so the monitor
        // is not held during I/O.
        val damga = synchronized(this) { okumaBekleyen } ?: return
        if (demo) return
        try {
            api.istek("POST", "/chat/read", JSONObject().put("until", damga))
            // The stamp is cleared only if it was not moved forward meanwhile; a newer stamp set
            // by okunduYerel stays for the next send.
            synchronized(this) { if (okumaBekleyen == damga) okumaBekleyen = null; kaydet() }
        } catch (e: ApiHatasi) {
            // A permanent 4xx drops the stamp so it is not retried forever.
            if (e.kod in 400..499 && e.kod != 401 && e.kod != 408 && e.kod != 429) synchronized(this) { okumaBekleyen = null; kaydet() }
            // 401/408/429: bekleyen damga kalır, sonra yeniden gönderilir
        } catch (e: Exception) {
            // Ağ ya da sunucu hatası: bekleyen damga kalır, sonra yeniden gönderilir
        }
    }

    // ---- Demo -----------------------------------------------------------

    private suspend fun demoGonder(k: KuyrukMesaji): JSONObject {
        // Builds a fake server reply after a 500 ms delay. It carries the queue entry's client_id
        // so isle removes the entry just like a real send.
        delay(500)
        val mesaj = JSONObject()
            .put("id", "demo-" + UUID.randomUUID())
            .put("driver_id", "demo").put("record_id", k.kayitId ?: JSONObject.NULL)
            .put("direction", "DRIVER").put("body", k.govde)
            .put("author_name", Yerel(ctx).surucuAdi ?: JSONObject.NULL)
            .put("created_at", isoYaz(System.currentTimeMillis()))
            .put("client_id", k.clientId)
            .put("read_by_driver_at", JSONObject.NULL).put("read_by_office_at", JSONObject.NULL)
        if (k.fotoYol != null) {
            mesaj.put("file", JSONObject().put("id", "demo-" + k.clientId)
                .put("url", JSONObject.NULL).put("mime", "image/jpeg").put("name", "foto.jpg"))
        }
        demoCevapla()
        return mesaj
    }

    /**
     * Set while a fake office reply is waiting, so a burst of sends yields one reply instead of
     * one per message.
     */
    @Volatile private var demoCevapSirada = false

    /** Demoda ofis cevabını taklit eder: bekleyen sürücü mesajlarını okundu yapar ve bir cevap ekler. */
    private fun demoCevapla() {
        if (demoCevapSirada) return
        demoCevapSirada = true
        kapsam.launch {
            // After 2 s the flag is cleared before the reply is added, so a send after this point
            // schedules another reply.
            delay(2000)
            demoCevapSirada = false
            // Marks all unread driver messages read by the office and appends one office reply,
            // all in one monitor block with saving and publishing.
            synchronized(this@Sohbet) {
                val simdi = isoYaz(System.currentTimeMillis())
                ham.filter { it.optString("direction") == "DRIVER" && it.isNull("read_by_office_at") }
                    .forEach { it.put("read_by_office_at", simdi) }
                ham.add(
                    JSONObject()
                        .put("id", "demo-" + UUID.randomUUID())
                        .put("driver_id", "demo").put("record_id", JSONObject.NULL)
                        .put("direction", "OFFICE").put("body", DEMO_CEVAP)
                        .put("author_name", DEMO_YAZAR)
                        .put("created_at", isoYaz(System.currentTimeMillis() + 1))
                        .put("client_id", JSONObject.NULL)
                        .put("read_by_driver_at", JSONObject.NULL)
                        .put("read_by_office_at", JSONObject.NULL),
                )
                kaydet()
                yayinla()
            }
            // The notification check runs after the monitor is released.
            MesajBildirimi.kontrol(ctx, this@Sohbet)
        }
    }

    /** Demoda yerel sohbeti, kuyruğu ve fotoğrafları siler. */
    fun sil() {
        // Does nothing on the real instance. In demo it deletes local photos, the cache file and
        // the queue, then publishes an empty list.
        synchronized(this) {
            if (demo) {
                val yollar = ham.mapNotNull { it.str("yerel_foto") } + kuyrukOkuIc().mapNotNull { it.fotoYol }
                yollar.forEach { runCatching { File(it).delete() } }
                (yukluAnahtar?.let { diziDosyasi(it) } ?: File(dizin, "demo.json")).delete()
                kuyrukDosyasi.delete()
                ham = mutableListOf()
                okumaBekleyen = null
                yayinla()
            }
        }
    }

    companion object {
        const val DEMO_CEVAP = "Tamam, not aldım (demo)"
        const val DEMO_YAZAR = "Ofis (demo)"
        /**
         * 600000 ms: wait between checks while the server lacks chat support.
         */
        private const val DESTEK_YOK_ARALIK_MS = 600000L
        const val EN_COK_MESAJ = 300
        private const val FOTO_EN_BUYUK = 20971520L
        const val FOTO_GOVDE = "📷"
        private const val FOTO_TUT_MS = 2592000000L
        const val GOVDE_EN_COK = 2000
        /**
         * 259200000 ms: only unread driver messages newer than this window affect baslangicZamani.
         */
        private const val OKUNDU_PENCERE_MS = 259200000L
        private const val SAYFA = 100
        const val TEK_SEFERDE_FOTO = 5

        @Volatile private var demoT: Sohbet? = null
        @Volatile private var gercekT: Sohbet? = null

        /**
         * Shared scope for background work. SupervisorJob keeps one failing child from cancelling
         * the others.
         */
        val kapsam: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Output is
         * always UTC with milliseconds and a literal Z.
         */
        private val isoBicim = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /**
         * Parses only the first 19 characters (up to seconds); isoMs adds the fraction itself.
         */
        private val isoOku = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /**
         * Always holds the application context, so the singleton does not keep an Activity alive.
         */
        fun al(c: Context): Sohbet = gercekT ?: synchronized(this) {
            gercekT ?: Sohbet(c.applicationContext, false).also { gercekT = it }
        }

        fun demo(c: Context): Sohbet = demoT ?: synchronized(this) {
            demoT ?: Sohbet(c.applicationContext, true).also { demoT = it }
        }

        /**
         * The record id "demo" selects the demo instance; anything else, including null, selects
         * the real one.
         */
        fun icin(c: Context, kayitId: String?): Sohbet = if (kayitId == "demo") demo(c) else al(c)

        fun isoYaz(ms: Long): String = isoBicim.get()!!.format(Date(ms))

        /** ISO zamanını milisaniyeye çevirir: saniyeye kadar olan kısım ayrıştırılır, kesir ayrıca eklenir. Hatalıysa 0. */
        fun isoMs(s: String?): Long {
            // Strings shorter than 19 characters cannot hold a full date and time, so they give 0.
            if (s.isNullOrBlank() || s.length < 19) return 0L
            try {
                val d = isoOku.get()!!.parse(s.substring(0, 19)) ?: return 0L
                // Takes up to three fraction digits, padded on the right: ".5Z" adds 500 ms,
                // ".123456Z" adds 123, and "Z" adds 0.
                val ek = Regex("^\\.(\\d{1,3})").find(s.substring(19))?.let { it.groupValues[1].padEnd(3, '0').toLong() } ?: 0L
                return d.time + ek
            } catch (e: Exception) {
            }
            return 0L
        }
    }

    /**
     * One entry of the send queue as stored on disk. hata marks a permanent rejection, and dosyaId
     * holds the uploaded photo's id so it is not uploaded twice.
     */
    private data class KuyrukMesaji(
        val clientId: String,
        val govde: String,
        val kayitId: String?,
        val an: String,
        val kullanici: String,
        val apiUrl: String,
        val hata: String?,
        val fotoYol: String? = null,
        val dosyaId: String? = null,
    ) {
        /**
         * Key names must match json(o) below and the "fotoYol" key that fotolariBuda reads.
         */
        fun json(): JSONObject = JSONObject().put("clientId", clientId).put("govde", govde)
            .put("kayitId", kayitId ?: JSONObject.NULL).put("an", an)
            .put("kullanici", kullanici).put("apiUrl", apiUrl)
            .put("hata", hata ?: JSONObject.NULL)
            .put("fotoYol", fotoYol ?: JSONObject.NULL)
            .put("dosyaId", dosyaId ?: JSONObject.NULL)

        companion object {
            // getString throws on a missing required key, which makes kuyrukOkuIc treat the whole
            // queue file as empty.
            fun json(o: JSONObject): KuyrukMesaji = KuyrukMesaji(
                o.getString("clientId"),
                o.getString("govde"),
                o.str("kayitId"),
                o.getString("an"),
                o.getString("kullanici"),
                o.getString("apiUrl"),
                o.str("hata"),
                o.str("fotoYol"),
                o.str("dosyaId"),
            )
        }
    }

    private data class Oturum(val kullanici: String, val apiUrl: String)

    /**
     * basarili reports whether the server answered; yeniOfis counts the unread office text
     * messages in the fetched pages.
     */
    data class Yenileme(val basarili: Boolean, val yeniOfis: Int)
}

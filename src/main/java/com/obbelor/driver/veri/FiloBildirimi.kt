/*
 * Keeps a per-session local cache of fleet submissions, a persisted send queue and an optional
 * demo list, and merges all three into the `kayitlar` flow. `gonder` appends an entry to the queue
 * file and triggers `bosalt`, which posts entries one at a time and moves each accepted one into
 * the server list `ham`. `yenile` first drains the queue, then fetches the server list and the
 * driver's vehicle, and notifies for submissions whose status has just become APPROVED or
 * REJECTED. In-memory state is guarded by `synchronized(this)`, and network passes are serialized
 * by `kilit`. `tazeleYerel` runs first in each entry point so the loaded cache matches the current
 * session.
 */
package com.obbelor.driver.veri

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obbelor.driver.MainActivity
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.filoTuruAdi
import com.obbelor.konum.Konum
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Filo bildirimleri: oturuma bağlı yerel önbellek, gönderim kuyruğu
 * (atomik yazma, sahiplenme + endpoint kontrolü) ve sonuç bildirimleri.
 */
class FiloBildirimi private constructor(private val ctx: Context) {

    private val api = Api(ctx)
    private val kilit = Mutex()
    /**
     * Created at construction. The queue, demo and per-session cache files all live in this
     * directory.
     */
    private val dizin = File(ctx.filesDir, "filo").apply { mkdirs() }
    private val kuyrukDosyasi = File(dizin, "kuyruk.json")
    private val demoDosyasi = File(dizin, "demo.json")

    /**
     * Merged view of server records, queued entries and demo records, newest first. It is rebuilt
     * only by `yayinla`.
     */
    private val _kayitlar = MutableStateFlow<List<FiloKaydi>>(emptyList())
    val kayitlar: StateFlow<List<FiloKaydi>> = _kayitlar
    /**
     * Set when the server answers 404 or 403. While it is set, send and refresh attempts are
     * skipped for `DESTEK_YOK_ARALIK_MS` after `denendiMs`.
     */
    private val _destekYok = MutableStateFlow(false)
    val destekYok: StateFlow<Boolean> = _destekYok
    private val _arac = MutableStateFlow<Arac?>(null)
    val arac: StateFlow<Arac?> = _arac
    /**
     * Set on an `AgHatasi` and cleared after any successful POST or list fetch.
     */
    private val _agYok = MutableStateFlow(false)
    val agYok: StateFlow<Boolean> = _agYok

    /**
     * Session key whose cache is currently loaded into `ham`. It is null when there is no session,
     * and `kaydet` then writes nothing.
     */
    private var yukluAnahtar: String? = null
    /**
     * Raw server submission objects for the loaded session. `kaydet` trims this list to the 100
     * newest.
     */
    internal var ham = mutableListOf<JSONObject>()
    /**
     * Time of the last 404/403 answer, persisted with the cache. It is 0 when none has been
     * recorded.
     */
    private var denendiMs = 0L
    /**
     * Keys of the form "id|status" that have already been notified, so each status change produces
     * at most one notification.
     */
    private var bildirilen = mutableSetOf<String>()

    private data class Oturum(val kullanici: String, val apiUrl: String)
    /**
     * Each entry carries the user and API URL it was queued under, so `benimMi` can ignore entries
     * from another session. A non-null `hata` marks the entry as permanently rejected, and
     * `bosalt` never retries it.
     */
    private data class KuyrukOgesi(
        val clientId: String, val tur: String, val assetId: String?, val plaka: String?,
        val payload: String, val an: String, val kullanici: String, val apiUrl: String,
        val hata: String?,
    ) {
        // Null fields are written as `JSONObject.NULL`, so each key is always present when the
        // entry is read back.
        fun json() = JSONObject().put("clientId", clientId).put("tur", tur)
            .put("assetId", assetId ?: JSONObject.NULL).put("plaka", plaka ?: JSONObject.NULL)
            .put("payload", payload).put("an", an).put("kullanici", kullanici)
            .put("apiUrl", apiUrl).put("hata", hata ?: JSONObject.NULL)
        companion object {
            // `getString` throws when a required field is missing. `kuyrukOkuIc` catches this, so
            // one bad entry makes the whole queue read as empty.
            fun json(o: JSONObject) = KuyrukOgesi(
                o.getString("clientId"), o.getString("tur"), o.str("assetId"), o.str("plaka"),
                o.getString("payload"), o.getString("an"), o.getString("kullanici"),
                o.getString("apiUrl"), o.str("hata"))
        }
    }

    /**
     * Returns null if either the user or the API URL is missing. Trailing slashes are trimmed so a
     * URL ending in '/' matches the same URL without it.
     */
    private fun oturum(): Oturum? {
        val s = Konum.oturumOku(ctx)
        val k = s.kullanici ?: return null; val a = s.apiUrl ?: return null
        return Oturum(k, a.trimEnd('/'))
    }
    private fun anahtar(): String? = oturum()?.let { "${it.apiUrl}|${it.kullanici}" }
    /**
     * One cache file per session. The name is the SHA-1 of the session key as 40 lowercase hex
     * characters plus ".json".
     */
    private fun onbellekDosyasi(a: String): File {
        val ozet = MessageDigest.getInstance("SHA-1").digest(a.toByteArray(Charsets.UTF_8))
        return File(dizin, ozet.joinToString("") { "%02x".format(it) } + ".json")
    }
    /**
     * Writes the text to a ".tmp" sibling and renames it over the target. If the rename fails, the
     * target is deleted and the rename is attempted once more.
     */
    private fun atomikYaz(f: File, metin: String) {
        val gecici = File(f.parentFile, f.name + ".tmp")
        gecici.writeText(metin, Charsets.UTF_8)
        if (!gecici.renameTo(f)) { f.delete(); gecici.renameTo(f) }
    }

    // ---- yerel önbellek ----
    fun tazeleYerel() = synchronized(this) {
        // If the session key changed, all in-memory state is reset before the new session's file
        // is loaded, so nothing carries over from the previous session. If the key is unchanged,
        // this only republishes.
        val a = anahtar()
        if (a != yukluAnahtar) {
            yukluAnahtar = a; ham = mutableListOf()
            denendiMs = 0L; bildirilen = mutableSetOf()
            _destekYok.value = false; _arac.value = null
            if (a != null) {
                val dosya = onbellekDosyasi(a)
                // If parsing throws, loading stops there. Items already added to `ham` stay, and
                // the remaining fields keep their reset values.
                if (dosya.exists()) runCatching {
                    val o = JSONObject(dosya.readText())
                    o.optJSONArray("items")?.let { arr ->
                        for (i in 0 until arr.length()) ham.add(arr.getJSONObject(i))
                    }
                    _destekYok.value = o.optBoolean("destekYok")
                    // `optLong` yields 0 when the key is absent, which leaves no throttle window
                    // active.
                    denendiMs = o.optLong("denendi")
                    o.optJSONArray("bildirilen")?.let { arr ->
                        for (i in 0 until arr.length()) bildirilen.add(arr.optString(i))
                    }
                    _arac.value = o.optJSONObject("arac")?.let(::aracOku)
                }
            }
        }
        yayinla()
    }

    /**
     * Sorts newest first by `created_at` and drops entries past the 100th. With 103 records, the 3
     * oldest are removed from memory and from the file.
     */
    internal fun kaydet() {
        val a = yukluAnahtar ?: return
        ham.sortByDescending { Sohbet.isoMs(it.optString("created_at")) }
        while (ham.size > 100) ham.removeAt(ham.size - 1)
        val o = JSONObject()
            .put("items", JSONArray().also { arr -> ham.forEach { arr.put(it) } })
            .put("destekYok", _destekYok.value).put("denendi", denendiMs)
            .put("bildirilen", JSONArray().also { a2 ->
                bildirilen.toList().takeLast(300).forEach { a2.put(it) } })
            .put("arac", _arac.value?.let {
                JSONObject().put("asset_id", it.assetId).put("plate", it.plaka)
                    .put("brand_model", it.model ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
        // Write failures are swallowed, and the in-memory state stays as it is.
        runCatching { atomikYaz(onbellekDosyasi(a), o.toString()) }
    }

    // ---- çözümleme ----
    internal fun aracOku(o: JSONObject): Arac? {
        // Yanıt vehicle zarfına sarılıysa içini aç; zarf yoksa gövdenin kendisi.
        val v = o.optJSONObject("vehicle") ?: o
        // An id is required, taken from `asset_id` or else `id`. The plate falls back to `name`,
        // then to an empty string.
        val id = v.str("asset_id") ?: v.str("id") ?: return null
        return Arac(id, v.str("plate") ?: v.str("name") ?: "", v.str("brand_model"))
    }
    /**
     * Tries `plate`, then `asset_plate`, then `plate` or `name` inside a nested `asset` object.
     */
    private fun plakaOku(o: JSONObject) = o.str("plate") ?: o.str("asset_plate")
        ?: (o.optJSONObject("asset"))?.let { it.str("plate") ?: it.str("name") }
    /**
     * Any other value, including null or "PENDING", maps to BEKLIYOR.
     */
    private fun durumOku(s: String?) = when (s) {
        "APPROVED" -> FiloDurumu.ONAYLANDI; "REJECTED" -> FiloDurumu.REDDEDILDI
        else -> FiloDurumu.BEKLIYOR
    }
    /**
     * The payload may arrive as an object or as a JSON string. If it cannot be parsed, an empty
     * object is used.
     */
    internal fun cevir(o: JSONObject, demo: Boolean): FiloKaydi {
        val payload = o.optJSONObject("payload") ?: runCatching {
            JSONObject(o.optString("payload"))
        }.getOrDefault(JSONObject())
        // The "demo:" prefix keeps demo keys apart from server keys. Records without an `id` fall
        // back to their `client_id`.
        return FiloKaydi(
            anahtar = (if (demo) "demo:" else "") + (o.str("id") ?: o.str("client_id")),
            id = o.str("id"), clientId = o.str("client_id"),
            tur = FiloTuru.bul(o.str("kind")), payload = payload, plaka = plakaOku(o),
            durum = durumOku(o.str("status")), not = o.str("review_note"),
            anMs = Sohbet.isoMs(o.str("client_created_at") ?: o.optString("created_at"))
                .let { if (it > 0) it else Sohbet.isoMs(o.optString("created_at")) },
            demo = demo, sunucuOzeti = o.str("summary"),
        )
    }
    /**
     * Own queued entries whose `client_id` already appears in `ham` are left out, so a record is
     * never listed twice. For example, with queue entries A and B and a server record with
     * `client_id` A, only B is shown as queued.
     */
    internal fun yayinla() {
        val kuyruk = kuyrukOkuIc().filter { benimMi(it) }
        val sunucudakiler = ham.mapNotNull { it.str("client_id") }.toSet()
        val sunucu = ham.map { cevir(it, false) }
        // A queued entry shows as HATA if it carries an error message, otherwise as GONDERILIYOR.
        val kuyruktakiler = kuyruk.filter { it.clientId !in sunucudakiler }.map { k ->
            FiloKaydi(k.clientId, null, k.clientId, FiloTuru.bul(k.tur),
                runCatching { JSONObject(k.payload) }.getOrDefault(JSONObject()),
                k.plaka, if (k.hata != null) FiloDurumu.HATA else FiloDurumu.GONDERILIYOR,
                k.hata, Sohbet.isoMs(k.an))
        }
        // Demo records are included only when `Demo.aktif(ctx)` returns true.
        val dm = if (Demo.aktif(ctx)) demoOku().map { cevir(it, true) } else emptyList()
        _kayitlar.value = (sunucu + kuyruktakiler + dm).sortedByDescending { it.anMs }
    }

    // ---- kuyruk ----
    private fun benimMi(k: KuyrukOgesi) = oturum()?.let {
        // The entry's URL is trimmed the same way as in `oturum`. Without a session, nothing
        // counts as own.
        it.kullanici == k.kullanici && it.apiUrl == k.apiUrl.trimEnd('/')
    } ?: false
    /**
     * A missing file, unreadable JSON or any malformed entry all yield an empty list.
     */
    private fun kuyrukOkuIc(): List<KuyrukOgesi> = try {
        if (!kuyrukDosyasi.exists()) emptyList() else {
            val arr = JSONArray(kuyrukDosyasi.readText())
            (0 until arr.length()).map { KuyrukOgesi.json(arr.getJSONObject(it)) }
        }
    } catch (_: Exception) { emptyList() }
    private fun kuyrukYaz(l: List<KuyrukOgesi>) {
        atomikYaz(kuyrukDosyasi, JSONArray().also { a -> l.forEach { a.put(it.json()) } }.toString())
    }

    /**
     * Counts only own entries that have no error, which matches what `bosalt` would pick up.
     */
    fun bekleyenVar(): Boolean = synchronized(this) {
        kuyrukOkuIc().any { benimMi(it) && it.hata == null }
    }

    // ---- gönderim ----
    fun gonder(tur: FiloTuru, arac: Arac?, payload: JSONObject, fotolar: List<File>, demo: Boolean) {
        // The random UUID becomes the `client_id`. This is how a queued entry is later matched to
        // its server record.
        val cid = UUID.randomUUID().toString()
        val an = Sohbet.isoYaz(System.currentTimeMillis())
        // The demo path skips the session check and the queue entirely.
        if (demo) { return demoEkle(cid, tur, arac, payload, an, fotolar) }
        tazeleYerel()
        // Throws before anything is queued when there is no session.
        val o = oturum() ?: throw OturumHatasi()
        val k = KuyrukOgesi(cid, tur.kod, arac?.assetId, arac?.plaka,
            payload.toString(), an, o.kullanici, o.apiUrl, null)
        // The append and the republish happen under the monitor, so the new entry appears as
        // GONDERILIYOR before sending starts.
        synchronized(this) { kuyrukYaz(kuyrukOkuIc() + k); yayinla() }
        // Photos are attached under the client id. No submission id exists yet.
        Foto.al(ctx).bildirimIcinEkle(fotolar, cid, null)
        tetikle()
    }

    /** Kuyruğu arka planda boşaltır. */
    fun tetikle() { kapsam.launch { runCatching { bosalt() } } }

    /**
     * Returns how many entries were accepted. If the unsupported flag is set and less than 600,000
     * ms have passed since `denendiMs`, it returns 0 without contacting the server. For example, a
     * flag set 5 minutes ago gives 0.
     */
    suspend fun bosalt(): Int {
        tazeleYerel()
        if (_destekYok.value && System.currentTimeMillis() - denendiMs
            < DESTEK_YOK_ARALIK_MS) return 0
        var gonderilen = 0
        // `kilit` keeps this pass from overlapping another drain or a `yenile` fetch.
        kilit.withLock {
            withContext(Dispatchers.IO) {
                while (true) {
                    // The queue file is re-read on each iteration, so entries added by `gonder`
                    // during the loop are also sent. A `CancellationException` is rethrown below
                    // so cancellation is not swallowed by the catch-all.
                    val o = synchronized(this@FiloBildirimi) {
                        kuyrukOkuIc().firstOrNull { benimMi(it) && it.hata == null }
                    } ?: break
                    try {
                        val body = JSONObject().put("kind", o.tur)
                            .put("payload", JSONObject(o.payload))
                            .put("client_id", o.clientId).put("client_created_at", o.an)
                        if (o.assetId != null) body.put("asset_id", o.assetId)
                        val cevap = api.istek("POST", "/fleet/submissions", body)
                        // Accepts the answer either wrapped in `submission` or as the bare object.
                        val sub = cevap.optJSONObject("submission") ?: cevap
                        // A reply without an id is treated like a network error. The entry stays
                        // queued and the loop stops.
                        val subId = sub.str("id") ?: throw AgHatasi("yan\u0131tta id yok")
                        Foto.al(ctx).kayitBagla(o.clientId, subId)
                        // Missing `client_id`, payload and plate are filled in from the queued
                        // entry, so the cached record still matches and displays it.
                        if (sub.str("client_id") == null) sub.put("client_id", o.clientId)
                        if (sub.isNull("payload") || !sub.has("payload"))
                            sub.put("payload", JSONObject(o.payload))
                        if (plakaOku(sub) == null && o.plaka != null)
                            sub.put("plate", o.plaka)
                        // Adding the record to `ham` and removing it from the queue happen under
                        // one monitor hold, so `yayinla` never sees the record twice or not at
                        // all.
                        synchronized(this@FiloBildirimi) {
                            isle(sub)
                            kuyrukYaz(kuyrukOkuIc().filter { it.clientId != o.clientId })
                            _destekYok.value = false
                            kaydet(); yayinla()
                        }
                        _agYok.value = false
                        gonderilen++
                    } catch (e: CancellationException) { throw e
                    } catch (e: ApiHatasi) {
                        // 404 or 403 marks the feature unsupported and stops the loop. The entry
                        // stays queued for a later attempt.
                        if (e.kod == 404 || e.kod == 403) {
                            synchronized(this@FiloBildirimi) {
                                _destekYok.value = true; denendiMs = System.currentTimeMillis()
                                kaydet(); yayinla()
                            }
                            break
                        }
                        // Any other 4xx except 401, 408 and 429 is final. The entry is marked with
                        // the error and the loop moves to the next entry. For example, 422 marks
                        // the entry, while 429 stops the loop and the entry stays pending.
                        if (e.kod in 400..499 && e.kod != 401 && e.kod != 408 && e.kod != 429) {
                            synchronized(this@FiloBildirimi) {
                                kuyrukYaz(kuyrukOkuIc().map {
                                    if (it.clientId == o.clientId) it.copy(hata = e.message ?: "reddedildi") else it
                                })
                                yayinla()
                            }
                            continue
                        }
                        // Other API errors, such as 5xx, 401, 408 and 429, end the pass and leave
                        // the entry pending.
                        break
                    } catch (_: AgHatasi) { _agYok.value = true; break
                    } catch (_: Exception) { break }
                }
            }
        }
        // `FotoIsi.zamanla` is called only when own error-free entries remain and the feature is
        // not marked unsupported.
        if (bekleyenVar() && !_destekYok.value) FotoIsi.zamanla(ctx)
        return gonderilen
    }

    /**
     * Replaces the first cached record that matches by `id` or `client_id`, otherwise appends.
     */
    private fun isle(s: JSONObject) {
        val id = s.str("id"); val cid = s.str("client_id")
        val i = ham.indexOfFirst {
            (id != null && it.str("id") == id) ||
                (cid != null && it.str("client_id") == cid)
        }
        if (i >= 0) ham[i] = s else ham.add(s)
    }

    /**
     * Removes only the errored entry with this client id. A pending entry with the same id is
     * kept.
     */
    fun hataliSil(clientId: String) {
        synchronized(this) {
            kuyrukYaz(kuyrukOkuIc().filter { !(it.clientId == clientId && it.hata != null) })
            yayinla()
        }
        Foto.al(ctx).bildirimSil(clientId)
    }

    // ---- yenileme ----
    suspend fun yenile(zorla: Boolean = false): Boolean {
        // Returns false when there is no session. The queue is drained first, so the fetched list
        // already includes entries accepted just now.
        tazeleYerel()
        oturum() ?: return false
        bosalt()
        // `zorla` bypasses the unsupported-throttle window.
        if (_destekYok.value && !zorla &&
            System.currentTimeMillis() - denendiMs < DESTEK_YOK_ARALIK_MS) return false
        kilit.withLock {
            return withContext(Dispatchers.IO) {
                // Runs while holding both `kilit` and the monitor. `yenileIc` blocks this IO
                // thread on its requests.
                synchronized(this@FiloBildirimi) { yenileIc(this@FiloBildirimi) }
            }
        }
    }

    suspend fun pushGeldi(id: String?, durum: String?) {
        // Refresh failures are ignored. The notification below still goes out for a final status.
        runCatching { yenile(zorla = true) }
        if (id == null) return
        // If the record is not in the cache, a minimal record is built from the id alone.
        // `yenileIc` may already have notified this change, in which case `bildirilen` suppresses
        // the second notification.
        if (durum == "APPROVED" || durum == "REJECTED") {
            val s = synchronized(this) { ham.firstOrNull { it.str("id") == id } }
            val kayit = s?.let { cevir(it, false) } ?: FiloKaydi(
                id, id, null, null, JSONObject(),
                null, durumOku(durum), null, System.currentTimeMillis())
            // The status is overridden with the pushed value even if the cached record is older.
            sonucBildir(kayit.copy(durum = durumOku(durum)))
        }
    }

    // ---- bildirim ----
    internal fun sonucBildir(k: FiloKaydi) {
        val anahtar = "${k.id}|${k.durum}"
        // A key that was already present ends the call. The key is recorded and saved before the
        // permission check, so a change that could not be shown is still treated as notified.
        synchronized(this) { if (!bildirilen.add(anahtar)) return; kaydet() }
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        }
        kanalKur(ctx)
        val mm = Gorunum.m
        // The request code is fixed and `FLAG_UPDATE_CURRENT` is set, so every result notification
        // opens `MainActivity` through the same intent carrying `EK_AC`.
        val acilis = PendingIntent.getActivity(ctx, 4402,
            Intent(ctx, MainActivity::class.java).putExtra(EK_AC, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Every status other than ONAYLANDI uses the rejected title.
        val baslik = when (k.durum) {
            FiloDurumu.ONAYLANDI -> mm.bildirimOnaylandi
            else -> mm.bildirimReddedildi
        }
        // The kind name and the review note are joined with " · ". If the result is blank, a
        // generic text is used.
        val metin = listOfNotNull(k.tur?.let { filoTuruAdi(mm, it) }, k.not)
            .joinToString(" · ").ifBlank { mm.bildirimlerim }
        // Looks up the drawable by name. A result of 0 means it was not found, and the system info
        // icon is used.
        val simge = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
            .let { if (it != 0) it else android.R.drawable.ic_dialog_info }
        val n = NotificationCompat.Builder(ctx, KANAL)
            .setSmallIcon(simge).setContentTitle(baslik).setContentText(metin)
            .setStyle(NotificationCompat.BigTextStyle().bigText(metin))
            .setColor(0xFF1E40AF.toInt()).setAutoCancel(true).setContentIntent(acilis).build()
        // The id is 4400 plus the low 12 bits of the hash, so it falls in 4400..8495. A later
        // status for the same record replaces the earlier notification, and a `SecurityException`
        // is ignored.
        try { NotificationManagerCompat.from(ctx)
            .notify(4400 + ((k.id ?: k.anahtar).hashCode() and 0xFFF), n)
        } catch (_: SecurityException) {}
    }

    // ---- demo modu ----
    private fun demoOku(): List<JSONObject> = try {
        // Any read or parse error yields an empty list.
        if (!demoDosyasi.exists()) emptyList() else {
            val a = JSONArray(demoDosyasi.readText())
            (0 until a.length()).map { a.getJSONObject(it) }
        }
    } catch (_: Exception) { emptyList() }
    private fun demoYaz(l: List<JSONObject>) {
        atomikYaz(demoDosyasi, JSONArray().also { a -> l.forEach { a.put(it) } }.toString())
    }
    private fun demoEkle(cid: String, tur: FiloTuru, arac: Arac?, payload: JSONObject,
                         an: String, fotolar: List<File>) {
        // Builds a PENDING record with a "demo-sub-" id of 8 UUID characters. If no vehicle is
        // given, a fixed plate is used.
        val subId = "demo-sub-${UUID.randomUUID().toString().take(8)}"
        val kayit = JSONObject().put("id", subId).put("client_id", cid)
            .put("kind", tur.kod).put("payload", payload)
            .put("plate", arac?.plaka ?: "DEMO 34 TEST")
            .put("status", "PENDING").put("review_note", JSONObject.NULL)
            .put("client_created_at", an).put("created_at", an)
        synchronized(this) { demoYaz(demoOku() + kayit); yayinla() }
        Foto.al(ctx).bildirimIcinEkle(fotolar, cid, subId)
        // After 2000 ms the record is switched to APPROVED with a note and republished. It is then
        // notified through `sonucBildir` as a demo record.
        kapsam.launch {
            delay(2000)
            synchronized(this@FiloBildirimi) {
                demoYaz(demoOku().map { o ->
                    if (o.str("id") == subId) o.put("status", "APPROVED")
                        .put("review_note", Gorunum.m.demoOnayNotu) else o
                })
                yayinla()
            }
            demoOku().firstOrNull { it.str("id") == subId }?.let { o ->
                sonucBildir(cevir(o, true))
            }
        }
    }
    /**
     * Deleting the file and republishing removes every demo record from `kayitlar`.
     */
    fun demoTemizle() {
        synchronized(this) { demoDosyasi.delete(); yayinla() }
    }

    companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms.
         */
        private const val DESTEK_YOK_ARALIK_MS = 10 * 60 * 1000L
        const val KANAL = "filo_bildirim_v1"
        const val EK_AC = "kolaysurucu.bildirimlerim"
        const val EXPENSE_KATEGORILERI = "HGS_OTOYOL,KOPRU,OTOPARK,YIKAMA,LASTIK,DIGER"
        /**
         * Shared scope for background work. Because of `SupervisorJob`, one failed launch does not
         * cancel the others.
         */
        val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile private var tek: FiloBildirimi? = null
        /**
         * Double-checked singleton. It keeps the application context, not the caller's context.
         */
        fun al(c: Context): FiloBildirimi = tek ?: synchronized(this) {
            tek ?: FiloBildirimi(c.applicationContext).also { tek = it }
        }
        /** İş listesi her yüklendiğinde filo kayıtları da arka planda tazelenir; sonuçlar bildirilir. */
        fun isle(c: Context, isler: List<IsOzeti>) {
            // Starts a non-forced refresh. Any failure is dropped.
            kapsam.launch { runCatching { al(c).yenile() } }
        }

        /**
         * Kilit içinde, bloklayarak: GET /fleet/submissions (items[]) ve sürücünün aracı
         * (GET /saha/driver/vehicles, truck). Bekleyen kaydı onaylanan ya da reddedilen için
         * sonuç bildirimi gösterilir.
         */
        private fun yenileIc(f: FiloBildirimi): Boolean = with(f) {
            // Entries are compared with `ham` before it is replaced. Only a record that was
            // already cached and whose status changed to APPROVED or REJECTED is notified. A
            // PENDING→APPROVED change notifies, while a new record that arrives already APPROVED
            // does not.
            try {
                val cevap = runBlocking { api.istek("GET", "/fleet/submissions") }
                val arr = cevap.optJSONArray("items") ?: JSONArray()
                val yeni = (0 until arr.length()).map { arr.getJSONObject(it) }
                val sonuclananlar = yeni.filter { o ->
                    val eski = ham.firstOrNull {
                        (o.str("id") != null && it.str("id") == o.str("id")) ||
                            (o.str("client_id") != null && it.str("client_id") == o.str("client_id"))
                    }
                    eski != null && eski.str("status") != o.str("status") &&
                        (o.str("status") == "APPROVED" || o.str("status") == "REJECTED")
                }
                // The server list replaces the cache completely, so records missing from the
                // response are dropped.
                ham = yeni.toMutableList()
                _destekYok.value = false; _agYok.value = false
                // If the vehicle request fails, the previous vehicle is kept. A successful reply
                // without `truck` sets it to null.
                runCatching { runBlocking { api.istek("GET", "/saha/driver/vehicles") } }
                    .getOrNull()?.let { v -> _arac.value = v.optJSONObject("truck")?.let(::aracOku) }
                kaydet(); yayinla()
                // Notifications are sent only after the new list is saved and published.
                sonuclananlar.forEach { sonucBildir(cevir(it, false)) }
                true
            } catch (e: ApiHatasi) {
                // Other API error codes return false without setting the unsupported flag.
                if (e.kod == 404 || e.kod == 403) {
                    _destekYok.value = true; denendiMs = System.currentTimeMillis()
                    kaydet(); yayinla()
                }
                false
            } catch (_: AgHatasi) { _agYok.value = true; false }
        }

        /**
         * On API 26 and above, the channel is created only if it does not exist yet, so its name
         * and description are set once.
         */
        fun kanalKur(c: Context) {
            if (Build.VERSION.SDK_INT >= 26) {
                val nm = c.getSystemService(NotificationManager::class.java)!!
                if (nm.getNotificationChannel(KANAL) == null) {
                    nm.createNotificationChannel(NotificationChannel(KANAL, Gorunum.m.kanalFilo,
                        NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = Gorunum.m.kanalFiloAlt })
                }
            }
        }
    }
}

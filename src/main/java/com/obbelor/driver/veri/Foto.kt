/*
 * Turns camera or gallery images into downsized, orientation-corrected JPEGs in a private folder,
 * queues them for upload in a JSON file, and uploads them one at a time. Each queue entry carries
 * the user and API URL it belongs to. Every change reads the whole queue file and rewrites it
 * inside synchronized(this). yayinla then republishes the list visible to the current session and
 * reports counts to Konum. A SharedPreferences marker records a camera capture in progress, so its
 * raw file can be recovered if the process dies before the capture returns.
 */
package com.obbelor.driver.veri

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.obbelor.konum.Konum
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fotoğraf kuyruğu: disk işlevleri (küçültme, döndürme, dosya) + çok-hesaplı kuyruk yönetimi.
 * Her öğe sahibinin kullanıcı kimliğiyle etiketlidir; sahibi bilinmeyen eski öğeler "*" ile işaretlenir.
 */
class Foto private constructor(private val ctx: Context) {

    companion object {
        /** Yerel çekimleri küçültürken uzun kenar (px). */
        const val UZUN_KENAR = 1600
        /** JPEG kalitesi (%). */
        const val KALITE = 80

        /** Sunucudan kesin ret — yeniden denemek anlamsız. */
        private val RED_KODLARI = setOf(400, 403, 404, 413, 415)

        /**
         * Seven days in milliseconds (604,800,000); budama deletes sent items older than this.
         */
        private const val GITMIS_TUT_MS = 7 * 24 * 3_600_000L

        @Volatile private var tek: Foto? = null
        /**
         * Double-checked singleton; holding only the application context keeps the instance from
         * tying up a short-lived Context.
         */
        fun al(c: Context): Foto = tek ?: synchronized(this) {
            tek ?: Foto(c.applicationContext).also { tek = it }
        }

        /**
         * SupervisorJob means one failing launch does not cancel the others; init and tetikle both
         * start work here.
         */
        val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Authority passed to FileProvider.getUriForFile in kameraHedefi.
         */
        fun yetki(c: Context) = c.packageName + ".foto"
        /**
         * A null id or one without the "demo" prefix gives false.
         */
        fun demoMu(kayitId: String?) = kayitId?.startsWith("demo") == true
    }

    // ---------------- Disk: yerel foto klasörü ----------------

    val dizin: File = File(ctx.filesDir, "foto").apply { mkdirs() }

    // ---------------- Disk: küçültme ----------------

    private fun hazirla(ac: () -> InputStream): File? {
        try {
            // The first pass decodes only the dimensions, so no pixel memory is used; ac is called
            // afresh for each pass because every pass consumes its stream.
            val sinir = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ac().use { BitmapFactory.decodeStream(it, null, sinir) }
            if (sinir.outWidth <= 0 || sinir.outHeight <= 0) return null

            var ornek = 1
            val uzunKenar = maxOf(sinir.outWidth, sinir.outHeight)
            // Largest power-of-two sample that keeps the long side at least UZUN_KENAR: for 5000
            // px, 5000/2=2500 passes and 5000/4=1250 fails, so ornek=2.
            while (uzunKenar / (ornek * 2) >= UZUN_KENAR) ornek *= 2

            // An unreadable EXIF block falls back to normal orientation, meaning no rotation is
            // applied.
            val yon = try {
                ac().use { ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            } catch (e: Throwable) { ExifInterface.ORIENTATION_NORMAL }

            // A null decode becomes an IOException, which the catch below turns into a null
            // result.
            var bmp = ac().use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = ornek })
            } ?: throw IOException("")

            val matris = Matrix()
            val uzun = maxOf(bmp.width, bmp.height)
            // The matrix finishes the size reduction: for a decoded long side of 2500,
            // oran=1600/2500=0.64.
            if (uzun > UZUN_KENAR) {
                val oran = UZUN_KENAR.toFloat() / uzun
                matris.postScale(oran, oran)
            }
            // Rotations are appended after the scale; transpose and transverse rotate first and
            // then mirror horizontally.
            when (yon) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matris.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matris.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matris.postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matris.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matris.postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { matris.postRotate(90f); matris.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { matris.postRotate(270f); matris.postScale(-1f, 1f) }
            }
            // createBitmap can return the same instance; recycling it in that case would destroy
            // the bitmap about to be saved.
            if (!matris.isIdentity) {
                val cikti = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matris, true)
                if (cikti != bmp) bmp.recycle()
                bmp = cikti
            }

            // The name is the current time plus the first 8 characters of a UUID, so two photos
            // saved in the same millisecond still differ.
            val ad = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg"
            val son = File(dizin, ad)
            // The JPEG is written under .tmp and then renamed, so a half-written file never
            // appears under a .jpg name. kameraArtiklariniSil clears any leftover .tmp files.
            val gecici = File(dizin, ad + ".tmp")
            gecici.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, KALITE, it) }
            bmp.recycle()
            if (!gecici.renameTo(son)) {
                gecici.delete()
                return null
            }
            return son
        } catch (e: OutOfMemoryError) {
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Deletes only files directly inside dizin; any other path is ignored.
     */
    fun dosyayiAt(f: File) {
        if (f.parentFile == dizin) runCatching { f.delete() }
    }

    /** Kamera çekimi sürüyor işareti. */
    private val tercih =
        ctx.getSharedPreferences("kolaysurucu_foto", Context.MODE_PRIVATE)

    /**
     * kilit keeps bosalt runs from overlapping; the read-modify-write of the queue file is guarded
     * separately by synchronized(this).
     */
    private val kilit = Mutex()
    /**
     * Holds only the items that yayinla lets through: the current session's items plus demo items.
     */
    private val _ogeler = MutableStateFlow<List<FotoOgesi>>(emptyList())
    val ogeler: StateFlow<List<FotoOgesi>> = _ogeler

    // ---------------- Kamera çekimi (sürerken işle yedeği) ----------------

    private val kameraDizini: File = File(ctx.filesDir, "kamera").apply { mkdirs() }

    /**
     * Kamera çekimi başlarken hedef dosyayı + bağlamı kaydeder — süreç
     * kamera açıkken öldürülürse bağlam onda duruyor olur.
     */
    fun kameraHedefi(kayitId: String? = null, adimId: String? = null): Pair<File, Uri> {
        // A random name in the camera folder; the marker stores this path, the step context and
        // the start time.
        val f = File(kameraDizini, "${UUID.randomUUID()}.jpg")
        tercih.edit().putString("cekim", JSONObject()
            .put("yol", f.absolutePath).put("kayitId", kayitId ?: JSONObject.NULL)
            .put("adimId", adimId ?: JSONObject.NULL).put("an", System.currentTimeMillis())
            .toString()).apply()
        // The content URI is handed to the camera app; the File is kept so the result can be read
        // afterwards.
        return f to FileProvider.getUriForFile(ctx, yetki(ctx), f)
    }

    /** Çekim normal bittiğinde (başarı da iptal de) işareti sök. */
    fun cekimBitti() {
        tercih.edit().remove("cekim").apply()
    }

    /**
     * Süreç-ölümünden sonra yarım kalan çekimin ham dosyası. haric = o an işlenen dosya (yarım alınan
     * çekim işlenirken uygulama öldüyse her tık ölüme düşerdi — döngü). Gençse döner; yaşlıysa işaret sökülür.
     */
    fun yarimKalanCekim(kayitId: String, adimId: String, haric: String?): File? {
        // A missing or unparseable marker counts as no pending capture.
        val ham = tercih.getString("cekim", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val f = File(ham.optString("yol"))
        // Never returns the file that the caller is processing right now.
        if (f.absolutePath == haric) return null
        // A capture is fresh if the marker is under 6 hours old.
        val taze = System.currentTimeMillis() - ham.optLong("an") < 6 * 3_600_000L
        // A fresh, existing but empty file leaves the marker in place; a stale or missing file
        // clears it.
        if (!taze || !f.exists() || f.length() == 0L) {
            if (!taze || !f.exists()) cekimBitti()
            return null
        }
        // A capture that belongs to another record or step keeps its marker for that step.
        if (ham.str("kayitId") != kayitId || ham.str("adimId") != adimId) return null
        cekimBitti() // işaret yalnızca bir kez kullanılır
        return f
    }

    fun kameradanHazirla(ham: File): File? {
        try {
            // The raw file is deleted in finally whether processing succeeds, fails or throws.
            if (!ham.exists() || ham.length() == 0L) return null
            return hazirla { ham.inputStream() }
        } finally {
            runCatching { ham.delete() }
        }
    }

    fun galeridenHazirla(uri: Uri): File? = hazirla {
        // A null stream from the resolver becomes an IOException, so hazirla returns null.
        ctx.contentResolver.openInputStream(uri) ?: throw IOException("")
    }

    /**
     * Null if either the user or the API URL is missing; the URL is returned without trailing
     * slashes.
     */
    private fun oturum(): Pair<String, String>? {
        val o = Konum.oturumOku(ctx)
        val uid = o.kullanici ?: return null
        val api = o.apiUrl ?: return null
        return uid to api.trimEnd('/')
    }

    private fun yeniOge(f: File, kayitId: String?, adimId: String?, cid: String?): FotoOgesi? {
        // With no session, only demo records get a "demo" owner; otherwise null is returned and
        // the photo is not queued.
        val (uid, api) = oturum() ?: if (demoMu(kayitId)) "demo" to "demo" else return null
        return FotoOgesi(UUID.randomUUID().toString(), f.absolutePath, f.name, "image/jpeg",
            kayitId, adimId, cid, uid, api, System.currentTimeMillis())
    }

    // ---------------- Kuyruğa ekleme ----------------

    fun adimIcinEkle(f: File, kayitId: String, adimId: String) {
        val og = yeniOge(f, kayitId, adimId, null) ?: return
        // The item is appended and the file rewritten under the lock; then the list is republished
        // and a drain is started.
        synchronized(this) { yaz(okuIc() + og) }
        yayinla(); tetikle(ctx)
    }

    /**
     * Photos for a notification may have no kayitId yet. bosalt skips such items, so a drain is
     * started only when the id is known.
     */
    fun bildirimIcinEkle(dosyalar: List<File>, cid: String, kayitId: String?) {
        val ogeler = dosyalar.mapNotNull { yeniOge(it, kayitId, null, cid) }
        if (ogeler.isEmpty()) return
        synchronized(this) { yaz(okuIc() + ogeler) }
        yayinla()
        if (kayitId != null) tetikle(ctx)
    }

    /** Bildirim, kaydı sunucuya güncelledikten sonra kayitId'sini öğelere işle. */
    fun kayitBagla(cid: String, kayitId: String) {
        // Only items of this cid that have no record yet are bound; republishing and draining
        // happen only if something changed.
        var baglandi = false
        synchronized(this) {
            yaz(okuIc().map {
                if (it.bildirimCid == cid && it.kayitId == null) { baglandi = true; it.copy(kayitId = kayitId) } else it
            })
        }
        if (baglandi) { yayinla(); tetikle(ctx) }
    }

    fun bildirimSil(cid: String) {
        synchronized(this) {
            // Items already sent are kept so that pruning removes them later.
            val (sil, tut) = okuIc().partition { it.bildirimCid == cid && it.gitti == null }
            sil.forEach { runCatching { File(it.yol).delete() } }
            yaz(tut)
        }
        yayinla()
    }

    fun sil(id: String) {
        synchronized(this) {
            val liste = okuIc()
            // Unknown ids and already-sent items are ignored; files of legacy (eski) items are
            // left on disk.
            val s = liste.firstOrNull { it.id == id && it.gitti == null } ?: return
            if (!s.eski) runCatching { File(s.yol).delete() }
            yaz(liste.filterNot { it.id == id })
        }
        yayinla()
    }

    fun reddedilenleriTemizle() {
        synchronized(this) {
            // Only failed items of the current session are removed.
            val (sil, tut) = okuIc().partition { it.hata != null && benimMi(it) }
            sil.forEach { if (!it.eski) runCatching { File(it.yol).delete() } }
            yaz(tut)
        }
        yayinla()
    }

    fun demoTemizle() {
        synchronized(this) {
            // Demo items are matched either by record id prefix or by the "demo" owner.
            val (sil, tut) = okuIc().partition { demoMu(it.kayitId) || it.kullanici == "demo" }
            sil.forEach { runCatching { File(it.yol).delete() } }
            yaz(tut)
        }
        yayinla()
    }

    /** Sıraya giren, canlı kayda bağlı, gerçek (demo olmayan) öğelerin sayısı. */
    fun bekleyenSayisi(): Int = synchronized(this) {
        okuIc().count { it.bekliyor && it.kayitId != null && benimMi(it) && !demoMu(it.kayitId) }
    }

    /**
     * "*" on an item matches any session; API URLs are compared with trailing slashes ignored.
     */
    private fun benimMi(o: FotoOgesi): Boolean {
        val cur = Konum.oturumOku(ctx)
        if (o.kullanici != "*" && cur.kullanici != o.kullanici) return false
        if (o.apiUrl != "*" && cur.apiUrl?.trimEnd('/') != o.apiUrl.trimEnd('/')) return false
        return true
    }

    // ---------------- Kuyruğu boşaltma ----------------

    /** Bekleyenleri gönderir. Dönüş: bu çalıştırmada sunucuya giden öğe sayısı. */
    suspend fun bosalt(): Int = kilit.withLock {
        withContext(Dispatchers.IO) {
            var giden = 0; var kesildi = false
            // The loop picks one item per pass from a fresh read, until nothing is pending or a
            // transient error sets kesildi.
            while (!kesildi) {
                // her yükleme öncesi taze liste
                val s = synchronized(this@Foto) { okuIc() }
                    .firstOrNull { it.bekliyor && it.kayitId != null && (benimMi(it) || demoMu(it.kayitId)) } ?: break

                // Demo uploads are simulated with a 1 s delay and marked as sent.
                if (demoMu(s.kayitId)) {
                    delay(1000)
                    guncelle(s.id) { it.copy(gitti = System.currentTimeMillis()) }
                    giden++; continue
                }
                // A vanished file marks the item with an error and the loop moves on.
                if (!File(s.yol).exists()) {
                    guncelle(s.id) { it.copy(hata = "dosya yok") }; continue
                }

                // For example, record "R 1" and task "T2" give record_id=R+1&task_id=T2.
                val sorgu = buildString {
                    append("record_id=").append(URLEncoder.encode(s.kayitId, "UTF-8"))
                    s.adimId?.let { append("&task_id=").append(URLEncoder.encode(it, "UTF-8")) }
                }
                // CancellationException is rethrown so that coroutine cancellation is not mistaken
                // for a transient error.
                try {
                    Depo.al(ctx).api.dosyaYukle("/files?$sorgu", File(s.yol), s.ad, s.mime)
                    // Legacy items leave the queue completely after upload instead of staying as
                    // sent items.
                    if (s.eski) {
                        runCatching { File(s.yol).delete() }
                        synchronized(this@Foto) { yaz(okuIc().filterNot { it.id == s.id }) }
                    } else guncelle(s.id) { it.copy(gitti = System.currentTimeMillis()) }
                    giden++
                } catch (e: ApiHatasi) {
                    // Codes 400, 403, 404, 413 and 415 mark the item as permanently rejected; any
                    // other API error stops this run.
                    if (e.kod in RED_KODLARI)
                        guncelle(s.id) { it.copy(hata = e.message ?: "reddedildi (${e.kod})") }
                    else kesildi = true // geçici: dokunma, FotoIsi yeniden dener
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { kesildi = true }
            }
            budama()
            yayinla()
            // If anything is still pending, FotoIsi is scheduled to run the drain again.
            if (bekleyenSayisi() > 0) FotoIsi.zamanla(ctx)
            giden
        }
    }

    private fun budama() {
        synchronized(this) {
            val simdi = System.currentTimeMillis()
            val (sil, tut) = okuIc().partition {
                // Only sent items qualify: one sent 8 days ago is deleted, one sent 6 days ago is
                // kept.
                it.gitti != null && simdi - it.gitti > GITMIS_TUT_MS
            }
            if (sil.isNotEmpty()) {
                sil.forEach { runCatching { File(it.yol).delete() } }
                yaz(tut)
            }
        }
    }

    private fun guncelle(id: String, f: (FotoOgesi) -> FotoOgesi) {
        synchronized(this) { yaz(okuIc().map { if (it.id == id) f(it) else it }) }
        yayinla()  // her mutasyon bekleyeni yeniden sayabilsin
    }

    // ---------------- Dosya kalıcılığı (atomik) ----------------

    private val kuyrukDosyasi = File(ctx.filesDir, "foto_kuyrugu.json")

    /**
     * Runs in the background on first creation: import the old queue, clear leftover files, then
     * publish. The runCatching calls keep one failing step from skipping the others.
     */
    init {
        kapsam.launch {
            runCatching { eskiKuyruguAl() }
            runCatching { kameraArtiklariniSil() }
            yayinla()
        }
    }

    /**
     * A missing or unparseable file gives an empty list; bad entries are dropped one by one, so
     * they do not lose the rest.
     */
    private fun okuIc(): List<FotoOgesi> = try {
        if (!kuyrukDosyasi.exists()) emptyList()
        else {
            val a = JSONArray(kuyrukDosyasi.readText())
            (0 until a.length()).mapNotNull { runCatching { FotoOgesi.json(a.getJSONObject(it)) }.getOrNull() }
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Callers hold synchronized(this). If rename fails, the target is deleted and the rename
     * retried.
     */
    private fun yaz(l: List<FotoOgesi>) {
        val gecici = File(kuyrukDosyasi.parentFile, kuyrukDosyasi.name + ".tmp")
        gecici.writeText(JSONArray().apply { l.forEach { put(it.json()) } }.toString(), Charsets.UTF_8)
        if (!gecici.renameTo(kuyrukDosyasi)) {
            kuyrukDosyasi.delete()
            gecici.renameTo(kuyrukDosyasi)
        }
    }

    /**
     * The file is read under the lock but filtered outside it; a failure while reporting to Konum
     * does not affect the published list.
     */
    fun yayinla() {
        val hepsi = synchronized(this) { okuIc() }
        _ogeler.value = hepsi.filter { benimMi(it) || demoMu(it.kayitId) || it.kullanici == "demo" }
        // push kuyruğu sayısı ve bekleyen foto sayısı Konum'a bildirilir
        runCatching {
            val pushKuyruk = Depo.al(ctx).kuyrukOku().size
            // Counts pending non-demo items of all users, not just the current session.
            val fotoBekleyen = hepsi.count { it.bekliyor && !demoMu(it.kayitId) && it.kullanici != "demo" }
            Konum.kuyrukBildir(ctx, pushKuyruk, fotoBekleyen)
        }
    }

    /** Eski JSON kuyruğunu al (dosyadan veriyi içe al, dosyayı sil). */
    private fun eskiKuyruguAl() {
        val eskiDosya = File(ctx.filesDir, "eski_foto_kuyrugu.json")
        if (!eskiDosya.exists()) return
        val eski = try { JSONArray(eskiDosya.readText()) } catch (_: Throwable) { null }
        if (eski == null) { eskiDosya.delete(); return }  // bozuk/okunamaz dosyayı yine sil
        eskileriEkle(eski)
        eskiDosya.delete()
    }

    /** Eski kuyruk belgesindeki öğeleri sahipli FotoOgesi olarak içeri al (idempotent). */
    fun eskileriEkle(a: JSONArray) {
        // Entries are skipped if they have no path, the file is gone, the path is already queued,
        // or there is no recordId. A missing uid or api becomes "*".
        synchronized(this) {
            val hepsi = okuIc().toMutableList()
            val ekle = ArrayList<FotoOgesi>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val yol = o.optString("yerel").ifBlank { null } ?: continue
                if (!File(yol).exists()) continue
                if (hepsi.any { it.yol == yol } || ekle.any { it.yol == yol }) continue  // çift kayıt yok
                val recId = o.str("recordId") ?: continue
                ekle.add(FotoOgesi(
                    UUID.randomUUID().toString(), yol, o.optString("name", File(yol).name),
                    o.optString("mime", "image/jpeg"), recId, o.str("taskId"), null,
                    o.str("uid") ?: "*", o.str("api") ?: "*",
                    System.currentTimeMillis(), null, o.str("hata"), eski = true,
                ))
            }
            if (ekle.isNotEmpty()) yaz(ekle + hepsi)  // eskiler kuyruğun başına; göndermede önce
        }
    }

    /** Kamera ham fotolarını 1 günden eski diye sil; foto klasöründeki artık dosyaları da sil. */
    private fun kameraArtiklariniSil() {
        // Raw camera files untouched for more than 24 hours are deleted.
        val sinir = System.currentTimeMillis() - 24 * 3_600_000L
        kameraDizini.listFiles()?.forEach { if (it.lastModified() < sinir) it.delete() }
        // Leftover .tmp files come from an interrupted hazirla or a failed rename.
        dizin.listFiles()?.forEach { if (it.name.endsWith(".tmp")) it.delete() }
    }

    /** Arka planda kuyruğu boşaltmayı dener. */
    fun tetikle(c: Context) {
        // Failures are swallowed; overlapping triggers queue on kilit rather than running in
        // parallel.
        kapsam.launch { runCatching { bosalt() } }
    }
}

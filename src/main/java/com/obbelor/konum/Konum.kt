/*
 * Acts as the single entry point for location tracking. Each user action (start, stop, settings
 * update, send, session clear) saves or clears settings and then returns the status map from
 * Durum.harita. If a KonumServisi instance is live in KonumServisi.ornek, the action is passed
 * straight to it. Otherwise, pending records are handed to the scheduler and a background upload
 * thread. Registered listeners receive named events through olayGonder. Stored locations can also
 * be exported to a CSV file that is offered through the share chooser.
 */
package com.obbelor.konum

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object Konum {

    /**
     * Every field is nullable and is passed unchanged to Ayar.kaydet, which decides what a null
     * means.
     */
    data class Ayarlar(
        val apiUrl: String? = null,
        val token: String? = null,
        val kullanici: String? = null,
        val kayitMs: Long? = null,
        val minMetre: Float? = null,
        val nabizMs: Long? = null,
        val baslik: String? = null,
        val metin: String? = null,
        val uygulamaSurumu: String? = null
    )

    data class OturumBilgisi(val apiUrl: String?, val token: String?, val kullanici: String?)

    // ---- Canli olay dinleyicileri -----------------------------------------

    private val dinleyiciler = CopyOnWriteArrayList<(ad: String, veri: Map<String, Any?>) -> Unit>()

    /**
     * Marked volatile so that a write made on one thread is visible to readers on other threads.
     */
    @Volatile var arayuzCanli: Boolean = false

    /** Bir dinleyici kaydeder; donen blok cagirilinca kaydi siler. */
    fun dinle(d: (String, Map<String, Any?>) -> Unit): () -> Unit {
        dinleyiciler.add(d)
        // The returned closure removes the same lambda instance, so calling it twice does nothing
        // the second time.
        return { dinleyiciler.remove(d) }
    }

    fun olayGonder(ad: String, veri: Map<String, Any?>) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // delivery do not affect this loop or throw ConcurrentModificationException.
        for (d in dinleyiciler) {
            try { d(ad, veri) } catch (_: Throwable) { /* bir dinleyici hata verse digerleri almali */ }
        }
    }

    // ---- Kullanici islemleri ----------------------------------------------

    fun baslat(c: Context, a: Ayarlar): Map<String, Any?> {
        // Settings are saved and the active flag is set before the service starts, so the service
        // sees the new values when it comes up.
        kaydet(c, a)
        Ayar.aktifYaz(c, true)
        Ayar.metinYaz(c, "sonHata", "")
        Zamanlayici.periyodik(c, true)
        try {
            ContextCompat.startForegroundService(c, Intent(c, KonumServisi::class.java))
        } catch (e: Exception) {
            Ayar.hataYaz(c, "servis başlatılamadı: ${e.message}")
            Depo.al(c).olayYaz("hata", "baslat: ${e.javaClass.simpleName} ${e.message}")
            // The failure is recorded as both an error setting and an event, then rethrown so the
            // caller also sees it.
            throw e
        }
        // This blocks the calling thread for up to 1.5 seconds.
        onPlandaBekle()
        return Durum.harita(c)
    }

    /**
     * Servis ornegi on plana gecene (ya da kapanmaya baslayana) kadar en fazla
     * `azamiMs` boyunca kisa araliklarla bekler.
     */
    private fun onPlandaBekle(azamiMs: Long = 1500L) {
        // elapsedRealtime is monotonic, so a wall-clock change cannot stretch or cut the wait.
        val baslangicEr = SystemClock.elapsedRealtime()
        while (SystemClock.elapsedRealtime() - baslangicEr < azamiMs) {
            val ornek = KonumServisi.ornek
            // If no instance ever qualifies, the loop exits after azamiMs, which is about 30 polls
            // of 50 ms at the default.
            if (ornek != null && (ornek.onPlanda || ornek.kapaniyor)) return
            // An interrupt ends the wait early instead of being swallowed.
            try { Thread.sleep(50) } catch (_: InterruptedException) { return }
        }
    }

    fun durdur(c: Context): Map<String, Any?> {
        Ayar.aktifYaz(c, false)
        Uyari.iptal(c, "takip")
        val servis = KonumServisi.ornek
        if (servis != null) {
            servis.durdurIc()
        } else {
            // With no running service, only records already waiting are pushed; nothing happens
            // when none are pending.
            arkaPlandaGonder(c, "durdur")
        }
        return Durum.harita(c)
    }

    fun ayarGuncelle(c: Context, a: Ayarlar): Map<String, Any?> {
        kaydet(c, a)
        val ornek = KonumServisi.ornek
        if (ornek != null) {
            ornek.ayarDegisti()
        } else {
            arkaPlandaGonder(c, "ayar")
        }
        return Durum.harita(c)
    }

    fun gonder(c: Context): Map<String, Any?> {
        val ornek = KonumServisi.ornek
        if (ornek != null) {
            ornek.gonder("js")
        } else {
            // Takip aciksa servisi baslat; baslatilamazsa ya da takip kapaliysa
            // bekleyenleri arka planda gonder.
            if (Ayar.aktif(c)) {
                try {
                    // Starting the service lets it do the send itself; the catch falls back to a
                    // background upload.
                    ContextCompat.startForegroundService(c, Intent(c, KonumServisi::class.java))
                } catch (e: Exception) {
                    arkaPlandaGonder(c, "js")
                }
            } else {
                arkaPlandaGonder(c, "js")
            }
        }
        return Durum.harita(c)
    }

    fun oturumSil(c: Context): Map<String, Any?> {
        // Unlike durdur, this leaves the active flag unchanged and only stops a service that is
        // already running.
        Ayar.oturumSil(c)
        Uyari.iptal(c, "oturum")
        Uyari.iptal(c, "takip")
        val ornek = KonumServisi.ornek
        if (ornek != null) ornek.durdurIc()
        return Durum.harita(c)
    }

    fun durum(c: Context): Map<String, Any?> = Durum.harita(c)

    fun olaylar(c: Context, n: Int): List<Map<String, Any?>> =
        Depo.al(c).olaylar(n.coerceIn(1, Depo.AZAMI_OLAY))

    fun oturumOku(c: Context): OturumBilgisi {
        val url = Ayar.apiUrl(c)
        val tkn = Ayar.token(c)
        val oturum = Oturum.kimlik(c)
        // The user comes from the session identity when one exists; the URL and token always come
        // from Ayar.
        val k = oturum?.kullanici ?: Ayar.kullanici(c)
        return OturumBilgisi(url, tkn, k)
    }

    fun kuyrukBildir(c: Context, islem: Int, foto: Int) {
        // Negative counts clamp to zero. A total of zero cancels the queue notice; anything else
        // schedules the periodic job.
        val i = islem.coerceAtLeast(0)
        val f = foto.coerceAtLeast(0)
        Ayar.kuyrukYaz(c, i, f)
        if (i + f <= 0) {
            Uyari.iptal(c, "kuyruk")
        } else {
            Zamanlayici.periyodik(c)
        }
    }

    fun tokenYenile(c: Context, gorulenToken: String?): Oturum.Sonuc =
        Oturum.yenile(c, gorulenToken)

    // ---- Icerden akislar ---------------------------------------------------

    fun acilisIsleri(c: Context) {
        // Every exception is swallowed, so startup work can never crash the caller.
        try {
            Ayar.kurulumId(c) // hic yoksa uret (bir kez)
            val oturum = Oturum.kimlik(c)
            if (oturum != null) Oturum.sahiplenGerekirse(c, oturum)

            val bekleyen = Depo.al(c).bekleyenSayisi(oturum?.kullanici, oturum?.apiUrl)
            val kuyruk = Ayar.kuyrukIslem(c) + Ayar.kuyrukFoto(c)
            // Canli takip ya da teslim bekleyen bir sey varsa periyodik isi zamanla.
            if (Ayar.aktif(c) || bekleyen > 0 || kuyruk > 0) {
                Zamanlayici.periyodik(c)
            }
        } catch (_: Exception) {
        }
    }

    private fun arkaPlandaGonder(c: Context, neden: String) {
        val oturum = Oturum.kimlik(c)
        // A failure to count is treated as zero pending, which schedules nothing.
        val bekleyen = try { Depo.al(c).bekleyenSayisi(oturum?.kullanici, oturum?.apiUrl) } catch (_: Exception) { 0L }
        if (bekleyen <= 0) return
        Zamanlayici.agGelince(c)
        // The upload runs on its own thread so the caller returns immediately.
        Thread({ Yukleyici.gonder(c, neden) }, "ks3-konum-yukle").start()
    }

    // ---- Ayar yardimcilari -------------------------------------------------

    private fun kaydet(c: Context, a: Ayarlar) {
        val oturumDegisti = Ayar.kaydet(
            c,
            apiUrl = a.apiUrl, token = a.token, kullanici = a.kullanici,
            kayitMs = a.kayitMs, minMetre = a.minMetre, nabizMs = a.nabizMs,
            baslik = a.baslik, metin = a.metin, uygulamaSurumu = a.uygulamaSurumu
        )
        // Ayar.kaydet reports whether the session fields changed; only then is the session notice
        // cancelled.
        if (oturumDegisti) Uyari.iptal(c, "oturum")
        val oturum = Oturum.kimlik(c)
        if (oturum != null) Oturum.sahiplenGerekirse(c, oturum)
    }

    // ---- Disa aktarim: Android CSV -----------------------------------------

    /** Saklanan konumlari CSV dosyasina yazar ve paylasim araclarini acar. */
    fun disaAktar(c: Context, istenen: String, etkinlik: Activity?): Pair<String, Int> {
        // Any unrecognised value falls back to exporting everything.
        val filtre = when (istenen) {
            "bekleyen", "yabanci" -> istenen
            else -> "hepsi"
        }
        val dizin = File(c.cacheDir, "ks3_disa").apply { mkdirs() }
        // Onceki aktarimlarin gecici CSV dosyalarindan 24 saatten eski olanlari sil.
        try {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, so only files older than one day are removed.
            val sinir = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            dizin.listFiles()?.forEach { dosya ->
                if (dosya.isFile && dosya.lastModified() < sinir) dosya.delete()
            }
        } catch (_: Exception) { /* temizlik basarisiz olursa aktarim yine de devam eder */ }
        // Locale.US keeps the timestamp digits ASCII in every device locale.
        val damga = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val dosya = File(dizin, "konum-$filtre-$damga.csv")
        val kimlik = Oturum.kimlik(c)

        // use closes the writer even if iteration throws. The value from gez becomes the row
        // count.
        val sayi = FileOutputStream(dosya).bufferedWriter().use { yazar ->
            yazar.write("id,t_iso,lat,lng,acc,spd,hdg,kaynak,gonderildi,kullanici,api\n")
            Depo.al(c).gez(filtre, kimlik?.kullanici, kimlik?.apiUrl) { k ->
                val alanlar = listOf(
                    k.id.toString(), Gonderici.iso(k.t), k.lat.toString(), k.lng.toString(),
                    k.acc?.toString() ?: "", k.spd?.toString() ?: "", k.hdg?.toString() ?: "",
                    csvAlani(k.kaynak), k.gonderildi.toString(), csvAlani(k.kullanici), csvAlani(k.api)
                )
                yazar.write(alanlar.joinToString(","))
                yazar.write("\n")
            }
        }

        Depo.al(c).olayYaz("disa", "dışa aktarım ($filtre): $sayi satır")

        if (sayi > 0) {
            // The authority must match a FileProvider declared as the package name plus
            // ".ks3konum.dosya", otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(c, "${c.packageName}.ks3konum.dosya", dosya)
            val gonder = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, dosya.name)
                // Setting clipData makes the read-permission grant apply to the URI for the
                // receiving app.
                clipData = ClipData.newRawUri(dosya.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(gonder, "Konum kayıtlarını dışa aktar")
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (etkinlik != null) {
                etkinlik.startActivity(chooser)
            } else {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context.
                c.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // The path is returned even when zero rows were written; the file then holds only the
        // header.
        return dosya.absolutePath to sayi
    }

    private fun csvAlani(v: String?): String {
        if (v == null) return ""
        val gerek = v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // A value containing a comma, quote or line break is wrapped in quotes with inner quotes
        // doubled, so a,"b becomes "a,""b". A null value becomes an empty field.
        return if (gerek) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }
}

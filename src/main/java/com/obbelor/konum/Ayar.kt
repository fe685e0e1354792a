/*
 * Wraps one private SharedPreferences file as the app's settings and state store. It holds
 * credentials, tracking intervals, notification text, per-address flags, counters, queue sizes and
 * the last saved location. kaydet, tokenYaz and oturumSil are @Synchronized and stage all their
 * changes in one edit that is committed synchronously, while counters and timestamps use apply.
 * kaydet refuses an older token for the same subject, and it clears the session wait keys whenever
 * the address, token or user changes. The install id lives in a no-backup file and is cached in
 * memory; a new id is made when only the preferences copy survives.
 */
package com.obbelor.konum

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.File
import java.util.UUID

object Ayar {
    private const val AD = "ks3_konum"
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the lifetime of the per-address "no
     * endpoint" markers.
     */
    private const val GUN_MS = 86_400_000L

    const val K_API_URL = "apiUrl"
    const val K_TOKEN = "token"
    const val K_KAYIT_MS = "kayitMs"
    const val K_MIN_METRE = "minMetre"
    const val K_NABIZ_MS = "nabizMs"
    const val K_BASLIK = "baslik"
    const val K_METIN = "metin"
    const val K_KULLANICI = "kullanici"
    const val K_AKTIF = "aktif"

    const val K_KALICI_BEKLE_AN = "kaliciBekleAn"
    const val K_YENILEME_BASARI_AN = "yenilemeBasariAn"

    const val K_GOC_V3 = "gocV3"

    const val K_OTURUM_BEKLE_AN = "oturumBekleAn"
    const val K_OTURUM_DUSTU = "oturumDustu"

    const val K_YENILEME_DENEME_AN = "yenilemeDenemeAn"

    const val K_SON_DIAG_AN = "sonDiagAn"

    const val K_SON_GONDERIM_AN = "sonGonderimAn"

    const val K_BASLAMA_AN = "baslamaAn"
    const val K_KUYRUK_FOTO = "kuyrukFoto"
    const val K_KUYRUK_ISLEM = "kuyrukIslem"
    const val K_SON_FIX_AN = "sonFixAn"
    const val K_SON_HAREKET_AN = "sonHareketAn"
    const val K_SON_HATA = "sonHata"
    const val K_SON_HATA_AN = "sonHataAn"
    const val K_SON_KAYIT_AN = "sonKayitAn"
    const val K_SON_KAYIT_LAT = "sonKayitLat"
    const val K_SON_KAYIT_LNG = "sonKayitLng"
    const val K_SON_KAYIT_T = "sonKayitT"
    const val K_SON_NABIZ_AN = "sonNabizAn"
    const val K_SON_SUNUCU_AN = "sonSunucuAn"
    const val K_SON_TEMIZLIK_AN = "sonTemizlikAn"
    const val K_TASAN = "tasan"
    const val K_TOPLAM_GONDERILEN = "toplamGonderilen"
    const val K_TOPLAM_KAYIT = "toplamKayit"
    const val K_UYGULAMA_SURUMU = "uygulamaSurumu"

    /** Adres başına anahtar önekleri. */
    private const val ON_YENILEME_YOK = "yenilemeYok:"
    private const val ON_DURUM_YOK = "durumYok:"
    private const val ON_UYARI = "uyariAn:"

    const val K_KURULUM_ID = "kurulumId"

    /**
     * Defaults returned while the keys were never written: 15 s between records, 25 m minimum
     * distance and 120 s between heartbeats.
     */
    const val VARSAYILAN_KAYIT_MS = 15_000L
    const val VARSAYILAN_MIN_METRE = 25f
    const val VARSAYILAN_NABIZ_MS = 120_000L

    /**
     * Uses the application context so calls from any component reach the same preferences file.
     */
    fun p(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(AD, Context.MODE_PRIVATE)

    /** Kullanıcının takip isteği flag'i. */
    fun aktif(ctx: Context): Boolean = p(ctx).getBoolean(K_AKTIF, false)
    fun aktifYaz(ctx: Context, v: Boolean) {
        // commit blocks until the flag is written to disk, unlike the apply used by the counter
        // and timestamp helpers.
        p(ctx).edit().putBoolean(K_AKTIF, v).commit()
    }

    /**
     * Blank stored values are reported as null, so callers only need one null check.
     */
    fun apiUrl(ctx: Context): String? = p(ctx).getString(K_API_URL, null)?.takeIf { it.isNotBlank() }
    fun token(ctx: Context): String? = p(ctx).getString(K_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun kayitMs(ctx: Context): Long = p(ctx).getLong(K_KAYIT_MS, VARSAYILAN_KAYIT_MS)
    fun minMetre(ctx: Context): Float = p(ctx).getFloat(K_MIN_METRE, VARSAYILAN_MIN_METRE)

    fun nabizMs(ctx: Context): Long = p(ctx).getLong(K_NABIZ_MS, VARSAYILAN_NABIZ_MS)

    // Servisin bildirim metni.
    fun baslik(ctx: Context): String =
        p(ctx).getString(K_BASLIK, null) ?: "ÖrnekFirma — konum takibi açık"

    fun metin(ctx: Context): String =
        p(ctx).getString(K_METIN, null)
            ?: "Konumunuz iş süresince operasyon ekibiyle paylaşılıyor."

    fun kullanici(ctx: Context): String? = p(ctx).getString(K_KULLANICI, null)?.takeIf { it.isNotBlank() }

    fun oturumDustu(ctx: Context): Boolean = p(ctx).getBoolean(K_OTURUM_DUSTU, false)
    fun oturumDustuYaz(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean(K_OTURUM_DUSTU, v).commit()
    }

    /**
     * Removes token and user, turns tracking off and drops every session wait marker in one
     * commit; the address and interval settings are kept.
     */
    @Synchronized
    fun oturumSil(ctx: Context) {
        p(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_KULLANICI)
            .putBoolean(K_AKTIF, false)
            .putBoolean(K_OTURUM_DUSTU, false)
            .remove(K_OTURUM_BEKLE_AN)
            .remove(K_KALICI_BEKLE_AN)
            .remove(K_YENILEME_DENEME_AN)
            .commit()
    }

    /**
     * Kimlik bilgilerini ve ayarları tek commit ile yazar.
     * Adres, token ya da kullanıcı değiştiyse true döner.
     */
    @Synchronized
    fun kaydet(
        ctx: Context,
        apiUrl: String?,
        token: String?,
        kullanici: String?,
        kayitMs: Long?,
        minMetre: Float?,
        nabizMs: Long?,
        baslik: String?,
        metin: String?,
        uygulamaSurumu: String? = null,
    ): Boolean {
        // All writes collect in this single editor and are committed together at the end, so
        // readers never see half of a login applied.
        val e = p(ctx).edit()

        // Old values are read before anything is staged because the change flags below compare
        // against them.
        val eskiApi = apiUrl(ctx)
        val eskiToken = token(ctx)
        val eskiKullanici = kullanici(ctx)

        // The address is trimmed and stripped of trailing slashes, e.g. " host/api// " becomes
        // "host/api", so the same server written differently does not count as a change.
        val temizApi = apiUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
        val gelenToken = token?.takeIf { it.isNotBlank() }
        val temizKullanici = kullanici?.takeIf { it.isNotBlank() }

        // Aynı adres ve aynı kullanıcı için mevcut token'dan daha eski tarihli bir token yazılmaz.
        val yazilacakToken = if (gelenToken != null && eskiToken != null && gelenToken != eskiToken &&
                    (temizApi == null || temizApi == eskiApi)) {

            // A token is dropped only when both tokens share a subject, both carry an issued-at
            // value and the new one is earlier; if any of these cannot be read, the new token is
            // kept.
            val eskiSub = Oturum.jwtSub(eskiToken)
            val eskiIat = Oturum.jwtIat(eskiToken)
            val yeniIat = Oturum.jwtIat(gelenToken)

            if (eskiSub != null && eskiSub == Oturum.jwtSub(gelenToken) &&
                eskiIat != null && yeniIat != null && yeniIat < eskiIat) {
                null
            } else {
                gelenToken
            }
        } else {
            gelenToken
        }

        // A dropped token leaves yazilacakToken null, so it is neither written nor counted as a
        // change.
        val tokenDegisecek = yazilacakToken != null && yazilacakToken != eskiToken

        // Token değişiyor ve kullanıcı verilmediyse kullanıcı token'dan alınır.
        val yazilacakKullanici = if (tokenDegisecek && temizKullanici == null) {
            // The !! cannot fail because tokenDegisecek implies a non-null token; if the token has
            // no subject, no user is written.
            Oturum.jwtSub(yazilacakToken!!)
        } else {
            temizKullanici
        }

        // A null address or user means the old one is kept, so it never counts as a change.
        val degisenApi = temizApi != null && temizApi != eskiApi
        val degisenKullanici = yazilacakKullanici != null && yazilacakKullanici != eskiKullanici

        if (temizApi != null) e.putString(K_API_URL, temizApi)
        if (yazilacakToken != null) e.putString(K_TOKEN, yazilacakToken)
        if (yazilacakKullanici != null) e.putString(K_KULLANICI, yazilacakKullanici)

        // Non-positive intervals and negative distances are ignored and leave the previous or
        // default value; zero metres is accepted.
        if (kayitMs != null && kayitMs > 0) e.putLong(K_KAYIT_MS, kayitMs)
        if (minMetre != null && minMetre >= 0f) e.putFloat(K_MIN_METRE, minMetre)
        if (nabizMs != null && nabizMs > 0) e.putLong(K_NABIZ_MS, nabizMs)
        if (!baslik.isNullOrBlank()) e.putString(K_BASLIK, baslik)
        if (!metin.isNullOrBlank()) e.putString(K_METIN, metin)
        if (!uygulamaSurumu.isNullOrBlank())
            // The version text is cut to at most 40 characters before storing.
            e.putString(K_UYGULAMA_SURUMU, uygulamaSurumu.take(40))

        // A newly accepted token clears the session-dropped flag.
        if (tokenDegisecek) e.putBoolean(K_OTURUM_DUSTU, false)

        val degisti = tokenDegisecek || degisenApi || degisenKullanici
        if (degisti) {
            // Any change of address, token or user removes the wait and refresh-attempt timestamps
            // tied to the old credentials.
            e.remove(K_OTURUM_BEKLE_AN).remove(K_KALICI_BEKLE_AN).remove(K_YENILEME_DENEME_AN)
        }
        e.commit()
        return degisti
    }

    /**
     * Yeni token'ı yazar. [beklenenEski] verildiyse yalnızca mevcut token ona eşitse yazılır.
     */
    @Synchronized
    fun tokenYaz(ctx: Context, yeni: String, beklenenEski: String?): Boolean {
        // Works as compare-and-set: when beklenenEski is given and the stored token was replaced
        // meanwhile, it returns false instead of overwriting; @Synchronized keeps the check and
        // write together against the other synchronized writers.
        if (yeni.isBlank()) return false
        if (beklenenEski != null && token(ctx) != beklenenEski) return false
        p(ctx).edit()
            .putString(K_TOKEN, yeni)
            .putBoolean(K_OTURUM_DUSTU, false)
            .remove(K_OTURUM_BEKLE_AN)
            .remove(K_KALICI_BEKLE_AN)
            .remove(K_YENILEME_DENEME_AN)
            .commit()
        return true
    }

    /** Adres başına saklanan protokol sürümü. */
    private const val ON_PROTO = "proto:"
    /**
     * The protocol version is stored per address; 0 means unknown and is also returned for a null
     * address.
     */
    fun protoOku(ctx: Context, apiUrl: String?): Int {
        if (apiUrl == null) return 0
        return p(ctx).getInt(ON_PROTO + apiUrl, 0)
    }
    fun protoYaz(ctx: Context, apiUrl: String, v: Int) {
        val prefs = p(ctx)
        // An unchanged value skips the write, so repeated calls do not clear the markers below.
        if (prefs.getInt(ON_PROTO + apiUrl, 0) == v) return
        val e = prefs.edit().putInt(ON_PROTO + apiUrl, v)
        // v2 ve üstünde bu adres için tutulan "uç yok" işaretleri silinir.
        if (v >= 2) e.remove(ON_YENILEME_YOK + apiUrl).remove(ON_DURUM_YOK + apiUrl)
        e.apply()
    }

    /** Anahtardaki zaman damgası son [ms] milisaniye içindeyse true. */
    fun sureIcinde(ctx: Context, k: String, ms: Long): Boolean {
        // True only for a positive stored timestamp inside the last ms; a timestamp in the future
        // gives a negative difference and counts as outside. Example: stored 1000, now 5000, ms
        // 10000 gives fark 4000, so true.
        val son = uzun(ctx, k)
        if (son <= 0L) return false
        val fark = System.currentTimeMillis() - son
        return fark in 0 until ms
    }

    /**
     * The no-refresh and no-status markers expire one day after being written, and then these
     * checks return false again.
     */
    fun yenilemeYok(ctx: Context, apiUrl: String): Boolean =
        sureIcinde(ctx, ON_YENILEME_YOK + apiUrl, GUN_MS)
    fun yenilemeYokYaz(ctx: Context, apiUrl: String) =
        uzunYaz(ctx, ON_YENILEME_YOK + apiUrl, System.currentTimeMillis())
    fun durumUcuYok(ctx: Context, apiUrl: String): Boolean =
        sureIcinde(ctx, ON_DURUM_YOK + apiUrl, GUN_MS)
    fun durumUcuYokYaz(ctx: Context, apiUrl: String) =
        uzunYaz(ctx, ON_DURUM_YOK + apiUrl, System.currentTimeMillis())
    /**
     * Builds the per-type key for warning timestamps, to be used with the generic long helpers.
     */
    fun uyariAnahtari(tur: String): String = ON_UYARI + tur

    /**
     * Holds the resolved install id so later calls return it without touching disk or preferences.
     */
    @Volatile private var kurulumOnbellek: String? = null

    /**
     * Kurulum kimliği. Yedek dışı dizindeki dosya esas alınır; dosya yoksa ama tercihlerde
     * kimlik varsa bu yedekten geri yükleme sayılır ve yeni kimlik üretilir.
     */
    @Synchronized
    fun kurulumId(ctx: Context): String {
        kurulumOnbellek?.let { return it }
        val prefs = p(ctx)
        val depo = prefs.getString(K_KURULUM_ID, null)?.takeIf { it.isNotBlank() }
        // If the no-backup directory cannot be located, dosya is null and the logic below falls
        // back to preferences.
        val dosya = try {
            File(ctx.applicationContext.noBackupFilesDir, "ks3_kurulum_id")
        } catch (e: Exception) {
            null
        }
        val dosyadan = try {
            dosya?.takeIf { it.isFile }?.readText(Charsets.UTF_8)?.trim()?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
        val kimlik = when {
            // The file copy wins, and the preferences copy is overwritten when it differs.
            dosyadan != null -> {
                if (depo != dosyadan) prefs.edit().putString(K_KURULUM_ID, dosyadan).commit()
                dosyadan
            }
            else -> {
                val yeni = UUID.randomUUID().toString()
                // The new id goes to the file first; a missing file handle counts as a failed
                // write.
                val yazildi = dosya != null && try {
                    dosya.writeText(yeni, Charsets.UTF_8)
                    true
                } catch (e: Exception) {
                    false
                }
                // When the file cannot be written, an existing preferences id is reused and
                // cached, so the id stays the same across calls without the file.
                if (!yazildi && depo != null) {
                    // Dosyaya yazılamadı; tercihlerdeki kimlik kullanılır.
                    kurulumOnbellek = depo
                    return depo
                }
                prefs.edit().putString(K_KURULUM_ID, yeni).commit()
                // Errors from the data store are swallowed so the new id is still cached and
                // returned.
                if (depo != null) {
                    // Tercihlerde kimlik var ama dosya yok: yedekten geri yükleme.
                    try {
                        val veriDeposu = Depo.al(ctx)
                        veriDeposu.yasBilgisiniSil()
                        veriDeposu.olayYaz("goc", "yedekten geri yükleme algılandı — yeni kurulum kimliği üretildi")
                    } catch (e: Exception) {
                    }
                }
                yeni
            }
        }
        kurulumOnbellek = kimlik
        return kimlik
    }

    /**
     * A version saved through kaydet takes precedence over the package versionName; "?" is
     * returned when neither is available.
     */
    fun uygulamaSurumu(ctx: Context): String {
        val prefs = p(ctx)
        prefs.getString(K_UYGULAMA_SURUMU, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val versionName = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            return "?"
        }
        return versionName ?: "?"
    }

    /**
     * Reads the global boot counter setting; -1 when it is missing or cannot be read.
     */
    fun bootSayaci(ctx: Context): Int = try {
        Settings.Global.getInt(ctx.contentResolver, "boot_count")
    } catch (e: Exception) {
        -1
    }

    /** Kuyruktaki işlem ve fotoğraf sayıları. */
    fun kuyrukYaz(ctx: Context, islem: Int, foto: Int) {
        p(ctx).edit().putInt(K_KUYRUK_ISLEM, islem).putInt(K_KUYRUK_FOTO, foto).apply()
    }

    /**
     * Returns 0 until kuyrukYaz has stored a count.
     */
    fun kuyrukIslem(ctx: Context): Int = p(ctx).getInt(K_KUYRUK_ISLEM, 0)

    fun kuyrukFoto(ctx: Context): Int = p(ctx).getInt(K_KUYRUK_FOTO, 0)

    fun uzun(ctx: Context, k: String): Long = p(ctx).getLong(k, 0L)

    fun uzunYaz(ctx: Context, k: String, v: Long) {
        p(ctx).edit().putLong(k, v).apply()
    }

    fun sil(ctx: Context, k: String) {
        p(ctx).edit().remove(k).apply()
    }

    fun metinOku(ctx: Context, k: String): String = p(ctx).getString(k, "") ?: ""

    fun metinYaz(ctx: Context, k: String, v: String) {
        p(ctx).edit().putString(k, v).apply()
    }

    /**
     * Adds n to the stored long, starting from 0 when the key is absent.
     */
    fun sayacArtir(ctx: Context, k: String, n: Long = 1L) {
        val prefs = p(ctx)
        prefs.edit().putLong(k, prefs.getLong(k, 0L) + n).apply()
    }

    /** Son kaydedilen konum; eksik, NaN ya da (0, 0) ise null. */
    fun sonOku(ctx: Context): Son? {
        val prefs = p(ctx)
        val t = prefs.getLong(K_SON_KAYIT_T, 0L)
        val kayitAn = prefs.getLong(K_SON_KAYIT_AN, 0L)
        // Needs both timestamps positive and both coordinate keys present; a stored (0, 0) is
        // treated as no location.
        if (t > 0L && kayitAn > 0L && prefs.contains(K_SON_KAYIT_LAT) && prefs.contains(K_SON_KAYIT_LNG)) {
            // Coordinates are rebuilt from their raw bits, so the exact double written by sonYaz
            // comes back.
            val lat = Double.fromBits(prefs.getLong(K_SON_KAYIT_LAT, 0L))
            val lng = Double.fromBits(prefs.getLong(K_SON_KAYIT_LNG, 0L))
            if (!lat.isNaN() && !lng.isNaN() && (lat != 0.0 || lng != 0.0)) {
                return Son(t, kayitAn, lat, lng)
            }
        }
        return null
    }

    // Koordinatlar ham bit karşılıklarıyla long olarak saklanır.
    fun sonYaz(ctx: Context, s: Son) {
        p(ctx).edit()
            .putLong(K_SON_KAYIT_T, s.t)
            .putLong(K_SON_KAYIT_AN, s.kayitAn)
            .putLong(K_SON_KAYIT_LAT, s.lat.toRawBits())
            .putLong(K_SON_KAYIT_LNG, s.lng.toRawBits())
            .apply()
    }

    fun hataYaz(ctx: Context, mesaj: String) {
        // Stores the message together with the current time so the age of the last error can be
        // shown.
        p(ctx).edit().putString(K_SON_HATA, mesaj).putLong(K_SON_HATA_AN, System.currentTimeMillis()).apply()
    }
}

/*
 * Keeps the driver app's settings in one private SharedPreferences file and exposes each as a
 * property whose getter reads the file on every access and whose setter writes straight back.
 * Per-session records use keys made of a prefix, "|" and the session string, so each session keeps
 * its own message stamps, notification start and known-job set. Setters use apply, which writes to
 * disk in the background; only the consent setter uses commit.
 */
package com.obbelor.driver.veri

import android.content.Context
import android.content.SharedPreferences

/**
 * Telefonun hafızası. Uygulama kapansa bile burada hatırlanan şeyler var:
 * alan adı, seçilen firma, sürücü adı, dil, bildirim ayarları.
 */
class Yerel(c: Context) {
    /**
     * Taking the application context keeps no Activity alive; every instance reads and writes the
     * same "kolaysurucu" file.
     */
    private val prefs =
        c.applicationContext.getSharedPreferences("kolaysurucu", Context.MODE_PRIVATE)

    /**
     * Setting null through putString removes the key, so the getter returns null again.
     */
    var alanAdi: String?  get() = prefs.getString("alan", null);  set(v) { prefs.edit().putString("alan", v).apply() }
    var firmaAdi: String? get() = prefs.getString("firma", null); set(v) { prefs.edit().putString("firma", v).apply() }
    /** Seçili firmanın API adresi. */
    var firmaApi: String? get() = prefs.getString("firmaApi", null); set(v) { prefs.edit().putString("firmaApi", v).apply() }

    var surucuAdi: String? get() = prefs.getString("surucu", null); set(v) { prefs.edit().putString("surucu", v).apply() }

    /**
     * Konum rızası: "evet" ise rıza verilmiş sayılır; null = hiç kaydedilmedi.
     * Yazma hemen diske işlenir (commit).
     */
    var konumRizasi: String? get() = prefs.getString("riza", null)
        set(v) { prefs.edit().putString("riza", v).commit() }
    /**
     * Only the exact string "evet" gives true; null or any other stored value gives false.
     */
    val rizaVar: Boolean get() = konumRizasi == "evet"

    // --- bildirim tercihleri
    var sesAcik: Boolean get() = prefs.getBoolean("ses", true); set(v) { prefs.edit().putBoolean("ses", v).apply() }
    /**
     * The notification switches read as true until they are first written.
     */
    var yeniIsBildirimi: Boolean get() = prefs.getBoolean("yeniIs", true); set(v) { prefs.edit().putBoolean("yeniIs", v).apply() }
    var mesajBildirimi: Boolean get() = prefs.getBoolean("mesajBildirimi", true); set(v) { prefs.edit().putBoolean("mesajBildirimi", v).apply() }

    /**
     * Her oturum için en son bildirilen mesajın damgası (ms) ve kimliği.
     * Hiç yazılmadıysa null döner.
     */
    fun sonBildirilenMesaj(oturum: String): Long? =
        if (prefs.contains("mesajSon|$oturum")) prefs.getLong("mesajSon|$oturum", 0L) else null
    fun sonBildirilenMesajYaz(oturum: String, ms: Long, id: String?) {
        prefs.edit().putLong("mesajSon|$oturum", ms).putString("mesajSonId|$oturum", id).apply()
    }

    /** Oturumun mesaj bildirim başlangıç damgası (ms); null yazılırsa kayıt silinir. */
    fun mesajBildirimBaslangic(oturum: String): Long? =
        if (prefs.contains("mesajBas|$oturum")) prefs.getLong("mesajBas|$oturum", 0L) else null
    /**
     * Null removes the key instead of storing 0, so mesajBildirimBaslangic returns null again
     * afterwards.
     */
    fun mesajBildirimBaslangicYaz(oturum: String, ms: Long?) {
        (if (ms == null) prefs.edit().remove("mesajBas|$oturum") else prefs.edit().putLong("mesajBas|$oturum", ms)).apply()
    }

    /** Uygulamanın gördüğü işlerin anahtarları, oturum başına. */
    fun bilinenIsler(oturum: String): Set<String>? =
        prefs.getStringSet("bilinen|$oturum", null)?.toSet()
    fun bilinenIsleriYaz(oturum: String, s: Set<String>) {
        // Copying on both read and write means the set held by SharedPreferences is never the
        // caller's own set.
        prefs.edit().putStringSet("bilinen|$oturum", s.toSet()).apply()
    }

    // Gösterilmiş takip bilgisi kayıtları (sadece id listesi, en fazla son 100)
    val takipBilgisiGosterilen: List<String> get() =
        prefs.getString("takipBilgisi", null)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
    fun takipBilgisiGosterildi(kayitId: String) {
        // Any earlier copy of the id is dropped and the id is appended, so a repeat moves to the
        // end. With 100 stored ids, adding a new one drops the oldest. Ids must not contain
        // commas, because the list is stored joined with ",".
        val yeni = (takipBilgisiGosterilen.filter { it != kayitId } + kayitId).takeLast(100)
        prefs.edit().putString("takipBilgisi", yeni.joinToString(",")).apply()
    }

    /**
     * Falls back to "tr" when nothing is stored; the elvis covers the nullable return of
     * getString.
     */
    var dil: String get() = prefs.getString("dil", "tr") ?: "tr"
        set(v) { prefs.edit().putString("dil", v).apply() }
    /**
     * An unset scale reads as 1.0, meaning no change in size.
     */
    var yaziOlcegi: Float get() = prefs.getFloat("olcek", 1.00f)
        set(v) { prefs.edit().putFloat("olcek", v).apply() }

    // Hoş geldin turu görüldü mü
    var turGoruldu: Boolean get() = prefs.getBoolean("tur", false)
        set(v) { prefs.edit().putBoolean("tur", v).apply() }
    // Turun kaldığı adım (-1: kayıt yok)
    var turAdim: Int get() = prefs.getInt("turAdim", -1)
        set(v) { prefs.edit().putInt("turAdim", v).apply() }
}

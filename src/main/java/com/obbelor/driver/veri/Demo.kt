package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.ui.Gorunum
import com.obbelor.konum.Konum
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Demo mod — uygulamayı gerçek bir iş olmadan denemek için örnek iş.
 * Adımların tamamlanma zamanları yerel olarak (`SharedPreferences`) tutulur.
 */
object Demo {
    const val KAYIT_ID = "demo"
    /**
     * Compared by exact string equality, and only for steps marked with pin.
     */
    const val PIN = "1234"

    /**
     * A step's id comes from its position in ADIMLAR, so reordering entries changes which saved
     * completion times belong to which step.
     */
    private data class D(
        val ad: String,
        val ikon: String,
        val tur: String,
        val aciklama: String,
        val pin: Boolean = false,
        val foto: Boolean = false,
    )

    /** Örnek işin adımları; adım id'leri sıradan türetilir (`demo-1` … `demo-13`). */
    private val ADIMLAR = listOf(
        // ── Yükleme ──
        D("İş Ataması Yapıldı", "📋", "ACTION_ASSIGNED", "Ofis bu işi sana atadı"),
        D("İş Kabul Edildi", "✅", "ACTION_ACCEPTED", "İşi kabul et — konum takibi bu adımdan sonra başlar (demoda başlamaz)"),
        D("Yükleme Noktasına Geçiyor", "🚛", "TASK_PICKUP", "Yükleme adresine doğru yola çık"),
        D("Yükleme Noktasına Ulaşıldı", "📍", "TASK_PICKUP", "Yükleme adresine vardığında bas"),
        D("Yükleme Bekleniyor", "⏳", "TASK_LOADING", "Rampa veya operatör bekleniyor"),
        // Test edilme kolay olsun diye demoda '1234' kullanılıyor; gerçekte ise müşteriden
        // aldığın PIN girilir.
        D("PIN Doğrulaması", "🔐", "ACTION_VERIFY_PIN", "Müşteriden aldığın PIN kodu ile yükleme onaylanır — demoda kod 1234", pin = true),
        D("Yükleme Tamamlandı", "⬆️", "TASK_LOADING", "Mal araca yüklendi"),
        D("Yükleme Evrakları Kaydedildi", "📄", "ACTION_LOADING_DOCS", "İrsaliye, CMR ve yükleme evraklarının fotoğrafı", foto = true),
        // ── Teslimat ──
        D("Sevkiyata Çıkıldı", "🚚", "TASK_DELIVERY", "Teslimat adresine doğru yola çık"),
        D("Teslimat Noktasına Ulaşıldı", "📍", "TASK_DELIVERY", "Teslimat adresine vardığında bas"),
        D("Boşaltma Yapılıyor", "⬇️", "TASK_UNLOADING", "Mal araçtan boşaltılıyor"),
        D("Teslim Evrakları Kaydedildi", "📄", "ACTION_DELIVERY_DOCS", "Teslim belgesi ve irsaliyenin fotoğrafı", foto = true),
        D("İş Tamamlandı", "🎉", "ACTION_COMPLETED", "Tüm görev tamamlandı"),
    )

    /**
     * All demo state lives in this one preferences file, so clear() removes the "aktif" flag too.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("kolaysurucu_demo", Context.MODE_PRIVATE)

    fun aktif(c: Context) = prefs(c).getBoolean("aktif", false)

    /** Demoyu baştan başlatır; ilk adım tamamlanmış sayılır. */
    fun ata(c: Context) {
        // On apply, clear() runs before the puts whatever the call order, so only step 1 stays
        // completed.
        prefs(c).edit().clear().putBoolean("aktif", true).putString("bitti|demo-1", simdi()).apply()
        sohbetiSifirla(c)
    }

    /** Demo modu kapatır ve kayıtlı durumu siler. */
    fun sil(c: Context) {
        prefs(c).edit().clear().apply()
        sohbetiSifirla(c)
    }

    /** Tamamlanmış demo adımlarının sayısı. */
    fun bittiSayisi(c: Context): Int = ADIMLAR.indices.count { prefs(c).contains("bitti|demo-${it + 1}") }

    /** Demo kapalıysa ya da tüm adımları bitmişse true döner. */
    fun turIcinGerekli(c: Context): Boolean = !aktif(c) || bittiSayisi(c) >= ADIMLAR.size

    /** İlk [n] adımı tamamlanmış, kalanları bekliyor olarak ayarlar. */
    fun konumaGetir(c: Context, n: Int) {
        // n <= 0 leaves every step pending, and n >= 13 completes all. For example, n = 3
        // completes demo-1 to demo-3 and removes demo-4 onward.
        val e = prefs(c).edit().putBoolean("aktif", true)
        for (i in ADIMLAR.indices) {
            val k = "bitti|demo-${i + 1}"
            if (i < n) {
                // Önceden tamamlanmış adımın zamanı korunur.
                if (!prefs(c).contains(k)) e.putString(k, simdi())
            } else {
                e.remove(k)
            }
        }
        e.apply()
    }

    /** Demo sohbetini ve bildirimini, bekleyen demo foto ve filo bildirimi kayıtlarını temizler. */
    private fun sohbetiSifirla(c: Context) {
        val sohbet = Sohbet.demo(c)
        sohbet.sil()
        MesajBildirimi.kapat(c, sohbet)
        // Cleanup failures here are ignored, so a reset still finishes after the chat is deleted.
        runCatching { Foto.al(c).demoTemizle() }
        runCatching { FiloBildirimi.al(c).demoTemizle() }
    }

    /**
     * The literal 'Z' is correct only because the time zone is forced to UTC.
     */
    private fun simdi(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /** Demo adımlarını kayıtlı tamamlanma zamanlarıyla birlikte döndürür. */
    fun adimlar(c: Context): List<Adim> {
        val p = prefs(c)
        return ADIMLAR.mapIndexed { i, d ->
            val id = "demo-${i + 1}"
            // A stored time means completed, and null means pending.
            val saat = p.getString("bitti|$id", null)
            Adim(
                id, i + 1, d.ad, d.ikon, d.tur, d.aciklama, true,
                d.pin, d.foto,
                if (saat != null) AdimDurumu.TAMAM else AdimDurumu.BEKLIYOR,
                saat,
                // İlk adım dışındaki tamamlanmış adımlar oturumdaki kullanıcıya yazılır.
                if (saat != null && i > 0) Konum.oturumOku(c).kullanici else null,
            )
        }
    }

    /** Ana ekran özeti. */
    fun ozet(c: Context): IsOzeti {
        val l = adimlar(c)
        // Steps can be completed out of order, so this is the first gap, not the step after the
        // last completed one. It is null when all are done.
        val s = l.firstOrNull { !it.bitti }
        return IsOzeti(
            "demo", "DEMO",
            "Kemalpaşa OSB → Torbalı (${Gorunum.m.demoEtiket})",
            "Örnek Gıda A.Ş., Kemalpaşa OSB",
            l.count { it.bitti }, l.size,
            s?.let { SiradakiAdim(it.id, it.sira, it.ad, it.ikon, it.pinGerekli, it.fotoGerekli) },
        )
    }

    /** İş detayı için demo kaydı. */
    fun kayit(): Kayit {
        val j = JSONObject()
            .put("reference_no", "DEMO")
            .put("loading_company", "Örnek Gıda A.Ş. (${Gorunum.m.demoEtiket})")
            .put("pickup_address", "Kemalpaşa Organize Sanayi Bölgesi, İzmir")
            .put("delivery_company", "Örnek Market Deposu (${Gorunum.m.demoEtiket})")
            .put("delivery_address", "Torbalı, İzmir")
        return Kayit("demo", j)
    }

    @Throws(ApiHatasi::class)
    fun tamamla(c: Context, adimId: String, pin: String?) {
        val a = adimlar(c).firstOrNull { it.id == adimId } ?: throw ApiHatasi(404, "Adım yok")
        // A null pin always fails on a PIN step.
        if (a.pinGerekli && pin != PIN) throw ApiHatasi(400, "PIN hatalı — müşteriden alınan kodu girin")
        // Order and the aktif flag are not checked, and repeating a step overwrites its time.
        prefs(c).edit().putString("bitti|$adimId", simdi()).apply()
    }
}

/*
 * Collects status and diagnostic data for the location module. It reads system state (permissions,
 * battery-optimization exemption, background restriction, whether location is on), counts stored
 * records through Depo scoped to the current Oturum identity, and reads counters saved through
 * Ayar. harita returns a flat map that includes the API URL and token expiry. diag builds a JSON
 * summary that carries no token, shortens long strings and limits its size. Both call sayilar and
 * izinler again, so each call queries the system services and storage afresh, and failing probes
 * fall back to fixed values instead of throwing.
 */
package com.obbelor.konum

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/** Teşhis/durum toplama yardımcıları. */
object Durum {

    /**
     * Reported as "surum" in harita and as "modul" in diag.
     */
    const val MODUL_SURUM = "2.0.0"

    /** Gerçek kaynaklardan izin/durum. */
    fun izinler(context: Context): Map<String, Boolean> {
        // If the PowerManager lookup or the query throws, the app is reported as not exempt from
        // battery optimizations.
        val pil = try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            false
        }
        // "konum" is true if either fine or coarse location is granted. Below Q there is no
        // separate background permission, and below TIRAMISU no notification permission, so those
        // entries count as granted. For example, an API 28 device with only coarse location
        // granted gives konum true, kesinKonum false and arkaPlan true.
        return mapOf(
            "konum" to (izin(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                izin(context, Manifest.permission.ACCESS_COARSE_LOCATION)),
            "kesinKonum" to izin(context, Manifest.permission.ACCESS_FINE_LOCATION),
            "arkaPlan" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                izin(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)),
            "bildirim" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                izin(context, Manifest.permission.POST_NOTIFICATIONS)),
            "pil" to pil,
        )
    }

    private fun izin(context: Context, izin: String): Boolean =
        ContextCompat.checkSelfPermission(context, izin) == PackageManager.PERMISSION_GRANTED

    /** Android'in arka planı kısıtlaması açık mı? */
    fun arkaPlanKisitli(context: Context): Boolean {
        return try {
            // isBackgroundRestricted exists only from API P, so older versions report not
            // restricted. Lookup failures also report not restricted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                am.isBackgroundRestricted
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Konum donanımı açık mı? Okunamazsa açık sayılır. */
    fun konumAcik(context: Context): Boolean {
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            androidx.core.location.LocationManagerCompat.isLocationEnabled(lm)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Holds the four counts that harita and diag pass through unchanged.
     */
    class Sayilar(val bekleyen: Long, val yabanci: Long, val eskiBekletilen: Long, val reddedilen: Long)

    /** Bekleyen/reddedilen sayımları. */
    fun sayilar(context: Context): Sayilar {
        val depo = Depo.al(context)
        /**
         * With no identity, k is null. The Depo counters then receive null user and URL, and minT
         * and maxT stay null.
         */
        val k = Oturum.kimlik(context)
        // Sayım hata verirse tüm değerler -1 döner.
        return try {
            val nowT = System.currentTimeMillis()
            // Yukleyici derives the time bounds from the API URL and the current time. These
            // bounds are used only by eskiBekletilenSayisi. reddedilenSayisi is called without the
            // identity filters.
            val minT = if (k != null) Yukleyici.enEskiT(context, k.apiUrl, nowT) else null
            val maxT = if (k != null) Yukleyici.enYeniT(context, k.apiUrl, nowT) else null
            Sayilar(
                depo.bekleyenSayisi(k?.kullanici, k?.apiUrl),
                depo.yabanciSayisi(k?.kullanici, k?.apiUrl),
                depo.eskiBekletilenSayisi(k?.kullanici, k?.apiUrl, minT, maxT),
                depo.reddedilenSayisi(),
            )
        } catch (e: Exception) {
            Sayilar(-1, -1, -1, -1)
        }
    }

    /** Düz tanılama haritası. */
    fun harita(context: Context): Map<String, Any?> {
        // The service instance is read once, so calisiyor, bosaltiyor and onPlanda come from the
        // same snapshot. A null instance makes all three false. A closing instance gives calisiyor
        // false and bosaltiyor true.
        val ornek = KonumServisi.ornek
        val sayilar = sayilar(context)
        val api = Ayar.apiUrl(context)
        // The token value never enters the map. Only its presence and its expiry from
        // Oturum.jwtExp are included, and the expiry is 0 when none is found.
        val token = Ayar.token(context)
        // A blank sonHata becomes null, and minMetre is converted to Double.
        return mapOf(
            "mevcut" to true,
            "aktif" to Ayar.aktif(context),
            "calisiyor" to (ornek != null && !ornek.kapaniyor),
            "bosaltiyor" to (ornek != null && ornek.kapaniyor),
            "bekleyen" to sayilar.bekleyen,
            "reddedilen" to sayilar.reddedilen,
            "yabanci" to sayilar.yabanci,
            "eskiBekletilen" to sayilar.eskiBekletilen,
            "toplamKayit" to Ayar.uzun(context, "toplamKayit"),
            "toplamGonderilen" to Ayar.uzun(context, "toplamGonderilen"),
            "sonKayitAn" to Ayar.uzun(context, "sonKayitAn"),
            "sonKayitT" to Ayar.uzun(context, "sonKayitT"),
            "sonFixAn" to Ayar.uzun(context, "sonFixAn"),
            "sonGonderimAn" to Ayar.uzun(context, "sonGonderimAn"),
            "sonNabizAn" to Ayar.uzun(context, "sonNabizAn"),
            "sonHareketAn" to Ayar.uzun(context, "sonHareketAn"),
            "baslamaAn" to Ayar.uzun(context, "baslamaAn"),
            "sonHata" to Ayar.metinOku(context, "sonHata").ifBlank { null },
            "sonHataAn" to Ayar.uzun(context, "sonHataAn"),
            "apiUrl" to api,
            "tokenVar" to (token != null),
            "tokenExp" to (Oturum.jwtExp(token) ?: 0L),
            "oturumDustu" to Ayar.oturumDustu(context),
            "proto" to Ayar.protoOku(context, api),
            "onPlanda" to (ornek != null && ornek.onPlanda),
            "arkaPlanKisitli" to arkaPlanKisitli(context),
            "konumAcik" to konumAcik(context),
            "kayitMs" to Ayar.kayitMs(context),
            "minMetre" to Ayar.minMetre(context).toDouble(),
            "nabizMs" to Ayar.nabizMs(context),
            "surum" to MODUL_SURUM,
            "izinler" to izinler(context),
        )
    }

    /** JSON tanılama özeti — token dahil değil. */
    fun diag(context: Context): JSONObject {
        val ornek = KonumServisi.ornek
        val sayilar = sayilar(context)
        val json = JSONObject()
        // Format version of this summary.
        json.put("v", 2)
        json.put("app", Ayar.uygulamaSurumu(context))
        json.put("modul", MODUL_SURUM)
        json.put("android", Build.VERSION.RELEASE ?: "")
        json.put("sdk", Build.VERSION.SDK_INT)
        // A null manufacturer or model becomes empty, the joined text is trimmed and cut to 60
        // characters.
        json.put("cihaz", ((Build.MANUFACTURER ?: "") + " " + (Build.MODEL ?: "")).trim().take(60))
        json.put("aktif", Ayar.aktif(context))
        json.put("calisiyor", ornek != null && !ornek.kapaniyor)
        json.put("onPlanda", ornek != null && ornek.onPlanda)
        json.put("bekleyen", sayilar.bekleyen)
        json.put("yabanci", sayilar.yabanci)
        json.put("eskiBekletilen", sayilar.eskiBekletilen)
        json.put("reddedilen", sayilar.reddedilen)
        json.put("oturumDustu", Ayar.oturumDustu(context))
        json.put("sonKayitAn", Ayar.uzun(context, "sonKayitAn"))
        json.put("sonFixAn", Ayar.uzun(context, "sonFixAn"))
        json.put("sonGonderimAn", Ayar.uzun(context, "sonGonderimAn"))
        json.put("sonNabizAn", Ayar.uzun(context, "sonNabizAn"))
        // A blank error becomes JSONObject.NULL, and a non-blank one is cut to 200 characters.
        json.put("sonHata", Ayar.metinOku(context, "sonHata").ifBlank { JSONObject.NULL }.let {
            if (it is String) it.take(200) else it
        })
        val izinler = JSONObject()
        // Copies the permission map into a nested object so the keys match those in harita.
        izinler(context).forEach { (k, v) -> izinler.put(k, v) }
        json.put("izinler", izinler)
        json.put("arkaPlanKisitli", arkaPlanKisitli(context))
        json.put("konumAcik", konumAcik(context))
        json.put("kuyruk", JSONObject()
            .put("islem", Ayar.kuyrukIslem(context))
            .put("foto", Ayar.kuyrukFoto(context)))
        val tasan = Ayar.uzun(context, "tasan")
        // The overflow count is added only when positive, so the key is absent at zero.
        if (tasan > 0) json.put("tasan", tasan)
        try {
            val olaylar = JSONArray()
            // At most 10 events are read. Each keeps only t, tur and mesaj. A mesaj that is not a
            // String becomes empty, and every mesaj is cut to 160 characters.
            Depo.al(context).olaylar(10).forEach { o ->
                olaylar.put(JSONObject().put("t", o["t"]).put("tur", o["tur"])
                    .put("mesaj", (o["mesaj"] as? String ?: "").take(160)))
            }
            // The size check measures the whole serialized summary in encoded bytes after the
            // events are added. Only the events are dropped; all other fields stay.
            json.put("olaylar", olaylar)
            // Özet çok büyürse olaylar boşaltılır.
            if (json.toString().toByteArray().size > 7_000) json.put("olaylar", JSONArray())
        } catch (e: Exception) { /* olaylar alınamazsa özet onlarsız döner */ }
        return json
    }
}

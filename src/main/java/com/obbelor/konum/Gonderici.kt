package com.obbelor.konum

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Konum yüklemesinin HTTP katmanı (Bearer token ile).
 *
 * POST {apiUrl}/api/driver/locations
 *   {"install_id": "...", "points": [{"id","t","lat","lng","acc","spd","hdg","source","er","boot"}], "diag": {...}?}
 *   2xx → {"accepted": <sunucuda yeni kayıt sayısı>, "proto": <protokol sürümü>}
 * POST {apiUrl}/api/driver/status
 *   {"install_id": "...", "diag": {...}}  2xx → {"proto": <protokol sürümü>}
 * t epoch ms; acc/spd/hdg/er/boot yoksa null.
 */
object Gonderici {

    sealed class Sonuc {
        data class Tamam(val yeni: Int, val proto: Int) : Sonuc()
        object Oturum : Sonuc()                                  // 401
        data class Kalici(val kod: Int, val neden: String) : Sonuc()  // 403/404/410 ve diğer 4xx
        data class Tekrar(val neden: String) : Sonuc()           // ağ, 5xx, 408, 429
        data class Red(val neden: String) : Sonuc()              // 400/413/422: parti bölünür
    }

    sealed class DurumSonuc {
        data class Tamam(val proto: Int) : DurumSonuc()
        object Yok : DurumSonuc()                                // 404/405: uç yok
        object Oturum : DurumSonuc()
        data class Gecici(val neden: String) : DurumSonuc()
    }

    /** kod < 0: ağ hatası, metin hata açıklaması. */
    class Yanit(val kod: Int, val metin: String)

    fun gonder(ctx: Context, apiUrl: String, token: String, parti: List<Depo.Satir>, diag: JSONObject?): Sonuc {
        val noktalar = JSONArray()
        for (s in parti) {
            noktalar.put(JSONObject()
                .put("id", s.id).put("t", s.t).put("lat", s.lat).put("lng", s.lng)
                .put("acc", s.acc ?: JSONObject.NULL).put("spd", s.spd ?: JSONObject.NULL)
                .put("hdg", s.hdg ?: JSONObject.NULL).put("source", s.kaynak)
                .put("er", s.er ?: JSONObject.NULL).put("boot", s.boot ?: JSONObject.NULL))
        }
        val govde = JSONObject().put("install_id", Ayar.kurulumId(ctx)).put("points", noktalar)
        if (diag != null) govde.put("diag", diag)
        val y = istek("$apiUrl/api/driver/locations", token, govde.toString(),
            15_000, 30_000, Ayar.uygulamaSurumu(ctx))
        return when {
            y.kod < 0 -> Sonuc.Tekrar(y.metin)
            y.kod in 200..299 -> {
                val j = try { JSONObject(y.metin) } catch (_: Exception) { JSONObject() }
                Sonuc.Tamam(j.optInt("accepted", parti.size), j.optInt("proto", Ayar.protoOku(ctx, apiUrl)))
            }
            y.kod == 401 -> Sonuc.Oturum
            y.kod == 400 || y.kod == 413 || y.kod == 422 -> Sonuc.Red("HTTP ${y.kod} ${y.metin.take(120)}")
            y.kod == 408 || y.kod == 429 || y.kod >= 500 || y.kod < 400 -> Sonuc.Tekrar("HTTP ${y.kod}")
            else -> Sonuc.Kalici(y.kod, y.metin.take(120))
        }
    }

    fun durumGonder(ctx: Context, apiUrl: String, token: String, diag: JSONObject): DurumSonuc {
        val govde = JSONObject().put("install_id", Ayar.kurulumId(ctx)).put("diag", diag)
        val y = istek("$apiUrl/api/driver/status", token, govde.toString(),
            15_000, 30_000, Ayar.uygulamaSurumu(ctx))
        return when {
            y.kod in 200..299 -> DurumSonuc.Tamam(
                (try { JSONObject(y.metin) } catch (_: Exception) { JSONObject() }).optInt("proto", 0))
            y.kod == 404 || y.kod == 405 -> DurumSonuc.Yok
            y.kod == 401 -> DurumSonuc.Oturum
            else -> DurumSonuc.Gecici(if (y.kod < 0) y.metin else "HTTP ${y.kod}")
        }
    }

    /** JSON POST; ağ hatasında kod -1 ve hata metni döner, istisna atmaz. */
    fun istek(adres: String, token: String, govde: String, baglanMs: Int, okuMs: Int, surum: String): Yanit {
        var b: HttpURLConnection? = null
        return try {
            b = URL(adres).openConnection() as HttpURLConnection
            b.requestMethod = "POST"
            b.connectTimeout = baglanMs
            b.readTimeout = okuMs
            b.setRequestProperty("Accept", "application/json")
            b.setRequestProperty("User-Agent", "kolaysurucu/$surum (android)")
            b.setRequestProperty("Authorization", "Bearer $token")
            b.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            b.doOutput = true
            b.outputStream.use { it.write(govde.toByteArray()) }
            val kod = b.responseCode
            val akis = if (kod in 200..399) b.inputStream else b.errorStream
            Yanit(kod, akis?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: Exception) {
            Yanit(-1, "${e.javaClass.simpleName}: ${e.message}")
        } finally {
            b?.disconnect()
        }
    }

    private val isoBicim = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    fun iso(ms: Long): String = isoBicim.get()!!.format(Date(ms))
}

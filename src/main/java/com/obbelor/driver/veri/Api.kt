/*
 * Talks to the driver app's backend over HttpURLConnection: it resolves a company domain to that
 * company's API base URL, logs in, and sends authenticated JSON requests and multipart file
 * uploads. Every request ends in ham or gonder, which run the blocking exchange and return a
 * status code with a JSONObject body. The suspend wrappers move that work to Dispatchers.IO and
 * turn statuses into ApiHatasi, AgHatasi or OturumHatasi. Authenticated calls read apiUrl and
 * token from Konum.oturumOku and throw OturumHatasi when either is missing. On a 401 they call
 * Konum.tokenYenile once and retry with the token read again from the session.
 */
package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.BuildConfig
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Metin
import com.obbelor.konum.Konum
import com.obbelor.konum.Oturum
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Api(private val ctx: Context) {

    /** Hata/durum metinleri kullanıcının seçtiği dilde; her çağrıda
     *  güncel olarak okunur. */
    internal val m: Metin get() = Gorunum.m

    /**
     * The body is never null: ham and gonder put an empty JSONObject here when the server sent
     * nothing usable.
     */
    internal class Yanit(val kod: Int, val json: JSONObject)

    /**
     * Built once for each Api instance and sent as User-Agent by both ham and gonder.
     */
    private val ajan = "kolaysurucu/${BuildConfig.VERSION_NAME} (android)"

    /** Firma çözümleme sonucu: firma adı ve firmanın api_url'i. */
    data class Firma(val ad: String, val apiUrl: String)

    /** Giriş sonucu. */
    data class Giris(val token: String, val kullaniciId: String, val ad: String)

    companion object {
        /** Genel firma çözümleme adresi; "obbelor.cozumleme" sistem özelliği verilirse o kullanılır. */
        const val COZUMLEME = "https://admin.panel.example"

        // Bağlanma ve okuma zaman aşımları (ms).
        private const val BAGLAN_MS = 15_000
        /**
         * Only ham uses this read timeout; uploads in gonder set their own 120-second read
         * timeout.
         */
        private const val OKU_MS = 30_000
    }

    /** Firma alan adını /api/resolve üzerinden çözümler; durum
     *  "not_found", "suspended" veya "provisioning" ise ApiHatasi fırlar. */
    suspend fun firmaCozumle(alan: String): Firma = withContext(Dispatchers.IO) {
        // The domain is normalized before it is encoded, so " Firma.COM " and "firma.com" resolve
        // the same way. The normalized value is also the fallback company name.
        val temiz = alan.trim().lowercase()
        // The system property is checked on every call, so an override set at runtime takes effect
        // on the next resolve.
        val yanit = ham(
            "GET",
            "${System.getProperty("obbelor.cozumleme") ?: COZUMLEME}/api/resolve?d=${URLEncoder.encode(temiz, "UTF-8")}",
            null, null
        )
        val durum = yanit.json.optString("status")
        // Any non-2xx status is reported as "not found" whatever the body says, so the suspended
        // and provisioning checks below only apply to 2xx replies.
        if (yanit.kod !in 200..299 || durum == "not_found") {
            throw ApiHatasi(yanit.kod, m.firmaBulunamadi)
        }
        if (durum == "suspended") {
            throw ApiHatasi(yanit.kod, m.firmaAskida(yanit.json.optString("name", "")))
        }
        if (durum == "provisioning") {
            throw ApiHatasi(yanit.kod, m.firmaKuruluyor)
        }
        // Trailing slashes are stripped so callers can append "/api/..." directly; a value ending
        // in "/" or "//" loses those characters. A missing or blank api_url fails here.
        val apiUrl = yanit.json.optString("api_url")
            .trimEnd('/')
            .ifBlank { throw ApiHatasi(yanit.kod, m.firmaAdresiYok) }
        // A missing or blank "name" falls back to the normalized domain.
        Firma(
            ad = yanit.json.optString("name", temiz).ifBlank { temiz },
            apiUrl = apiUrl
        )
    }

    /** POST {api_url}/api/auth/login — kimlik ve şifreyle giriş. */
    suspend fun girisYap(
        apiUrl: String,
        kimlik: String,
        sifre: String,
    ): Giris = withContext(Dispatchers.IO) {
        // Only the identifier is trimmed; the password is sent exactly as typed.
        val govde = JSONObject()
            .put("identifier", kimlik.trim())
            .put("password", sifre)
            .toString()
        val yanit = ham("POST", "$apiUrl/api/auth/login", null, govde)
        if (yanit.kod !in 200..299) {
            // The server's own message is preferred, and the localized text is used only when it
            // is missing or blank.
            throw ApiHatasi(yanit.kod, yanit.json.optString("message").ifBlank { m.girisBasarisiz })
        }
        val token = yanit.json.optString("access_token")
            .ifBlank { throw ApiHatasi(yanit.kod, m.girisBeklenmeyen) }

        // Kullanıcı kimliği: yanıttaki "user" nesnesinden, yoksa JWT'nin
        // sub claim'inden.
        val user = yanit.json.optJSONObject("user")
        // optString returns "" for a missing id, so takeIf sends that case to the token's sub
        // claim. If neither gives an id, the login counts as failed even though a token was
        // issued.
        val kullaniciId = user?.optString("id")?.takeIf { it.isNotBlank() }
            ?: Oturum.jwtSub(token)
            ?: throw ApiHatasi(yanit.kod, m.girisKullaniciYok)
        // Missing or blank names are dropped, so only first_name yields that name with no trailing
        // space, and no names yield "".
        val ad = listOfNotNull(user?.optString("first_name"), user?.optString("last_name"))
            .filter { it.isNotBlank() }
            .joinToString(" ")
        Giris(token = token, kullaniciId = kullaniciId, ad = ad)
    }

    /** API çağrısı: yol "/api" öneki olmadan verilir. 401'de token bir kez
     *  yenilenip istek tekrarlanır; geçici yenileme hatasında AgHatasi,
     *  aksi halde [OturumHatasi] fırlar. */
    suspend fun istek(yontem: String, yol: String, govde: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // The session is read on every call, so a token refreshed by an earlier call is picked
            // up here.
            val s = Konum.oturumOku(ctx)
            val apiUrl = s.apiUrl ?: throw OturumHatasi()
            val token0 = s.token ?: throw OturumHatasi()

            var y = ham(yontem, "$apiUrl/api$yol", token0, govde?.toString())
            // There is exactly one retry. A 401 on the retried request is treated as a lost
            // session.
            if (y.kod == 401) {
                // Only the result type of tokenYenile is used; the new token is taken from storage
                // after a refresh.
                val token = when (Konum.tokenYenile(ctx, token0)) {
                    is Oturum.Sonuc.Yenilendi -> Konum.oturumOku(ctx).token ?: throw OturumHatasi()
                    // Geçici refresh hatası oturumu SİLMEMELİ.
                    is Oturum.Sonuc.Gecici -> throw AgHatasi("token yenilenemedi (geçici)")
                    else -> throw OturumHatasi()
                }
                y = ham(yontem, "$apiUrl/api$yol", token, govde?.toString())
                if (y.kod == 401) throw OturumHatasi()
            }
            if (y.kod !in 200..299) {
                // message may be a string or an array of validation texts. ["a","b"] becomes "a,
                // b", and any other type falls back to the generic status message.
                val dogrulama = when (val mesaj = y.json.opt("message")) {
                    is String -> mesaj
                    is JSONArray ->
                        (0 until mesaj.length()).joinToString(", ") { mesaj.optString(it) }
                    else -> null
                }
                // Sunucu mesajı yoksa dile bağlı genel mesaj
                throw ApiHatasi(y.kod, dogrulama?.takeIf { it.isNotBlank() } ?: m.sunucuHatasi(y.kod))
            }
            return@withContext y.json
        }

    /** Bildirim anahtarını (FCM token) sunucuya yeniden gönderir: kayıt imzası silinir, Push.kaydet yeniden yazar. */
    fun bildirimAnahtarlariniGonder(c: Context) {
        // The marker is removed before Push.kaydet runs, so that call finds no stored
        // registration.
        c.getSharedPreferences("kolaysurucu", Context.MODE_PRIVATE).edit().remove("fcm_kayitli").apply()
        Push.kaydet(c)
    }

    /** Oturumsuz GET: (durum, JSON gövde) döner. */
    suspend fun oturumsuzGet(adres: String): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            // The status is not checked here; the caller interprets it. Connection failures still
            // come out as AgHatasi.
            val y = ham("GET", adres, null, null)
            y.kod to y.json
        }

    /** Çok parçalı dosya yükleme: POST {base}/api{yol}, dosya "file"
     *  alanında. 401'de token yenilenip bir kez daha denenir. */
    suspend fun dosyaYukle(
        yol: String,
        dosya: File,
        ad: String,
        mime: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        val s = Konum.oturumOku(ctx)
        val apiUrl = s.apiUrl ?: throw OturumHatasi()
        val token0 = s.token ?: throw OturumHatasi()

        var y = gonder(apiUrl, yol, ad, mime, dosya, token0)
        if (y.kod == 401) {
            // Only Yenilendi retries. A temporary refresh failure is a network error, as in istek;
            // any other result leaves y at 401 and ends in OturumHatasi.
            val yenileme = Konum.tokenYenile(ctx, token0)
            if (yenileme is Oturum.Sonuc.Gecici) throw AgHatasi("token yenilenemedi (geçici)")
            if (yenileme is Oturum.Sonuc.Yenilendi) {
                val token = Konum.oturumOku(ctx).token ?: throw OturumHatasi()
                y = gonder(apiUrl, yol, ad, mime, dosya, token)
            }
            // This also ends the case where the refreshed token still gets a 401.
            if (y.kod == 401) throw OturumHatasi()
        }
        // Unlike istek, only a string message is used; an array message falls back to the generic
        // text.
        if (y.kod !in 200..299) {
            throw ApiHatasi(y.kod, y.json.optString("message").ifBlank { m.sunucuHatasi(y.kod) })
        }
        y.json
    }

    private fun gonder(
        base: String, yol: String, ad: String, mime: String, dosya: File, token: String,
    ): Yanit {
        // The boundary varies per call through nanoTime. Double quotes are removed from the file
        // name so it cannot close the quoted filename header early.
        val sinir = "----kolaysurucu${System.nanoTime()}"
        val baglanti = try {
            URL("$base/api$yol").openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw AgHatasi("adres açılamadı")
        }
        try {
            baglanti.apply {
                requestMethod = "POST"
                connectTimeout = BAGLAN_MS
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", ajan)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$sinir")
            }
            baglanti.outputStream.use { os ->
                os.write(
                    ("--$sinir\r\nContent-Disposition: form-data; name=\"file\"; " +
                        "filename=\"${ad.replace("\"", "")}\"\r\nContent-Type: $mime\r\n\r\n")
                        .toByteArray()
                )
                // The file is copied in chunks between the part header and the closing boundary;
                // the trailing "--" marks the last part.
                FileInputStream(dosya).use { it.copyTo(os) }
                os.write("\r\n--$sinir--\r\n".toByteArray())
            }
            val kod = baglanti.responseCode
            // Error statuses put their body in errorStream, which can be null, so the body becomes
            // "".
            val akis = if (kod in 200..399) baglanti.inputStream else baglanti.errorStream
            val gvd = akis?.bufferedReader()?.use { it.readText() } ?: ""
            // Unlike ham, an unparseable body gives an empty object even on 2xx, and array bodies
            // are not wrapped.
            return Yanit(kod, runCatching { JSONObject(gvd) }.getOrDefault(JSONObject()))
        } catch (e: IOException) {
            throw AgHatasi(e.message ?: "ağ")
        } finally {
            // disconnect runs on success and on every failure path.
            baglanti.disconnect()
        }
    }

    /** Ham HTTP: ağ hatasında AgHatasi; yanıtı durum kodu ve JSON gövdesiyle
     *  döner, sonucu yorumlamaz. */
    internal fun ham(yontem: String, adres: String, token: String?, govde: String?): Yanit {
        // Failures here, such as a malformed address, become AgHatasi, so callers handle a single
        // network error type.
        val b: HttpURLConnection = try {
            URL(adres).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw AgHatasi("adres açılamadı: ${e.message}")
        }
        try {
            b.apply {
                requestMethod = yontem
                connectTimeout = BAGLAN_MS
                readTimeout = OKU_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", ajan)
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // doOutput and Content-Type must be set before outputStream is opened; the body is
                // written as UTF-8 bytes.
                if (govde != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(govde.toByteArray()) }
                }
            }
            // Reading responseCode sends the request if it has not gone yet and waits for the
            // status line.
            val kod = b.responseCode
            // 2xx/3xx → gövde inputStream'den; 4xx/5xx → errorStream'den.
            val akis = if (kod in 200..399) b.inputStream else b.errorStream
            val gvd = akis?.bufferedReader()?.use { it.readText() } ?: ""
            val govdeKirp = gvd.trim()
            // Boş gövde veya "null" boş nesne sayılır; ayrıştırılamayan gövde
            // başarılı yanıtta hata, diğer durumlarda boş nesne olur.
            return Yanit(kod, try {
                when {
                    // "" and "null" give {}; "[1,2]" gives {"items":[1,2]}; anything else must be
                    // a JSON object.
                    govdeKirp.isEmpty() || govdeKirp == "null" -> JSONObject()
                    // Dizi gövdesi "items" anahtarı altında sarmalanır.
                    govdeKirp.startsWith("[") -> JSONObject().put("items", JSONArray(govdeKirp))
                    else -> JSONObject(govdeKirp)
                }
            } catch (e: Exception) {
                // Non-JSON on a 2xx is treated as a network error. On error statuses an empty
                // object lets callers fall back to generic messages.
                if (kod in 200..299) throw AgHatasi("sunucudan JSON olmayan yanıt") else JSONObject()
            })
        } catch (e: IOException) {
            // Timeouts are IOExceptions too, so they surface as AgHatasi; the class name is used
            // when there is no message.
            throw AgHatasi(e.message ?: e.javaClass.simpleName)
        } finally {
            b.disconnect()
        }
    }
}

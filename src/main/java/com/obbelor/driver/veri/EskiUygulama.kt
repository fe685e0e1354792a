/*
 * Carries data from an older app's key-value SQLite store into this app once. devral reads every
 * row into a map, fills local settings that are still empty, and imports an old token when no
 * session exists. It then turns the offline step queue into Depo items and the photo queue into
 * Foto entries, and writes old GPS pings to a JSON file stamped with the current session's api and
 * uid. bekleyenleriGonder later posts that file in batches, only when benim matches the stamps to
 * the session active at send time, and then deletes it.
 */
package com.obbelor.driver.veri

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.obbelor.konum.Konum
import com.obbelor.konum.Oturum
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Eski RN uygulamasından tek seferlik devir. AsyncStorage =
 * `databases/RKStorage` → tablo `catalystLocalStorage(key,value)`.
 * Okunamazsa sessizce atlanır.
 */
object EskiUygulama {

    /**
     * Preference flag that makes devral a no-op once it is set; it is set when the database file
     * is missing or after a full import.
     */
    private const val ISARET = "rn_devir_v1"
    /**
     * Matches step-completion paths and captures the step id, e.g. "/tasks/42/complete" gives
     * "42", while "/tasks/42/complete?x=1" does not match because of the end anchor.
     */
    private val ADIM_YOLU = Regex("^/tasks/([^/?]+)/complete\$")

    /** Eski RN depolarını oku ve devral. */
    fun devral(c: Context) {
        val pref = c.getSharedPreferences("kolaysurucu", Context.MODE_PRIVATE)
        if (pref.getBoolean(ISARET, false)) return
        val dosya = c.getDatabasePath("RKStorage")
        // With no old database there is nothing to import, so the flag is set right away.
        if (!dosya.exists()) {
            pref.edit().putBoolean(ISARET, true).apply()
            return
        }

        val eski = HashMap<String, String>()
        // If the database cannot be opened or queried, devral returns before setting the flag, so
        // the import is tried again on the next call.
        try {
            SQLiteDatabase.openDatabase(
                dosya.path, null, SQLiteDatabase.OPEN_READONLY
            ).use { dbc ->
                dbc.rawQuery("SELECT key, value FROM catalystLocalStorage", null)
                    .use { satir ->
                        while (satir.moveToNext()) {
                            // A null value is stored as an empty string, so later lookups see the
                            // key as present.
                            eski[satir.getString(0)] = satir.getString(1) ?: ""
                        }
                    }
            }
        } catch (_: Exception) {
            // Okunamıyor → sessizce atla.
            return
        }

        // ── Oturum + ayarlar ───────────────────────────────────────────────────
        val y = Yerel(c)
        // Old values only fill settings that are still null, so anything already saved locally
        // wins.
        eski["ks3_firm"]?.let { if (y.firmaAdi == null) y.firmaAdi = it }
        eski["ks3_domain"]?.let { if (y.alanAdi == null) y.alanAdi = it }
        eski["ks3_api_url"]?.let { if (y.firmaApi == null) y.firmaApi = it }
        if (y.surucuAdi.isNullOrBlank()) {
            eski["ks3_user"]?.let {
                // The driver name joins first_name and last_name with blanks dropped, e.g.
                // first_name "X" with a blank last_name gives "X"; unparsable JSON leaves the name
                // unchanged.
                runCatching { JSONObject(it) }.getOrNull()?.let { u ->
                    y.surucuAdi = listOf(u.optString("first_name"), u.optString("last_name"))
                        .filter { s -> s.isNotBlank() }.joinToString(" ")
                }
            }
        }
        if (y.konumRizasi == null) {
            // Only the two accepted consent values are copied; any other stored value is ignored.
            eski["ks3.konumRizasi"]?.takeIf { it == "evet" || it == "hayir" }?.let {
                y.konumRizasi = it
            }
        }

        // Oturum yoksa eski token Konum ayarlarına aktarılır.
        val oturum = Konum.oturumOku(c)
        val tApi = eski["ks3_api_url"]
        val tTok = eski["ks3_token"]
        // The old token is imported only when there is no current session token, an old API URL
        // exists and the token is not blank.
        if (oturum.token == null && tApi != null && !tTok.isNullOrBlank()) {
            // The user id comes from the old user JSON's "id", falling back to Oturum.jwtSub of
            // the token when that id is blank or missing.
            val tUid = eski["ks3_user"]?.let {
                runCatching { JSONObject(it).optString("id") }.getOrNull()
                    ?.takeIf { u -> u.isNotBlank() } ?: Oturum.jwtSub(tTok)
            } ?: Oturum.jwtSub(tTok)
            runCatching { Konum.ayarGuncelle(c, Konum.Ayarlar(tApi, tTok, tUid)) }
        }

        // The session is read again so that a token imported just above is used for stamping the
        // queues.
        val oturum2 = Konum.oturumOku(c)

        // ── Adım kuyruğu → yerel kuyruk (uid/api damgalı) ──────────────────────
        val ogeler = mutableListOf<Depo.KuyrukOgesi>()
        eski["ks3_offline_queue"]?.let { ham ->
            runCatching { JSONArray(ham) }.getOrNull()?.let { dizi ->
                for (i in 0 until dizi.length()) {
                    val o = dizi.optJSONObject(i) ?: continue
                    val yol = o.optString("path").takeIf { it.isNotBlank() } ?: continue
                    val metot = o.optString("method").takeIf { it.isNotBlank() } ?: "POST"
                    val govde = o.optString("body")
                    // An entry with no uid of its own and no current session user is dropped; the
                    // same holds for api on the next line.
                    val uid = str(o, "uid") ?: oturum2.kullanici ?: continue
                    val api = str(o, "api") ?: oturum2.apiUrl ?: continue
                    // Without an id the key is built from queued_at, method and path, e.g.
                    // "rn-t1:POST:/x".
                    val kimlik = "rn-" + (str(o, "id")
                        ?: (o.optString("queued_at") + ":" + metot + ":" + yol))
                    val id = ADIM_YOLU.find(yol)?.groupValues?.get(1)
                    // Only POSTs to a completion path become step items; every other entry is kept
                    // as a raw request with its method, path and body.
                    if (id != null && metot == "POST") {
                        // /tasks/:id/complete — eski gövdeden payload'u çıkar.
                        val g = runCatching { JSONObject(govde) }.getOrNull()
                        ogeler += Depo.KuyrukOgesi(
                            qid = kimlik,
                            kayitId = "",
                            adimId = id,
                            adimAdi = o.optString("etiket"),
                            pin = g?.let { str(it, "pin") },
                            tamamlanmaAn = g?.let { str(it, "client_completed_at") }
                                ?: o.optString("queued_at"),
                            kullanici = uid,
                            apiUrl = api,
                        )
                    } else {
                        // Ham istek.
                        ogeler += Depo.KuyrukOgesi(
                            qid = kimlik,
                            kayitId = "",
                            adimId = "",
                            adimAdi = o.optString("etiket"),
                            pin = null,
                            tamamlanmaAn = o.optString("queued_at"),
                            kullanici = uid,
                            apiUrl = api,
                            yontem = metot,
                            yol = yol,
                            govde = govde,
                        )
                    }
                }
            }
        }
        Depo.al(c).eskiOgeleriEkle(ogeler)

        // ── Foto kuyruğu → disk + foto kuyruğu ─────────────────────────────────
        eski["ks3_photo_queue"]?.let { ham ->
            runCatching { JSONArray(ham) }.getOrNull()?.let { dizi ->
                val temiz = JSONArray()
                for (i in 0 until dizi.length()) {
                    val o = dizi.optJSONObject(i) ?: continue
                    val uri = o.optString("uri").removePrefix("file://")
                    if (uri.isBlank() || !File(uri).exists()) continue
                    o.put("yerel", uri)
                    // Sahipsiz foto olmasın diye kimlik damgaları — sahibini göremiyorsak
                    // bugünkü oturuma alınır.
                    if (o.isNull("uid") && oturum2.kullanici != null) o.put("uid", oturum2.kullanici)
                    if (o.isNull("api") && oturum2.apiUrl != null) o.put("api", oturum2.apiUrl)
                    temiz.put(o)
                }
                if (temiz.length() > 0) Foto.al(c).eskileriEkle(temiz)
            }
        }

        // ── GPS tamponu → eski_konum_tamponu.json ──────────────────────────────
        val pingler = JSONArray()
        eski["ks3_gps_segs"]?.let { segsHam ->
            runCatching { JSONArray(segsHam) }.getOrNull()?.let { segs ->
                for (s in 0 until segs.length()) {
                    // Each segment entry is turned into a string and used as another key in the
                    // same map, whose value holds a JSON array of pings.
                    val key = "" + segs.opt(s)
                    val satir = eski[key] ?: continue
                    runCatching { JSONArray(satir) }.getOrNull()?.let { dizi ->
                        for (i in 0 until dizi.length()) {
                            pingler.put(dizi.optJSONObject(i) ?: continue)
                        }
                    }
                }
            }
        }
        if (pingler.length() > 0) {
            // Parçanın sahibini damgala — gönderici benim() ile süzer.
            dosya(c, "eski_konum_tamponu.json").writeText(
                JSONObject()
                    .put("api", oturum2.apiUrl ?: JSONObject.NULL)
                    .put("uid", oturum2.kullanici ?: JSONObject.NULL)
                    .put("pings", pingler)
                    .toString()
            )
        }

        // The flag is set only after all queues have been handed over.
        pref.edit().putBoolean(ISARET, true).apply()
        runCatching { Foto.al(c).yayinla() }
    }

    private fun dosya(c: Context, ad: String) =
        File(c.filesDir, ad)

    private fun benim(c: Context, uid: String?, api: String?): Boolean {
        val o = Konum.oturumOku(c)
        if (uid != null && uid != o.kullanici) return false
        if (api != null && api.trimEnd('/') != o.apiUrl?.trimEnd('/')) return false
        return true
    }

    /** Bekleyen eski-GPS parçasını bugünkü oturuma gönder (gps/batch). */
    suspend fun bekleyenleriGonder(c: Context, api: Api) {
        val f = dosya(c, "eski_konum_tamponu.json")
        if (!f.exists()) return
        val k = runCatching { JSONObject(f.readText()) }.getOrNull()
        if (k == null) { f.delete(); return }
        // When the stamps belong to another session the file is kept, not deleted, and is checked
        // again on a later call.
        if (!benim(c, str(k, "uid"), str(k, "api"))) return
        val dizi = k.optJSONArray("pings") ?: JSONArray()
        var i = 0
        while (i < dizi.length()) {
            val parca = JSONArray()
            // Pings are posted 200 at a time, e.g. 450 pings go out as 200, 200 and 50.
            val son = minOf(i + 200, dizi.length())
            for (j in i until son) parca.put(dizi.get(j))
            api.istek("POST", "/gps/batch", JSONObject().put("pings", parca))
            i += 200
        }
        // The file is deleted only after every batch call has returned.
        f.delete()
    }
}

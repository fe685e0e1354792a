/*
 * Seeds the old app's storage as a signed-in app with one queued step, one photo and 300 pings,
 * then runs KolayUygulama.onCreate as a process start would. It opens the UI and waits until the
 * stub has received the step with its original completion time, the photo tied to t11 and all 300
 * pings under u1. A second start without removing the marker must take nothing over.
 */
package com.obbelor.driver

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Yerel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The first start after an update from the old app: its storage is taken over once. */
@RunWith(RobolectricTestRunner::class)
class EskiUygulamaTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun eskiUygulamaninVerileriBirKezDevralinir() {
        val foto = File(app.cacheDir, "rn.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Builds n pings with t values starting at ilk; the two segments cover 0..149 and
        // 150..299.
        fun pingler(n: Int, ilk: Int) = JSONArray((ilk until ilk + n).map { JSONObject().put("lat", 41.0).put("lng", 29.0).put("t", it) }).toString()
        // The old app, signed in, with a step, a photo and 300 location pings that never went out.
        eskiDepo("ks3_firm" to "Demo Lojistik", "ks3_domain" to "demo-lojistik", "ks3_api_url" to stub.adres + "/",
            "ks3_user" to """{"id":"u1","first_name":"Ali","last_name":"Yılmaz"}""", "ks3.konumRizasi" to "evet",
            "ks3_token" to stub.token(),
            "ks3_offline_queue" to """[{"id":"q1","path":"/tasks/t11/complete","method":"POST","etiket":"İşi kabul et",
                "body":"{\"client_completed_at\":\"2025-01-02T03:04:05.000Z\"}","queued_at":"2025-01-02T03:04:06.000Z"}]""",
            "ks3_photo_queue" to """[{"uri":"file://${foto.path}","recordId":"r1","taskId":"t11","name":"rn.jpg","mime":"image/jpeg"}]""",
            "ks3_gps_segs" to """["ks3_gps_seg_1","ks3_gps_seg_2"]""", "ks3_gps_seg_1" to pingler(150, 0), "ks3_gps_seg_2" to pingler(150, 150))
        // Marks the tour as seen before the start-up.
        Yerel(app).turGoruldu = true
        // Set up before onCreate, so work queued at start goes to this test's WorkManager.
        isYoneticisiKur(app)
        acilis()
        kural.activityRule.scenario.recreate()   // the app opens after its start-up
        kural.dokun(Tr.sonra)
        kural.bekle("REF-1001")
        kural.bekle("Ali Yılmaz · Demo Lojistik")
        // Reports the network as up on each poll, for up to 15 seconds, until both pings and the
        // file have arrived.
        kural.waitUntil(15_000) { agDurumu(true); stub.durum().getJSONArray("gps_batch").length() == 300 && stub.durum().getJSONArray("files").length() == 1 }
        val tamam = stub.durum().getJSONArray("completions").getJSONObject(0)
        assertEquals("t11" to "2025-01-02T03:04:05.000Z", tamam.getString("task_id") to tamam.getJSONObject("body").getString("client_completed_at"))
        assertEquals("t11", stub.durum().getJSONArray("files").getJSONObject(0).getString("task_id"))
        // The last ping carries u1, the id from ks3_user.
        assertEquals("u1", stub.durum().getJSONArray("gps_batch").getJSONObject(299).getString("user"))
        // The next start takes over nothing again.
        acilis(isaretiSil = false)
        // With the marker still set, the queue stays empty and no ping buffer is written.
        assertTrue(Depo.al(app).kuyrukOku().isEmpty())
        assertFalse(File(app.filesDir, "eski_konum_tamponu.json").exists())
    }

    /** KolayUygulama's start-up, as a process start runs it; before the first one after the update the marker isn't there yet. */
    private fun acilis(isaretiSil: Boolean = true) {
        // Waits for any earlier start-up thread so removing the marker doesn't race with it.
        baslangicBitsin()
        // commit writes synchronously, before onCreate reads the marker.
        if (isaretiSil) app.getSharedPreferences("kolaysurucu", 0).edit().remove("rn_devir_v1").commit()
        (app as KolayUygulama).onCreate()
        // Waits for the start-up thread that this onCreate began.
        baslangicBitsin()
    }
}

/**
 * Joins every live thread named "kolay-acilis", up to 15 seconds each; if there is none it returns
 * at once.
 */
fun baslangicBitsin() = Thread.getAllStackTraces().keys.filter { it.name == "kolay-acilis" }.forEach { it.join(15_000) }

/** The old app's AsyncStorage: databases/RKStorage, table catalystLocalStorage(key, value). */
fun eskiDepo(vararg anahtarlar: Pair<String, String>, tablo: String = "catalystLocalStorage") {
    // mkdirs because a fresh app may not have a databases directory yet.
    val f = ApplicationProvider.getApplicationContext<Application>().getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
        db.execSQL("CREATE TABLE $tablo (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // Values are bound arguments, so JSON with quotes needs no escaping.
        anahtarlar.forEach { (k, v) -> db.execSQL("INSERT INTO $tablo VALUES (?, ?)", arrayOf(k, v)) }
    }
}

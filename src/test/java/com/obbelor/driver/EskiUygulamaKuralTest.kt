/*
 * Seeds the old app's RKStorage table with chosen key values and runs EskiUygulama.devral. It then
 * checks what ended up in Yerel, in the Konum session, in Depo's queue, in Foto's items and in
 * eski_konum_tamponu.json, and that the rn_devir_v1 marker was set. The second test covers a
 * missing table and broken JSON values.
 */
package com.obbelor.driver

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.EskiUygulama
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** How each key of the old app's storage is read. */
@RunWith(RobolectricTestRunner::class)
class EskiUygulamaKuralTest {
    @get:Rule
    val stub = StubSunucu()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read again on each access, so it shows the marker as stored after devral.
     */
    private val isaret get() = app.getSharedPreferences("kolaysurucu", 0).getBoolean("rn_devir_v1", false)

    /**
     * A token with only a sub in its URL-safe, unpadded payload; the parts around it are
     * placeholders.
     */
    private fun jwt(sub: String) = "x." + Base64.encodeToString(JSONObject().put("sub", sub).toString().toByteArray(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".y"

    @Before
    fun ilkAcilis() {
        baslangicBitsin()
        // Waits for the start-up thread and then removes the marker, so devral runs as on the
        // first start after the update.
        app.getSharedPreferences("kolaysurucu", 0).edit().remove("rn_devir_v1").commit()
    }

    @Test
    fun herAnahtarKurallarinaGoreAlinir() {
        val foto = File(app.cacheDir, "a.jpg").apply { writeText("x") }
        // This photo exists but has no recordId.
        val kayitsiz = File(app.cacheDir, "b.jpg").apply { writeText("x") }
        Yerel(app).firmaAdi = "Yeni Firma"
        // The queue holds a full step completion, a chat entry without an id, an entry without a
        // path, and a non-object.
        eskiDepo("ks3_firm" to "Eski Firma", "ks3_domain" to "eski", "ks3_api_url" to "http://eski/",
            "ks3_user" to """{"id":"","first_name":"Ali","last_name":" "}""", "ks3.konumRizasi" to "belki",
            "ks3_token" to jwt("u7"),
            "ks3_offline_queue" to """[{"id":"a","path":"/tasks/t1/complete","method":"POST","etiket":"Teslim",
                "body":"{\"pin\":\"1234\",\"client_completed_at\":\"C1\"}","queued_at":"Q1"},
              {"path":"/chat","body":"{\"body\":\"x\"}","queued_at":"Q2","uid":"u9","api":"http://b"},
              {"id":"c","method":"POST"}, "bozuk"]""",
            "ks3_photo_queue" to """[{"uri":"file://${foto.path}","recordId":"r1","taskId":"t1"},
              {"uri":"/yok.jpg","recordId":"r1"}, {"uri":"${kayitsiz.path}"}]""",
            "ks3_gps_segs" to """["s1","s2","s3"]""", "s1" to """[{"lat":1},{"lat":2},5]""", "s2" to "[bozuk")
        EskiUygulama.devral(app)
        val y = Yerel(app)
        // Settings the new app already holds are kept; a name without blank parts; consent only "evet"/"hayir".
        assertEquals(listOf("Yeni Firma", "eski", "http://eski/", "Ali", null), listOf(y.firmaAdi, y.alanAdi, y.firmaApi, y.surucuAdi, y.konumRizasi))
        // No user id: the session's user comes from the token.
        assertEquals(Konum.OturumBilgisi("http://eski", jwt("u7"), "u7"), Konum.oturumOku(app))
        // Entry a becomes "rn-a" with its pin and times, the token's user and the API URL without
        // its trailing slash. The chat entry gets an id from queued_at, method and path, and keeps
        // its own uid and api; the other two entries are dropped.
        assertEquals(listOf(
            Depo.KuyrukOgesi("rn-a", "", "t1", "Teslim", "1234", "C1", "u7", "http://eski"),
            Depo.KuyrukOgesi("rn-Q2:POST:/chat", "", "", "", null, "Q2", "u9", "http://b", "POST", "/chat", """{"body":"x"}"""),
        ), Depo.al(app).kuyrukOku())
        val f = Foto.al(app).ogeler.value.single()
        assertEquals(listOf(foto.path, "r1", "t1", "u7", "http://eski", true), listOf(f.yol, f.kayitId, f.adimId, f.kullanici, f.apiUrl, f.eski))
        val pingler = JSONObject(File(app.filesDir, "eski_konum_tamponu.json").readText())
        // s1 gives 2 pings because the bare number is dropped; s2 is broken and s3 is missing.
        assertEquals(listOf("u7", "http://eski", 2), listOf(pingler.get("uid"), pingler.get("api"), pingler.getJSONArray("pings").length()))
        assertTrue(isaret)
    }

    @Test
    fun bozukDepoAcilisiDurdurmaz() {
        // No such table: nothing is taken, the start goes on.
        eskiDepo("ks3_firm" to "F", tablo = "baska")
        EskiUygulama.devral(app)
        assertNull(Yerel(app).firmaAdi)
        // Deleted so the next eskiDepo can create the table again.
        app.getDatabasePath("RKStorage").delete()
        // Broken JSON values are passed over; a session already on the phone stays.
        Konum.ayarGuncelle(app, Konum.Ayarlar("http://yeni", jwt("u5"), "u5"))
        eskiDepo("ks3_firm" to "F", "ks3_user" to "{", "ks3_offline_queue" to "[", "ks3_photo_queue" to "x",
            "ks3_gps_segs" to "{", "ks3_api_url" to "http://eski", "ks3_token" to jwt("u7"))
        EskiUygulama.devral(app)
        // The firm is taken, the broken user gives no name, and the existing session u5 is kept
        // over the token's u7.
        assertEquals(listOf("F", null, "u5"), listOf(Yerel(app).firmaAdi, Yerel(app).surucuAdi, Konum.oturumOku(app).kullanici))
        assertTrue(Depo.al(app).kuyrukOku().isEmpty())
        assertFalse(File(app.filesDir, "eski_konum_tamponu.json").exists())
        // The marker is set even though some values were broken.
        assertTrue(isaret)
    }
}

/*
 * Runs location tracking through MainActivity under Compose against StubSunucu. takipBaslat
 * assigns a job whose first task is done, signs in, confirms the tracking notice and builds the
 * service that Robolectric recorded as started. The test then feeds a GPS fix, takes the job back
 * on the stub and refreshes, and checks that the fix is uploaded and the service leaves the
 * foreground. konumVer and bekleKi, defined here at top level, are the helpers the engine tests in
 * this package share.
 */
package com.obbelor.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import com.obbelor.konum.KonumServisi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Location tracking as a driver meets it: a started job starts the engine, fixes go to the server. */
@RunWith(RobolectricTestRunner::class)
class KonumTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A started job on the list, sign-in with consent and location permission: the notice shows and the service runs. */
    private fun takipBaslat(): KonumServisi {
        // One COMPLETED task and one still open, so the job is a started one.
        stub.admin("assign", JSONObject("""{"record": {"id": "r9", "values": {"reference_no": "REF-9001"},
            "tasks": [{"id": "t91", "name": "Yükle", "status": "COMPLETED"}, {"id": "t92", "name": "Teslim et"}]}}"""))
        isYoneticisiKur(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        agDurumu(true)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.bekle(Tr.konumKaydiBasladi, ms = 20_000)
        kural.dokun(Tr.tamam)
        // The start request that tracking made; building the service from this intent gives it the
        // same extras.
        val niyet = shadowOf(app).nextStartedService
        assertEquals(KonumServisi::class.java.name, niyet.component?.className)
        servis = Robolectric.buildService(KonumServisi::class.java, niyet).create().startCommand(0, 1)
        // Returns only once the service has logged a konum event.
        kural.waitUntil(10_000) { Konum.olaylar(app, 20).any { it["tur"] == "konum" } }
        return servis!!.get()
    }

    /**
     * Kept so servisiKapat can destroy it after each test; null when takipBaslat never reached the
     * build.
     */
    private var servis: ServiceController<KonumServisi>? = null

    @After
    fun servisiKapat() { runCatching { servis?.destroy() } }

    @Test
    fun baslamisIsinKonumlariSunucuyaGider() {
        val servis = takipBaslat()
        assertNotNull(shadowOf(servis).lastForegroundNotification)
        kural.bekle(Tr.takipAcik)
        konumVer(41.01, 29.02)
        // One fix stored and not yet sent while the job is still running.
        kural.waitUntil(10_000) { Konum.durum(app)["bekleyen"] == 1L }
        // The office takes the job back: no started job is left, tracking stops and sends what it kept.
        val kalan = stub.durum().getJSONArray("records").let { r -> JSONArray((0 until r.length()).map { r.getJSONObject(it) }.filter { it.getString("id") != "r9" }) }
        // The stub's records become all but r9, so the refresh finds no started job.
        stub.admin("set", JSONObject().put("records", kalan))
        kural.onNodeWithContentDescription(Tr.yenile).performClick()
        kural.waitUntil(15_000) { stub.durum().getJSONArray("locations").length() == 1 }
        val nokta = stub.durum().getJSONArray("locations").getJSONObject(0)
        // The uploaded fix carries konumVer's coordinates, source gps and the signed-in user u1.
        assertEquals(listOf(41.01, 29.02, "gps", "u1"), listOf(nokta.getDouble("lat"), nokta.getDouble("lng"), nokta.getString("source"), nokta.getString("user")))
        assertEquals(false, Konum.durum(app)["aktif"])
        // kapaniyor and onPlanda are read from the service itself and change after the upload, so
        // this waits for them instead of asserting.
        kural.waitUntil(10_000) { servis.kapaniyor && !servis.onPlanda }
    }
}

/** A fix as Android's GPS provider hands it. */
fun konumVer(lat: Double, lng: Double) {
    val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        // elapsedRealtimeNanos comes from SystemClock, which bekleKi and the tests move forward
        // through ShadowSystemClock.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** Waits for a condition without a compose rule; the main looper runs and the device's clock moves on meanwhile. */
fun bekleKi(ms: Long = 15_000, kosul: () -> Boolean) {
    // The deadline is in real time; each pass also sleeps 50 ms and moves the shadow clock by 50
    // ms, so timers in the app move forward while the test waits.
    val son = System.currentTimeMillis() + ms
    while (!kosul()) {
        // check throws IllegalStateException with the wait length when the time runs out, failing
        // the test.
        check(System.currentTimeMillis() < son) { "koşul $ms ms içinde sağlanmadı" }
        // Idling the main looper runs posted work and broadcasts that the condition may depend on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(50)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50))
    }
}

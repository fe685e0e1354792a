package com.obbelor.driver

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.KonumServisi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class KonumTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun baslamisIsKonumlariSunucuya() {
        stub.admin("assign", JSONObject("""{"record": {"id": "r9", "values": {"reference_no": "REF-9001"},
            "tasks": [{"id": "t91", "name": "Yükle", "status": "COMPLETED"}, {"id": "t92", "name": "Teslim et"}]}}"""))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.bekle(Tr.konumKaydiBasladi, ms = 20_000)
        val niyet = shadowOf(app).nextStartedService
        println("servis niyeti: $niyet")
        val servis = Robolectric.buildService(KonumServisi::class.java, niyet).create().startCommand(0, 1).get()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        Thread.sleep(500)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.0; longitude = 29.0; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        Thread.sleep(500)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        try { kural.waitUntil(20_000) { stub.durum().getJSONArray("locations").length() > 0 } } finally {
            println("olaylar: " + com.obbelor.konum.Konum.olaylar(app, 50).joinToString("\n"))
            println("durum: " + com.obbelor.konum.Konum.durum(app))
        }
        println("konumlar: " + stub.durum().getJSONArray("locations"))
        println("olaylar: " + com.obbelor.konum.Konum.olaylar(app, 50))
    }
}

package com.obbelor.driver

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.KonumServisi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Job detail (IsEkrani) against the stub: the steps of a job, and a completion made offline. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class IsEkraniTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Taps the button (a clickable node) with this text; a step's title repeats the text of its button. */
    private fun dugme(metin: String) {
        val m = hasText(metin) and hasClickAction()
        kural.waitUntil(15_000) { kural.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        kural.onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        kural.waitForIdle()
    }

    private fun titresim(): LongArray? =
        shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator).pattern

    private fun durumlar(kayit: String): List<String> {
        val r = stub.durum().getJSONArray("records").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getString("id") == kayit }.getJSONArray("tasks")
        return (0 until r.length()).map { r.getJSONObject(it).optString("status", "PENDING") }
    }

    @Test
    fun isinAdimlariSunucudaTamamlanir() {
        agDurumu(true)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.dokun("REF-1001")
        kural.bekle(Tr.adimSiradaki(1, 6))
        dugme(Tr.dIsiKabulEt)
        kural.bekle(Tr.konumKaydiBasladi)
        kural.dokun(Tr.tamam)
        // Heading for the loading point: the record's company and address, directions to the route's first point.
        kural.bekle("Ege Un A.Ş.\nKemalpaşa OSB, İzmir")
        dugme(Tr.yolTarifi)
        val harita = shadowOf(kural.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, harita.action)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=38.430000%2C27.420000&travelmode=driving", harita.dataString)
        dugme(Tr.dYolaCiktim)
        // The PIN step: a wrong PIN shows the server's message, with the error's vibration.
        kural.bekle(Tr.pinYaz)
        kural.yaz(0, "1111")
        dugme(Tr.dOnayla)
        kural.bekle("PIN hatalı, tekrar deneyin")
        assertArrayEquals(longArrayOf(0, 180, 100, 180), titresim())
        kural.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("4321")
        dugme(Tr.dOnayla)
        // The photo step, passed without a photo as its dialog allows.
        kural.bekle(Tr.adimFotoBaslik)
        dugme(Tr.dKaydetDevam)
        dugme(Tr.fotosuzDevam)
        dugme(Tr.dYolaCiktim)
        dugme(Tr.dIsiBitir)
        kural.bekle(Tr.isTamamlandi())
        assertArrayEquals(longArrayOf(0, 60, 90, 60, 90, 160), titresim())
        assertEquals(List(6) { "COMPLETED" }, durumlar("r1"))
        // An earlier step, as the driver completed it; then the dispatcher's chat with the job as its context.
        dugme(Tr.oncekiAdim)
        kural.bekle(Tr.adimGecmis(6, 6))
        kural.bekle("✓ ${Tr.tamamlandi}", icinde = true)
        kural.bekle(Tr.kimSen, icinde = true)
        dugme(Tr.dispatcheraYaz)
        kural.bekle(Tr.isBaglam("REF-1001"))
    }

    @Test
    fun cevrimdisiAdimlarAgGelinceSiraylaGider() {
        stub.admin("complete", JSONObject().put("task_ids", JSONArray(listOf("t11"))))   // a started job: tracking runs
        agDurumu(true)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.bekle(Tr.konumKaydiBasladi)
        kural.dokun(Tr.tamam)
        // The host brings up the tracking service that the app started.
        Robolectric.buildService(KonumServisi::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        kural.dokun("REF-1001")
        kural.bekle(Tr.adimSiradaki(2, 6))
        // Offline: two steps queue up, the second with a PIN that only the server can check.
        stub.erisim(false)
        agDurumu(false)
        dugme(Tr.dYolaCiktim)
        kural.bekle(Tr.adimKuyrukta)
        kural.bekle(Tr.pinYaz)
        kural.yaz(0, "1111")
        dugme(Tr.dOnayla)
        kural.bekle(Tr.adimFotoBaslik)
        // The queued PIN step, looked at again: kept on the phone, not verified yet.
        dugme(Tr.oncekiAdim)
        kural.bekle(Tr.telefondaKayitli)
        kural.onNodeWithText(Tr.pinDogrulandi).assertDoesNotExist()
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.bekle(Tr.listeBayat)
        kural.bekle("3/6")
        kural.bekle(Tr.bekliyor(2))
        // The network returns: the system tells the service, the service tells the app ("ag").
        stub.erisim(true)
        agDurumu(true)
        kural.waitForIdle()
        assertEquals("PENDING", durumlar("r1")[1])                  // the service waits 5 s for the network to settle
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        kural.waitUntil(20_000) { durumlar("r1")[1] == "COMPLETED" }
        kural.bekle("PIN hatalı, tekrar deneyin", icinde = true)
        kural.bekle(Tr.redBaslik)
        kural.bekle("2/6")
        assertEquals(listOf("COMPLETED", "COMPLETED", "PENDING"), durumlar("r1").take(3))
        dugme(Tr.tamam)
        kural.waitUntil(5_000) { kural.onAllNodes(hasText(Tr.redBaslik)).fetchSemanticsNodes().isEmpty() }
    }
}

package com.obbelor.driver

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.saha.SahaTr
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The job list (IsListesiEkrani) and its vehicle card against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IsListesiTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun dugme(metin: String) {
        val m = hasText(metin) and hasClickAction()
        kural.waitUntil(15_000) { kural.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        kural.onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        kural.waitForIdle()
    }

    /** Scrolls the picker's list of trucks to the row holding this text. */
    private fun kamyonlarda(metin: String) {
        kural.onAllNodes(hasScrollToIndexAction()).filter(hasAnyDescendant(hasText("35 ABC", substring = true)))
            .onFirst().performScrollToNode(hasText(metin))
        kural.waitForIdle()
    }

    private fun simge(aciklama: String) {
        kural.onNodeWithContentDescription(aciklama).performClick()
        kural.waitForIdle()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // a phone's screen, so that both jobs show
    fun islerSunucudanSonraCevrimdisiBayat() {
        stub.admin("chat", JSONObject().put("body", "Yüklemeye saat 9'da gir"))
        stub.admin("chat", JSONObject().put("body", "Kapı 3"))
        stub.admin("set", JSONObject().put("fleet_enabled", false))
        agDurumu(true)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.bekle("REF-1002")
        for (t in listOf("REF-1001", "0/6", "İzmir → Kocaeli", "Kemalpaşa OSB, İzmir", Tr.siradaki(1, "İşi kabul et"),
                "0/2", "Bursa → Ankara", Tr.bagli)) kural.bekle(t)
        kural.bekle("2")                               // unread messages from the office
        kural.bekle("1")                               // handovers waiting for a signature
        kural.bekle(Tr.destekKapaliEtiket)             // fleet reports off for this company
        // The job opens from its card.
        kural.dokun("REF-1002")
        kural.bekle(Tr.adimSiradaki(1, 2))
        simge(Tr.geri)
        // Offline: the server out of reach, the device without a network; the list is the one kept.
        stub.erisim(false)
        agDurumu(false)
        simge(Tr.yenile)
        kural.bekle(Tr.listeBayat)
        kural.bekle(Tr.internetYok)
        kural.bekle("REF-1001")
        kural.bekle(Tr.siradaki(1, "İşi kabul et"))
        // The app opened again offline: the handovers can't be asked, the field entry shows all the same.
        kural.activityRule.scenario.recreate()
        kural.dokun(Tr.sonra)
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(SahaTr.baslik)).fetchSemanticsNodes().isNotEmpty() }
        // Logout asks first, then clears the cache.
        simge(Tr.cikis)
        kural.bekle(Tr.cikisSoru)
        dugme(Tr.cikisYap)
        kural.bekle(Tr.girisYap)
        assertEquals(0, File(app.filesDir, "onbellek").list()!!.size)
    }

    /** On the default screen: a size qualifier freezes a dialog holding a text field (robolectric#8460). */
    @Test
    fun aracDegisirBaskasindakiSecilemez() {
        agDurumu(true)
        Yerel(app).turGoruldu = true
        kural.girisYap()
        kural.bekle("🚛 35 ABC 101")
        kural.bekle("🚚 35 DOR 201")
        dugme(SahaTr.degistir)
        kural.bekle("✓ ${SahaTr.sizde}")
        kamyonlarda("35 ABC 103")
        kural.bekle("🔒 ${SahaTr.suAn}: Veli Kaya")
        // The truck another driver holds: its row does nothing, so there is nothing to save.
        kural.onNodeWithText("35 ABC 103").performClick()
        kural.waitForIdle()
        kural.onNodeWithText(SahaTr.kaydet).assertIsNotEnabled()
        kamyonlarda("35 ABC 102")
        dugme("35 ABC 102")
        kural.bekle("🚛 35 ABC 102")
        kural.onNodeWithText(SahaTr.kaydet).assertIsEnabled()
        dugme(SahaTr.kaydet)
        kural.bekle(SahaTr.aracGuncellendi)
        kural.bekle("🚛 35 ABC 102")
        val durum = stub.durum()
        assertEquals("""{"truck_id":"k2","user":"u1"}""", durum.getJSONArray("vehicle_changes").getJSONObject(0).toString())
        // The office hands the old truck to another driver while the picker is open: the server refuses.
        dugme(SahaTr.degistir)
        kural.bekle("35 ABC 101")
        kamyonlarda("35 ABC 101")
        val kamyonlar = durum.getJSONArray("trucks")
        (0 until kamyonlar.length()).map { kamyonlar.getJSONObject(it) }.first { it.getString("id") == "k1" }
            .put("driver", "u2").put("holder", "Veli Kaya").put("available", false)
        stub.admin("set", JSONObject().put("trucks", kamyonlar))
        dugme("35 ABC 101")
        dugme(SahaTr.kaydet)
        kural.bekle("Araç başka bir sürücüde")
        assertTrue(stub.durum().getJSONArray("vehicle_changes").length() == 2)
    }
}

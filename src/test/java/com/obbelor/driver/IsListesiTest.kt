package com.obbelor.driver

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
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
@Config(qualifiers = "w411dp-h891dp")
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

    private fun simge(aciklama: String) {
        kural.onNodeWithContentDescription(aciklama).performClick()
        kural.waitForIdle()
    }

    @Test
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
        // Logout asks first, then clears the cache.
        simge(Tr.cikis)
        kural.bekle(Tr.cikisSoru)
        dugme(Tr.cikisYap)
        kural.bekle(Tr.girisYap)
        assertEquals(0, File(app.filesDir, "onbellek").list()!!.size)
    }

}

/*
 * Drives the guided tour through MainActivity against the stub server. At each step it checks the
 * step's card, the demo job's stage and the highlighted target, then taps the target as a driver
 * would. basla signs in and walks the tour up to "ses", and both tests start from there. One test
 * runs to the end, through a wrong PIN, and checks that the demo is deleted, the saved position is
 * cleared and the sounds played. The other leaves midway and resumes from the saved step.
 */
package com.obbelor.driver

import android.app.Application
import android.media.SoundPool
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Ses
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.ui.tur.ADIMLAR
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Yerel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The guided tour over the demo job, through the screens, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TurTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(stub) wraps the activity rule, so the stub resets the per-process stores and sets
     * the resolver address before the activity starts, and it stops only after the activity is
     * torn down.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Waits for the step, its card, the demo at the step's stage and the highlighted target on screen. */
    private fun adimBekle(kimlik: String) {
        val a = ADIMLAR.first { it.kimlik == kimlik }
        kural.waitUntil(15_000) { Tur.adim?.kimlik == kimlik }
        kural.bekle(a.baslik(Tr))
        // demoBitti, where a step sets it, is the number of demo steps that should be finished at
        // that step; the step's id is the failure message.
        a.demoBitti?.let { assertEquals(kimlik, it, Demo.bittiSayisi(app)) }
        a.hedef?.let { h -> kural.waitUntil(10_000) { Tur.alan(h) != null } }
    }

    /** Taps the middle of a highlighted target, as the driver does. */
    private fun hedefeDokun(id: String) {
        kural.waitUntil(10_000) { Tur.alan(id) != null }
        val r = Tur.alan(id)!!
        // The tap lands at the centre of the bounds that Tur.alan reports, in root coordinates, so
        // it goes through the screen's normal hit testing rather than straight to a node.
        kural.onRoot().performTouchInput { click(Offset(r.center.x, r.center.y)) }
        kural.waitForIdle()
    }

    private fun basla() {
        kural.girisYap()
        kural.dokun(Tr.turBasla)
        adimBekle("liste"); hedefeDokun("isiAc")
        adimBekle("asama"); kural.dokun(Tr.turIleri)
        adimBekle("kart"); hedefeDokun("adimDugmesi")
        adimBekle("ses")
    }

    @Test
    fun demoIsUzerindeTurSonunaKadar() {
        basla()
        kural.dokun(Tr.turIleri)
        // The wait on sayac == 1 keeps the second tap from arriving before the first one has been
        // counted.
        adimBekle("yol"); hedefeDokun("adimDugmesi"); kural.waitUntil { Tur.sayac == 1 }; hedefeDokun("adimDugmesi")
        adimBekle("pin")
        // "0000" is not Demo.PIN, so the tour stays on "pin" and the error is shown.
        hedefeDokun("pinKutulari"); kural.yaz(0, "0000"); hedefeDokun("adimDugmesi")
        kural.bekle("PIN hatalı", icinde = true)
        assertEquals("pin", Tur.adim?.kimlik)
        // The first text field takes the whole PIN, replacing the wrong one typed before.
        kural.onAllNodes(hasSetTextAction())[0].performTextReplacement(Demo.PIN); hedefeDokun("adimDugmesi")
        adimBekle("foto"); kural.dokun(Tr.turSimdilikGec)
        adimBekle("gecmis"); hedefeDokun("oncekiAdim")
        adimBekle("serit"); kural.dokun(Tr.turIleri)
        adimBekle("yaz"); hedefeDokun("dispatcheraYaz")
        adimBekle("hazir"); kural.dokun(Tr.turIleri)
        adimBekle("bildir"); kural.dokun(Tr.turIleri)
        adimBekle("ayarlar"); kural.dokun(Tr.turIleri)
        // At "bitis", deleting the demo both ends the tour and removes the demo job.
        adimBekle("bitis"); kural.dokun(Tr.demoSil)
        kural.waitUntil { !Tur.aktif }
        assertFalse(Demo.aktif(app))
        assertEquals(-1, Tur.kayitliSira(app))
        // After the demo is gone, the list shows REF-1001, and the wait checks that no "DEMO" text
        // is left.
        kural.bekle("REF-1001")
        kural.waitUntil(15_000) { kural.onAllNodes(hasText("DEMO")).fetchSemanticsNodes().isEmpty() }
        // The steps, the stage change, the wrong PIN and the end each played their sound.
        val havuz = shadowOf(Ses::class.java.getDeclaredField("havuz").apply { isAccessible = true }.get(null) as SoundPool)
        // shadowOf lets the test ask the SoundPool whether each resource was played.
        listOf(R.raw.ses_adim, R.raw.ses_asama, R.raw.ses_hata, R.raw.ses_bitti).forEach { assertTrue(havuz.wasResourcePlayed(it)) }
    }

    @Test
    fun yarimKalanTurKaldigiYerdenSurer() {
        basla()
        // Back goes one step back, and the demo with it.
        kural.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        adimBekle("kart")
        kural.bekle(Tr.dIsiKabulEt)
        // Leaving keeps the position.
        kural.dokun(Tr.turBitir)
        kural.onNode(hasText(Tr.turBitir) and hasAnyAncestor(isDialog())).performClick()
        kural.waitUntil { !Tur.aktif }
        kural.waitForIdle()
        // The index saved is that of "kart", 2, the step that was open when the tour was left.
        assertEquals(ADIMLAR.indexOfFirst { it.kimlik == "kart" }, Yerel(app).turAdim)
        kural.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        kural.onNodeWithContentDescription(Tr.ayarlar).performClick()
        kural.dokun(Tr.turBasla)
        // The resume offer counts from one, so the saved index 2 shows as step 3 of Tur.toplam,
        // which is 13.
        kural.bekle(Tr.turDevamAlt(3, Tur.toplam))
        kural.dokun(Tr.turDevamEt)
        adimBekle("kart"); hedefeDokun("adimDugmesi")
        adimBekle("ses")
    }
}

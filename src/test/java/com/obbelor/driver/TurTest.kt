package com.obbelor.driver

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.ui.tur.ADIMLAR
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.veri.Demo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TurTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private fun adimBekle(kimlik: String) {
        try {
            kural.waitUntil(15_000) { Tur.adim?.kimlik == kimlik }
            kural.bekle(ADIMLAR.first { it.kimlik == kimlik }.baslik(Tr))
        } catch (e: Throwable) {
            println("SIKISTI: beklenen $kimlik, şu an ${Tur.adim?.kimlik}; " + kural.yazilar().joinToString(" | "))
            kural.ekranKaydet("tur-$kimlik")
            throw e
        }
    }

    /** Taps the middle of the target the step highlights, as the driver does. */
    private fun hedefeDokun(id: String) {
        kural.waitUntil(10_000) { Tur.alan(id) != null }
        val r = Tur.alan(id)!!
        kural.onRoot().performTouchInput { click(Offset(r.center.x, r.center.y)) }
        kural.waitForIdle()
    }

    @Test
    fun demoIsUzerindeTurSonunaKadar() {
        kural.girisYap()
        kural.dokun(Tr.turBasla)
        adimBekle("liste"); hedefeDokun("isiAc")
        adimBekle("asama"); kural.dokun(Tr.turIleri)
        adimBekle("kart"); hedefeDokun("adimDugmesi")
        adimBekle("ses"); kural.dokun(Tr.turIleri)
        adimBekle("yol"); hedefeDokun("adimDugmesi"); kural.waitUntil { Tur.sayac == 1 }; hedefeDokun("adimDugmesi")
        adimBekle("pin"); hedefeDokun("pinKutulari"); kural.yaz(0, Demo.PIN); hedefeDokun("adimDugmesi")
        adimBekle("foto"); kural.dokun(Tr.turSimdilikGec)
        adimBekle("gecmis"); hedefeDokun("oncekiAdim")
        adimBekle("serit"); kural.dokun(Tr.turIleri)
        adimBekle("yaz"); hedefeDokun("dispatcheraYaz")
        adimBekle("hazir"); kural.dokun(Tr.turIleri)
        adimBekle("bildir"); kural.dokun(Tr.turIleri)
        adimBekle("ayarlar"); kural.dokun(Tr.turIleri)
        adimBekle("bitis"); kural.dokun(Tr.demoSil)
        kural.waitUntil { !Tur.aktif }
        assertFalse(Demo.aktif(ApplicationProvider.getApplicationContext()))
    }
}

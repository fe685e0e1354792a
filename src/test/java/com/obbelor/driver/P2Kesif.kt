package com.obbelor.driver

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.obbelor.driver.ui.Tr
import org.junit.Rule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class P2Kesif {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private fun yazdir(ad: String) { Thread.sleep(300); kural.waitForIdle(); println("[$ad] " + kural.yazilar().joinToString(" | ")); kural.ekranKaydet(ad) }

    private fun dugme(t: String) {
        kural.waitUntil(15_000) { kural.onAllNodes(androidx.compose.ui.test.hasText(t) and androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        kural.onAllNodes(androidx.compose.ui.test.hasText(t) and androidx.compose.ui.test.hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        kural.waitForIdle()
    }

    @Test
    fun kesif() {
        agDurumu(true)
        kural.girisYap()
        kural.bekle("REF-1002")
        yazdir("liste")
        kural.dokun("REF-1001")
        kural.bekle(Tr.dIsiKabulEt)
        yazdir("is1")
        dugme(Tr.dIsiKabulEt)
        kural.bekle(Tr.dYolaCiktim)
        yazdir("is2")
        runCatching { kural.dokun(Tr.tamam) }
        dugme(Tr.yolTarifi)
        println("NIYET " + shadowOf(kural.activity).nextStartedActivity + " " + shadowOf(kural.activity.application).nextStartedActivity)
        dugme(Tr.dYolaCiktim)
        kural.bekle(Tr.pinYaz)
        yazdir("is3")
        kural.yaz(0, "1111")
        dugme(Tr.dOnayla)
        Thread.sleep(1500)
        yazdir("is3hata")
        println("DURUM " + stub.durum().getJSONArray("completions"))
    }
}

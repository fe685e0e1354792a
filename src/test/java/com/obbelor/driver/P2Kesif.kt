package com.obbelor.driver

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.obbelor.driver.saha.SahaTr
import com.obbelor.driver.veri.Yerel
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
class P2Kesif {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun kesif() {
        agDurumu(true)
        Yerel(androidx.test.core.app.ApplicationProvider.getApplicationContext()).turGoruldu = true
        kural.girisYap()
        kural.bekle("🚛 35 ABC 101")
        kural.waitForIdle()
        kural.mainClock.autoAdvance = false
        kural.onAllNodes(hasText(SahaTr.degistir) and hasClickAction()).onFirst().performClick()
        for (i in 1..6) {
            Thread.sleep(500)
            kural.mainClock.advanceTimeBy(500)
            println("[$i] " + kural.yazilar().joinToString(" | ").replace("\n", "/"))
        }
        kural.ekranKaydet("p2arac")
    }
}

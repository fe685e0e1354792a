package com.obbelor.driver

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Tr
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P1Kesif {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun olcek() {
        kural.bekle(Tr.firmaAlani)
        fun y(t: String) = kural.onNode(hasText(t)).fetchSemanticsNode().size
        println("P1 once Rotanet=${y("Rotanet")} firma=${y(Tr.firmaAlani)} olcek=${Gorunum.olcek.value} fs=${kural.density.fontScale}")
        kural.ekranKaydet("p1-once")
        Gorunum.olcek.value = 1.5f
        repeat(5) { kural.waitForIdle(); kural.mainClock.advanceTimeBy(100) }
        println("P1 sonra Rotanet=${y("Rotanet")} firma=${y(Tr.firmaAlani)} olcek=${Gorunum.olcek.value}")
        kural.ekranKaydet("p1-sonra")
        kural.activityRule.scenario.recreate()
        kural.bekle(Tr.firmaAlani)
        println("P1 yeniden Rotanet=${y("Rotanet")} firma=${y(Tr.firmaAlani)} olcek=${Gorunum.olcek.value}")
    }
}

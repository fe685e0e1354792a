package com.obbelor.driver

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.obbelor.driver.ui.Tr
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GirisTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun firmaSurucuRizaIzinlerSonraIsListesi() {
        kural.girisYap()
        kural.bekle("REF-1001")
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
    }
}

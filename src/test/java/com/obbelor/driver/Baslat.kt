package com.obbelor.driver

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.obbelor.driver.ui.Tr
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stub server and the app as Android starts it (KolayUygulama, then MainActivity),
 * with Robolectric as the host. Writes target/ekran/baslat.png and prints the texts shown.
 *     mvn test -Dtest=Baslat
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Baslat {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun oturumYokkenIlkEkranGiris() {
        kural.bekle(Tr.firmaAlani)
        println("Ekran: " + kural.ekranKaydet("baslat"))
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
    }
}

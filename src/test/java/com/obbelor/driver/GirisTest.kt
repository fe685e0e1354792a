/*
 * Drives MainActivity through sign-in against StubSunucu: the company lookup with each of its
 * refusals, the driver's credentials, location consent, and what follows on the job list. The
 * other tests cover signing out with cache deletion, a token that is refreshed or finally revoked,
 * and the language and text-size choices made on the company screen. Each test checks both the
 * screen and what is stored: Yerel's company API, consent and language, the session token in
 * Konum, and the onbellek folder.
 */
package com.obbelor.driver

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.En
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Metin
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GirisTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The stub is the outer rule, so it is running before the activity launches and is torn down
     * only after it.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    /**
     * Requires both the text and a click action, so a plain label with the same words is not
     * picked.
     */
    private fun dugme(metin: String) = kural.onNode(hasText(metin) and hasClickAction())
    /**
     * Counts matching nodes instead of asserting on one, so zero matches gives true rather than a
     * failure.
     */
    private fun yok(metin: String) = kural.onAllNodes(hasText(metin)).fetchSemanticsNodes().isEmpty()
    /**
     * Always the first editable field; replacing its text means each pass of the company loop
     * starts from an empty field, not from the last value.
     */
    private fun degistir(metin: String) {
        kural.onAllNodes(hasSetTextAction())[0].performTextReplacement(metin)
        kural.waitForIdle()
    }

    @Test
    fun firmaSurucuRizaIzinlerSonraIsListesi() {
        kural.girisYap()
        kural.bekle("REF-1001")
        // Only REF-1001 is asserted; the printed texts are for reading in the test output.
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
    }

    @Test
    fun firmaDurumlariBosAlanVeYanlisSifreMesajlari() {
        kural.bekle(Tr.firmaAlani)
        dugme(Tr.devam).assertIsNotEnabled()
        // A single character still leaves Continue disabled.
        kural.yaz(0, "x")
        dugme(Tr.devam).assertIsNotEnabled()
        // Each company state has its own message; the suspended one carries the company's name
        // from the stub.
        for ((alan, mesaj) in listOf("yok-boyle" to Tr.firmaBulunamadi,
                "askida" to Tr.firmaAskida("Askıda Nakliyat"), "kurulum" to Tr.firmaKuruluyor)) {
            degistir(alan)
            kural.dokun(Tr.devam)
            kural.bekle(mesaj)
        }
        // None of the refused lookups stores a company API address.
        assertNull(Yerel(app).firmaApi)
        degistir("demo-lojistik")
        kural.dokun(Tr.devam)
        kural.bekle(Tr.girisYap)
        dugme(Tr.girisYap).assertIsNotEnabled()
        // With only the user name filled in, sign-in stays disabled.
        kural.yaz(0, "surucu1")
        dugme(Tr.girisYap).assertIsNotEnabled()
        kural.yaz(1, "yanlis")
        kural.dokun(Tr.girisYap)
        // Matched as a literal string, not through Tr, and no session token is kept after the
        // refusal.
        kural.bekle("Kullanıcı adı veya şifre hatalı")
        assertNull(Konum.oturumOku(app).token)
    }

    @Test
    fun rizaReddiListeyeCikisGiriseDonupDepoyuSiler() {
        kural.girisYap(riza = false)
        kural.bekle("REF-1001")
        // Refusing location consent still reaches the list and is stored as "hayir".
        assertEquals("hayir", Yerel(app).konumRizasi)
        val onbellek = File(app.filesDir, "onbellek")
        // The cache must hold files first, so finding it empty after sign-out shows that sign-out
        // deleted them.
        assertTrue(onbellek.list()!!.isNotEmpty())
        kural.onNodeWithContentDescription(Tr.cikis).performClick()
        kural.dokun(Tr.cikisYap)
        kural.bekle(Tr.girisYap)
        assertNull(Konum.oturumOku(app).token)
        assertTrue(onbellek.list()!!.isEmpty())
    }

    @Test
    fun oturumYenilenirReddedilinceNotlaGiris() {
        kural.girisYap()
        kural.bekle(Tr.turSoruBaslik)   // the first-run tour question, 900 ms after the list opens
        kural.dokun(Tr.sonra)
        kural.bekle("REF-1001")
        // Kept so the refresh can be detected as a change of token.
        val ilk = Konum.oturumOku(app).token
        // The token is refused but the refresh works: the list stays, with a new token.
        stub.admin("session", JSONObject().put("mode", "expire"))
        kural.onNodeWithContentDescription(Tr.yenile).performClick()
        kural.waitUntil(15_000) { Konum.oturumOku(app).token != ilk }
        kural.bekle("REF-1001")
        // A refresh that succeeds shows no session-expired note.
        assertTrue(yok(Tr.oturumDolduNot))
        // Both refused: back to sign-in with the note.
        stub.admin("session", JSONObject().put("mode", "revoke"))
        // The next request meets it: the list's own refresh every 60 s, if the chat's 15 s one is not first.
        kural.mainClock.advanceTimeBy(60_000)
        kural.bekle(Tr.oturumDolduNot)
        kural.bekle(Tr.girisYap)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured for real
    fun dilSecimiVeYaziBoyutuGiristeUygulanir() {
        kural.bekle(Tr.firmaAlani)
        kural.dokun(En.dilAdi)
        kural.bekle(En.firmaAlani)
        assertTrue(yok(Tr.firmaAlani) && yok(Tr.devam))
        // The choice persists as "en", and the next server message also comes in English.
        assertEquals("en", Yerel(app).dil)
        kural.yaz(0, "yok-boyle")
        kural.dokun(En.devam)
        kural.bekle(En.firmaBulunamadi)
        // The size chosen in settings (Gorunum.olcek, read from Yerel at start) scales the texts.
        fun yukseklik() = kural.onNode(hasText(En.firmaAlani)).fetchSemanticsNode().size.height
        val once = yukseklik()
        Gorunum.olcek.value = Metin.OLCEKLER.last()
        kural.waitUntil(5_000) { yukseklik() > once }
        // Tapping the Turkish language name switches the labels back.
        kural.dokun(Tr.dilAdi)
        kural.bekle(Tr.firmaAlani)
    }
}

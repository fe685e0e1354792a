package com.obbelor.driver

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obbelor.driver.ui.Tr
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SohbetTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private fun sohbet(): List<JSONObject> = stub.durum().getJSONArray("chat").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun konusma() {
        val t0 = System.currentTimeMillis()
        stub.admin("chat", JSONObject().put("body", "Yük hazır mı?"))
        kural.girisYap()
        kural.bekle("REF-1001")
        println("T giris " + (System.currentTimeMillis() - t0))
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle("Yük hazır mı?")
        kural.bekle(Tr.bugun)
        println("T sohbet " + (System.currentTimeMillis() - t0))
        kural.waitUntil(15_000) { sohbet().first().isNull("read_by_driver_at").not() }
        println("T okundu " + (System.currentTimeMillis() - t0))
        kural.dokun(Tr.hYoldayim)
        kural.waitUntil(15_000) { sohbet().any { it.getString("direction") == "DRIVER" && it.getString("body") == Tr.hYoldayim } }
        println("T cevap " + (System.currentTimeMillis() - t0))
        kural.onNodeWithContentDescription(Tr.durumGitti).assertExists()
        stub.admin("chat_read")
        kural.waitUntil(40_000) { kural.onAllNodes(androidx.compose.ui.test.hasContentDescription(Tr.durumOkundu)).fetchSemanticsNodes().isNotEmpty() }
        println("T okundu tik " + (System.currentTimeMillis() - t0))
        kural.ekranKaydet("sohbet-konusma")
    }
}

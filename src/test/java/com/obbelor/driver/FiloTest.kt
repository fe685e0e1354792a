package com.obbelor.driver

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FiloTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun fotoluYakitBildirimiOfisOnaylar() {
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.bildir).performClick()
        kural.dokun(Tr.tYakit)
        kural.dokun(Tr.gonder)
        kural.bekle(Tr.eksikAlan)
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
        kural.yaz(0, "1500")
        kural.yaz(1, "40")
        // Galeriden bir fotoğraf: seçici ekranı açılır, sonucu host geri verir.
        val jpg = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "fis.jpg")
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { b -> jpg.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        kural.dokun(Tr.galeridenSec)
        val sa = shadowOf(kural.activity)
        val istek = sa.nextStartedActivityForResult
        println("İstek: " + istek.intent + " " + istek.requestCode)
        kural.runOnUiThread { sa.receiveResult(istek.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg))) }
        kural.waitForIdle()
        kural.ekranKaydet("filo-form")
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
        kural.dokun(Tr.gonder)
        kural.bekle(Tr.dOnayBekliyor)
        kural.waitUntil(15_000) { stub.durum().getJSONArray("files").length() > 0 }
        val s = stub.durum().getJSONArray("fleet").getJSONObject(0)
        println("Filo: $s\nDosyalar: " + stub.durum().getJSONArray("files"))
        assertEquals("FUEL", s.getString("kind"))
        assertEquals(s.getString("id"), stub.durum().getJSONArray("files").getJSONObject(0).getString("record_id"))
        stub.admin("fleet_review", JSONObject().put("id", s.getString("id")).put("status", "APPROVED").put("review_note", "Fiş tamam"))
        kural.onNodeWithContentDescription(Tr.yenile).performClick()
        kural.bekle(Tr.dOnaylandi)
        kural.bekle(Tr.ofisNotu("Fiş tamam"))
        kural.ekranKaydet("filo-bildirimlerim")
    }
}

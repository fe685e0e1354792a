package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Yerel
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SohbetTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @org.junit.Before
    fun isYoneticisi() {
        org.robolectric.shadows.ShadowApplication.setProcessName(kural.activity.packageName)
        Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField("sDefaultInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    @org.junit.After
    fun isleriBirak() {
        androidx.work.WorkManager.getInstance(kural.activity).cancelAllWork().result.get()
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun sohbet(): List<JSONObject> = stub.durum().getJSONArray("chat").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val t0 = System.currentTimeMillis()
    private fun t(s: String) = println("T $s " + (System.currentTimeMillis() - t0))

    private fun jpg(renk: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(renk) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun foto() {
        stub.admin("chat", JSONObject().put("body", "").put("file_b64", Base64.encodeToString(jpg(Color.BLUE), Base64.NO_WRAP)))
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle(Tr.bugun)
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.fotoEtiket)).fetchSemanticsNodes().isNotEmpty() }
        t("ofis foto")
        val f = File(app.cacheDir, "g.jpg").apply { writeBytes(jpg(Color.RED)) }
        val dugmeler = kural.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        println("Dugme: " + dugmeler.fetchSemanticsNodes().map { it.config })
        kural.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[1].performClick()
        kural.waitForIdle()
        val sa = shadowOf(kural.activity)
        val istek = sa.nextStartedActivityForResult
        kural.runOnUiThread { sa.receiveResult(istek.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        kural.waitForIdle()
        kural.yaz(0, "Hasar")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(15_000) { sohbet().any { it.getString("direction") == "DRIVER" && !it.isNull("file") } }
        t("surucu foto")
        println("Sohbet: " + sohbet())
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.fotoEtiket)).fetchSemanticsNodes().size >= 2 }
        kural.ekranKaydet("sohbet-foto")
    }

    @Test
    fun cevrimdisi() {
        agDurumu(true)
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle(Tr.sohbetBos)
        stub.erisim(false); agDurumu(false)
        kural.yaz(0, "Tünel var")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        Thread.sleep(3000); kural.waitForIdle()
        println("Yazilar: " + kural.yazilar() + " ag " + Sohbet.al(app).agYok.value + " " + Sohbet.al(app).mesajlar.value)
        kural.bekle(Tr.sohbetCevrimdisi)
        kural.onNodeWithContentDescription(Tr.durumBekliyor).assertExists()
        t("cevrimdisi")
        kural.ekranKaydet("sohbet-cevrimdisi")
        stub.erisim(true); agDurumu(true)
        println("Is: " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("kolaysurucu-sohbet-gonder").get())
        kural.waitUntil(60_000) { sohbet().any { it.getString("body") == "Tünel var" } }
        t("gitti")
        kural.waitUntil(10_000) { kural.onAllNodes(hasContentDescription(Tr.durumGitti)).fetchSemanticsNodes().isNotEmpty() }
        t("tik")
    }

    @Test
    fun bildirim() {
        agDurumu(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        kural.girisYap()
        kural.bekle("REF-1001")
        val s = Sohbet.al(app)
        kural.waitUntil(15_000) { s.oturumAnahtari()?.let { Yerel(app).sonBildirilenMesaj(it) } != null }
        t("taban")
        stub.admin("chat", JSONObject().put("body", "Kapıdayım"))
        Push.geldi(app, mapOf("type" to "chat"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Thread.sleep(3000)
        println("Mesajlar: " + s.mesajlar.value + " taban " + Yerel(app).sonBildirilenMesaj(s.oturumAnahtari()!!) + " " + s.gorunen + " " + nm.allNotifications)
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        t("bildirim")
        val n = nm.allNotifications.first()
        println("Bildirim: ${n.channelId} ${n.extras} ${n.actions.map { it.title }}")
        val eylem = n.actions.first { it.remoteInputs != null }
        val ic = Intent()
        RemoteInput.addResultsToIntent(eylem.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(), ic, Bundle().apply { putCharSequence("cevap", "Geliyorum") })
        eylem.actionIntent.send(app, 0, ic)
        Thread.sleep(3000); kural.waitForIdle()
        println("Is: " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("kolaysurucu-sohbet-gonder").get() + " " + s.mesajlar.value)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        println("Ag: " + cm!!.activeNetwork + " " + shadowOf(cm).networkCallbacks)
        kural.waitUntil(40_000) { sohbet().any { it.getString("body") == "Geliyorum" } }
        t("cevap")
        val ac = shadowOf(n.contentIntent).savedIntent
        kural.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(kural.activity, Intent(ac)) }
        kural.bekle(Tr.sohbetAlt, icinde = true)
        kural.bekle("Geliyorum")
        t("acildi")
    }
}

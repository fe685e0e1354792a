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
import androidx.work.WorkManager
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Yerel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** Chat with the stub as the office: the screen, the send queue and its worker, the notification. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SohbetTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** WorkManager as a fresh process has it; the network is up. */
    @Before
    fun isYoneticisi() {
        isYoneticisiKur(app)
        println("PROC " + Application.getProcessName() + " / " + app.applicationInfo.processName)
        agDurumu(true)
        androidx.work.Logger.setLogger(androidx.work.Logger.LogcatLogger(android.util.Log.VERBOSE))
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    private fun sunucuda(): List<JSONObject> = stub.durum().getJSONArray("chat").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun surucunun(govde: String) = sunucuda().firstOrNull { it.getString("direction") == "DRIVER" && it.getString("body") == govde }
    private fun tikVar(durum: String) = kural.onAllNodes(hasContentDescription(durum)).fetchSemanticsNodes().isNotEmpty()

    private val t0 = System.currentTimeMillis()
    private fun t(s: String) = println("T $s " + (System.currentTimeMillis() - t0))

    private fun jpg(renk: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(renk) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun konusma() {
        stub.admin("chat", JSONObject().put("body", "Yük hazır mı?"))
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle("Yük hazır mı?")
        kural.bekle(Tr.bugun)
        kural.waitUntil(10_000) { !sunucuda().first().isNull("read_by_driver_at") }
        t("okundu")
        kural.dokun(Tr.hYoldayim)
        kural.waitUntil(10_000) { surucunun(Tr.hYoldayim) != null && tikVar(Tr.durumGitti) }
        t("cevap")
        // The office reads it and answers while the chat is open: the next pass shows both.
        stub.admin("chat_read")
        stub.admin("chat", JSONObject().put("body", "Tamam, bekliyoruz"))
        kural.mainClock.advanceTimeBy(15_000)
        kural.bekle("Tamam, bekliyoruz")
        kural.waitUntil(10_000) { tikVar(Tr.durumOkundu) && sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        t("ofis okudu")
        kural.ekranKaydet("sohbet-konusma")
        // From a job: the chat opens with the job's chip and the message carries its record.
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun("REF-1001")
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.isBaglam("REF-1001"))
        kural.yaz(0, "Rampa kapalı")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(10_000) { surucunun("Rampa kapalı") != null }
        assertEquals("r1", surucunun("Rampa kapalı")!!.getString("record_id"))
        t("is")
        // The office turns chat off: the screen says so.
        stub.admin("set", JSONObject().put("chat_enabled", false))
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.sohbetKapali)
        t("kapali")
    }

    @Test
    fun fotograflarVeGidemeyenMesajinSilinmesi() {
        stub.admin("chat", JSONObject().put("body", "").put("file_b64", Base64.encodeToString(jpg(Color.BLUE), Base64.NO_WRAP)))
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.waitUntil(15_000) { tikVar(Tr.fotoEtiket) }
        t("ofis foto")
        // Two photos from the gallery; the server refuses the first upload for good.
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(413))))
        for (renk in listOf(Color.RED, Color.GREEN)) {
            val f = File(app.cacheDir, "g$renk.jpg").apply { writeBytes(jpg(renk)) }
            // The gallery button: the last plain icon button, after the camera's.
            kural.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
                .let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            kural.waitForIdle()
            val sa = shadowOf(kural.activity)
            val istek = sa.nextStartedActivityForResult
            kural.runOnUiThread { sa.receiveResult(istek.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
            kural.waitForIdle()
        }
        kural.yaz(0, "Hasar")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(15_000) { sunucuda().any { it.getString("direction") == "DRIVER" && !it.isNull("file") } && tikVar(Tr.durumHata) }
        t("surucu foto")
        println("Sohbet: " + sunucuda())
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.fotoEtiket)).fetchSemanticsNodes().size == 3 }
        kural.ekranKaydet("sohbet-foto")
        kural.dokun(Tr.sil)
        kural.waitUntil(5_000) { !tikVar(Tr.durumHata) && kural.onAllNodes(hasContentDescription(Tr.fotoEtiket)).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun cevrimdisiYazilanBaglantiGelinceGider() {
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle(Tr.sohbetBos)
        stub.erisim(false); agDurumu(false)
        kural.yaz(0, "Tünel var")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.bekle(Tr.sohbetCevrimdisi)
        kural.waitUntil(5_000) { tikVar(Tr.durumBekliyor) }
        t("cevrimdisi")
        kural.ekranKaydet("sohbet-cevrimdisi")
        // The network comes back: the queued message goes out through SohbetIsi.
        stub.erisim(true); agDurumu(true)
        kural.waitUntil(15_000) { surucunun("Tünel var") != null }
        t("gitti")
        println("Is: " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("kolaysurucu-sohbet-gonder").get())
        kural.waitUntil(10_000) { tikVar(Tr.durumGitti) }
        t("tik")
    }

    @Test
    fun bildirimdenCevapOkunduSilVeAcma() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        kural.girisYap()
        kural.bekle("REF-1001")
        val s = Sohbet.al(app)
        val anahtar = s.oturumAnahtari()!!
        // The app-wide loop's first pass notes where the history stands.
        kural.waitUntil(15_000) { Yerel(app).sonBildirilenMesaj(anahtar) != null }
        stub.admin("chat", JSONObject().put("body", "Kapıdayım"))
        Push.geldi(app, mapOf("type" to "chat"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        t("bildirim")
        var n = nm.allNotifications.single()
        assertEquals("mesajlar_v1", n.channelId)
        assertEquals("Kapıdayım", n.extras.getCharSequence("android.text").toString())
        // Reply from the notification, as the system delivers the RemoteInput.
        val cevap = n.actions.first { it.remoteInputs != null }
        val ic = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(cevap.remoteInputs[0].resultKey).build()), ic,
            Bundle().apply { putCharSequence(cevap.remoteInputs[0].resultKey, "Geliyorum") })
        cevap.actionIntent.send(app, 0, ic)
        kural.waitUntil(20_000) { surucunun("Geliyorum") != null }
        t("cevap")
        kural.waitUntil(5_000) { sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        // A new message; "mark read" clears the notification and tells the server.
        stub.admin("chat", JSONObject().put("body", "Rampa 3"))
        Push.geldi(app, mapOf("type" to "chat"))
        kural.waitUntil(15_000) { nm.allNotifications.any { it.extras.getCharSequence("android.text").toString() == "Rampa 3" } }
        n = nm.allNotifications.single()
        n.actions.first { it.title == Tr.okunduEylem }.actionIntent.send()
        kural.waitUntil(15_000) { nm.allNotifications.isEmpty() && sunucuda().none { it.isNull("read_by_driver_at") } }
        t("okundu")
        // Swiped away: the window starts afresh. Tapped: the chat opens.
        stub.admin("chat", JSONObject().put("body", "Son durum?"))
        Push.geldi(app, mapOf("type" to "chat"))
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        n = nm.allNotifications.single()
        n.deleteIntent.send()
        kural.waitUntil(5_000) { Yerel(app).mesajBildirimBaslangic(anahtar) == null }
        kural.bildirimeDokun(n)
        kural.bekle(Tr.sohbetAlt, icinde = true)
        kural.bekle("Son durum?")
        t("acildi")
    }
}

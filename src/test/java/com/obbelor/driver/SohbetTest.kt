package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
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
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Yerel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
        agDurumu(true)
    }

    private fun sunucuda(): List<JSONObject> = stub.durum().getJSONArray("chat").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun surucunun(govde: String) = sunucuda().firstOrNull { it.getString("direction") == "DRIVER" && it.getString("body") == govde }
    private fun tikVar(durum: String) = kural.onAllNodes(hasContentDescription(durum)).fetchSemanticsNodes().isNotEmpty()

    /** Runs what WorkManager and the broadcasts left for the main thread, as the device's main loop would. */
    private fun looper() = shadowOf(android.os.Looper.getMainLooper()).idle()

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
        kural.dokun(Tr.hYoldayim)
        kural.waitUntil(10_000) { surucunun(Tr.hYoldayim) != null && tikVar(Tr.durumGitti) }
        // The office reads it and answers while the chat is open: the next pass shows both.
        stub.admin("chat_read")
        stub.admin("chat", JSONObject().put("body", "Tamam, bekliyoruz"))
        kural.mainClock.advanceTimeBy(15_000)
        kural.bekle("Tamam, bekliyoruz")
        kural.waitUntil(10_000) { tikVar(Tr.durumOkundu) && sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        // From a job: the chat opens with the job's chip and the message carries its record.
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun("REF-1001")
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.isBaglam("REF-1001"))
        kural.yaz(0, "Rampa kapalı")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(10_000) { surucunun("Rampa kapalı") != null }
        assertEquals("r1", surucunun("Rampa kapalı")!!.getString("record_id"))
        // The office turns chat off: the screen says so.
        stub.admin("set", JSONObject().put("chat_enabled", false))
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.sohbetKapali)
    }

    @Test
    fun fotograflarVeGidemeyenMesajinSilinmesi() {
        stub.admin("chat", JSONObject().put("body", "").put("file_b64", Base64.encodeToString(jpg(Color.BLUE), Base64.NO_WRAP)))
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.waitUntil(15_000) { tikVar(Tr.fotoEtiket) }
        // Six photos from the gallery, five at once at most; three are removed, and the server refuses the first upload for good.
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(413))))
        val uriler = listOf(Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK).map { Uri.fromFile(File(app.cacheDir, "g$it.jpg").apply { writeBytes(jpg(it)) }) }
        // The gallery button: the last plain icon button, after the camera's.
        kural.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        val sa = shadowOf(kural.activity)
        val istek = sa.nextStartedActivityForResult
        val sonuc = Intent().apply { clipData = ClipData.newRawUri(null, uriler[0]).apply { uriler.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        kural.runOnUiThread { sa.receiveResult(istek.intent, Activity.RESULT_OK, sonuc) }
        // The photos are prepared off the main thread; they are attached when their remove buttons show.
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.sil)).fetchSemanticsNodes().size == 5 }
        kural.bekle(Tr.tekSeferdeEnCok(5))
        repeat(3) { kural.onAllNodes(hasContentDescription(Tr.sil))[0].performClick() }
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.sil)).fetchSemanticsNodes().size == 2 }
        kural.yaz(0, "Hasar")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(15_000) { agiBildir(); sunucuda().any { it.getString("direction") == "DRIVER" && !it.isNull("file") } && tikVar(Tr.durumHata) }
        kural.dokun(Tr.sil)
        kural.waitUntil(15_000) { !tikVar(Tr.durumHata) && Sohbet.al(app).mesajlar.value.last().fotoId != null }
        val kalan = Sohbet.al(app).mesajlar.value
        assertEquals(listOf(true, false), kalan.map { it.ofisten })
        assertEquals(sunucuda().last().getJSONObject("file").getString("id"), kalan.last().fotoId)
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
        // The network comes back: the queued message goes out through SohbetIsi.
        stub.erisim(true); agDurumu(true)
        kural.waitUntil(15_000) { agiBildir(); surucunun("Tünel var") != null }
        kural.waitUntil(10_000) { tikVar(Tr.durumGitti) }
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
        // The system tells WorkManager's network callback, registered since sign-in, that the network is there.
        agDurumu(true)
        stub.admin("chat", JSONObject().put("body", "Kapıdayım"))
        Push.geldi(app, mapOf("type" to "chat"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        var n = nm.allNotifications.single()
        assertEquals("mesajlar_v1", n.channelId)
        assertEquals("Kapıdayım", n.extras.getCharSequence("android.text").toString())
        // Reply from the notification, as the system delivers the RemoteInput.
        val cevap = n.actions.first { it.remoteInputs != null }
        val ic = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(cevap.remoteInputs[0].resultKey).build()), ic,
            Bundle().apply { putCharSequence(cevap.remoteInputs[0].resultKey, "Geliyorum") })
        cevap.actionIntent.send(app, 0, ic)
        kural.waitUntil(20_000) { agiBildir(); surucunun("Geliyorum") != null }
        kural.waitUntil(15_000) { agiBildir(); sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        // A new message; "mark read" clears the notification and tells the server.
        stub.admin("chat", JSONObject().put("body", "Rampa 3"))
        Push.geldi(app, mapOf("type" to "chat"))
        kural.waitUntil(15_000) { nm.allNotifications.any { it.extras.getCharSequence("android.text").toString() == "Rampa 3" } }
        n = nm.allNotifications.single()
        n.actions.first { it.title == Tr.okunduEylem }.actionIntent.send()
        kural.waitUntil(15_000) { agiBildir(); nm.allNotifications.isEmpty() && sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        // Swiped away: the window starts afresh. Tapped: the chat opens.
        stub.admin("chat", JSONObject().put("body", "Son durum?"))
        Push.geldi(app, mapOf("type" to "chat"))
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        n = nm.allNotifications.single()
        n.deleteIntent.send()
        kural.waitUntil(5_000) { looper(); Yerel(app).mesajBildirimBaslangic(anahtar) == null }
        kural.bildirimeDokun(n)
        kural.bekle(Tr.sohbetAlt, icinde = true)
        kural.bekle("Son durum?")
    }
}

/*
 * UI tests for the fleet report form. They cover a fuel report with a receipt photo that the
 * office approves and announces by push, and a report made offline that goes out when the network
 * returns. They also check the queue rules in FiloBildirimi for a 400, a network failure and a 404
 * from a disabled module. filo reads the stub's submissions, and agDurumu sets the device network
 * state.
 */
package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.FiloDurumu
import com.obbelor.driver.veri.FiloTuru
import com.obbelor.driver.veri.Push
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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

    /**
     * The stub starts before the activity and stops after it.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each stub fleet submission as a JSONObject, in the stub's order.
     */
    private fun filo() = stub.durum().getJSONArray("fleet").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** WorkManager as a fresh process has it; the network is up. */
    @Before
    fun isYoneticisi() {
        isYoneticisiKur(app)
        // Starts with the network up, so the form sends right away unless a test takes it down.
        agDurumu(true)
    }

    /** Signs in, lets the first-run tour question go, opens the report form. */
    private fun bildirAc() {
        kural.girisYap()
        kural.bekle(Tr.turSoruBaslik)
        kural.dokun(Tr.sonra)
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.bildir).performClick()
        kural.waitForIdle()
    }

    @Test
    fun fotoluYakitBildirimiOfisOnaylar() {
        // Needed for the approval notification to be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bildirAc()
        kural.dokun(Tr.tYakit)
        // Boş zorunlu alanlar: gönderilmez, alanlar ve form hatası söylenir.
        kural.dokun(Tr.gonder)
        kural.bekle(Tr.eksikAlan)
        // Both required fields are flagged.
        assertEquals(2, kural.yazilar().count { it == Tr.zorunluAlan })
        kural.yaz(0, "1500")
        // Fields are filled by their index on the form.
        kural.yaz(1, "40")
        // Galeriden bir fiş fotoğrafı: seçiciyi host açar ve sonucunu verir.
        val jpg = File(app.cacheDir, "fis.jpg")
        // Writes a real 64x48 JPEG so the picked file can be decoded.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { b -> jpg.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        kural.dokun(Tr.galeridenSec)
        val sa = shadowOf(kural.activity)
        val istek = sa.nextStartedActivityForResult
        // Takes the picker intent the form started and returns the file's Uri as its result on the
        // UI thread.
        kural.runOnUiThread { sa.receiveResult(istek.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg))) }
        // The photo is prepared off the main thread; it is on the form when its remove button shows.
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(Tr.sil)).fetchSemanticsNodes().isNotEmpty() }
        kural.dokun(Tr.gonder)
        kural.bekle(Tr.dOnayBekliyor)
        assertTrue(stub.durum().getJSONArray("fleet").length() == 1)
        val s = filo().single()
        assertEquals("FUEL", s.getString("kind"))
        // The amount entered goes into the payload as a number.
        assertEquals(1500.0, s.getJSONObject("payload").getDouble("amount"), 0.0)
        // Fotoğraf bildirimin sunucudaki kimliğine bağlı gider.
        kural.waitUntil(15_000) { agiBildir(); stub.durum().getJSONArray("files").length() == 1 }
        // The photo's record_id equals the submission's server id.
        assertEquals(s.getString("id"), stub.durum().getJSONArray("files").getJSONObject(0).getString("record_id"))

        // Ofis onaylar; itme gelir, sonuç bildirimi "Bildirimlerim"i açar.
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.bekle("REF-1001")
        // The stub's state is set first, then Push.geldi delivers the push.
        stub.admin("fleet_review", JSONObject().put("id", s.getString("id")).put("status", "APPROVED").put("review_note", "Fiş tamam"))
        Push.geldi(app, mapOf("type" to "fleet_submission", "id" to s.getString("id"), "status" to "APPROVED"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        kural.waitUntil(15_000) { nm.allNotifications.any { it.channelId == FiloBildirimi.KANAL } }
        // Exactly one notification in the fleet channel.
        val n = nm.allNotifications.single { it.channelId == FiloBildirimi.KANAL }
        assertEquals(Tr.bildirimOnaylandi, n.extras.getString("android.title"))
        kural.bildirimeDokun(n)
        kural.bekle(Tr.yeniBildirim)
        kural.bekle(Tr.dOnaylandi)
        kural.bekle(Tr.ofisNotu("Fiş tamam"))
        // The plate shown on the approved report.
        kural.bekle("35 ABC 101")
    }

    @Test
    fun cevrimdisiBildirimAgGelinceGider() {
        bildirAc()
        stub.erisim(false)
        // Both the server and the device network are down.
        agDurumu(false)
        // Bakım ihtiyacı, acil: sürücü çevrimdışı gönderir; kayıt telefonda bekler.
        kural.dokun(Tr.tAriza)
        kural.yaz(0, "Fren sesi")
        kural.dokun("⚠ " + Tr.acil)
        kural.dokun(Tr.gonder)
        kural.bekle(Tr.dGonderiliyor)
        kural.bekle(Tr.filoCevrimdisi)
        // The report waits on the phone.
        assertTrue(FiloBildirimi.al(app).bekleyenVar())
        // Ağ gelince FotoIsi (WorkManager, CONNECTED) kuyruğu boşaltır.
        stub.erisim(true)
        agDurumu(true)
        // Reports the network on each poll, up to 30 seconds.
        kural.waitUntil(30_000) { agiBildir(); kural.onAllNodes(hasText(Tr.dOnayBekliyor)).fetchSemanticsNodes().isNotEmpty() }
        val p = filo().single().getJSONObject("payload")
        // The urgent toggle is sent as URGENT.
        assertEquals("Fren sesi" to "URGENT", p.getString("description") to p.getString("urgency"))
    }

    @Test
    fun kuyrukKurallari() {
        bildirAc()
        val f = FiloBildirimi.al(app)
        // Kalıcı ret (400): kayıt hatalı kalır, bir daha gönderilmez; sürücü siler.
        f.gonder(FiloTuru.YAKIT, null, JSONObject().put("liters", 40), emptyList(), false)
        kural.waitUntil(15_000) { f.kayitlar.value.any { it.durum == FiloDurumu.HATA } }
        assertEquals("amount gerekli", f.kayitlar.value.single().not)
        assertFalse(f.bekleyenVar())
        // A failed record is not pending, so draining sends nothing.
        assertEquals(0, runBlocking { f.bosalt() })
        kural.dokun(Tr.bildirimlerim)
        kural.bekle(Tr.dGonderilemedi)
        kural.dokun(Tr.sil)
        kural.bekle(Tr.bildirimYok)

        // Geçici hata (ağ yok): kuyrukta kalır; başarıdan sonra tekrar gönderilmez.
        stub.erisim(false)
        f.gonder(FiloTuru.HASAR, null, JSONObject().put("description", "Çizik"), emptyList(), false)
        // Waits until the form reports no network.
        kural.waitUntil(15_000) { f.agYok.value }
        assertTrue(f.bekleyenVar())
        assertEquals(FiloDurumu.GONDERILIYOR, f.kayitlar.value.single().durum)
        stub.erisim(true)
        assertEquals(1, runBlocking { f.bosalt() })
        // After a successful send, a second drain sends nothing again.
        assertEquals(0, runBlocking { f.bosalt() })
        assertFalse(f.bekleyenVar())
        // Once sent, the record waits for the office.
        assertEquals(listOf(FiloDurumu.BEKLIYOR), f.kayitlar.value.map { it.durum })

        // Modül kapalı (404): kayıt bekler, 10 dakika sorulmaz; giriş bunu söyler.
        stub.admin("set", JSONObject().put("fleet_enabled", false))
        f.gonder(FiloTuru.HASAR, null, JSONObject().put("description", "Lastik"), emptyList(), false)
        // Waits until the form reports that the module is off.
        kural.waitUntil(15_000) { f.destekYok.value }
        stub.admin("set", JSONObject().put("fleet_enabled", true))
        // Even after the module is enabled again, the drain sends nothing during the pause.
        assertEquals(0, runBlocking { f.bosalt() })
        assertTrue(f.bekleyenVar())
        // Only the earlier report is on the server.
        assertEquals(1, filo().size)
        kural.bekle(Tr.filoKapali)
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        // The entry screen shows that the module is unsupported.
        kural.bekle(Tr.destekKapaliEtiket)
    }
}

/*
 * Drives MainActivity through the field screen against StubSunucu, then reads back what the stub
 * recorded. The flows are a handover that is corrected, photographed, identified and signed; a
 * pre-trip checklist with one problem and one refused upload; and a training quiz reached from a
 * push notification. Camera requests are answered by writing a JPEG into the app's kamera folder
 * under the output URI's last segment and posting RESULT_OK through the activity's shadow. NFC,
 * location and notification permission are set through Robolectric shadows just before the step
 * that needs them.
 */
package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.veri.Push
import com.obbelor.driver.saha.SahaTr
import com.obbelor.driver.ui.Tr
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File

/** Field work through the screens: handover signing with ID photos, the pre-trip check, the training. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SahaTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(stub).around(kural) sets the stub up first and tears it down last, so the activity
     * only ever runs while the server is up.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    /**
     * Short alias for the field screen's strings, which the tests match against visible text and
     * descriptions.
     */
    private val m = SahaTr
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Signs in and opens the field screen from the job list's icon. */
    private fun sahayaGir() {
        kural.girisYap()
        // The field icon is found by its content description m.baslik, and the test waits up to 15
        // s for the job list to show it.
        kural.waitUntil(15_000) { kural.onAllNodes(hasContentDescription(m.baslik)).fetchSemanticsNodes().isNotEmpty() }
        kural.onNodeWithContentDescription(m.baslik).performClick()
    }

    /** Answers the camera the app started as the system camera does: writes a JPEG to its output and returns OK. */
    private fun kameraCevapla() {
        val a = kural.activity
        // Waits up to 5 s for a started-for-result activity. peek leaves it queued, and the next
        // line takes it off the queue.
        kural.waitUntil(5_000) { shadowOf(a).peekNextStartedActivityForResult() != null }
        val istek = shadowOf(a).nextStartedActivityForResult
        val uri = istek.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        // The JPEG goes to filesDir/kamera under the URI's last path segment, so the app must have
        // named its output file that way. A plain 60×40 grey image at quality 90 is enough.
        File(File(a.filesDir, "kamera"), uri.lastPathSegment!!).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is delivered on the UI thread, and waitForIdle then lets the app handle it
        // before the next step.
        kural.runOnUiThread { shadowOf(a).receiveResult(istek.intent, Activity.RESULT_OK, Intent()) }
        kural.waitForIdle()
    }

    /**
     * Clicks only once a node with this text is both present and enabled, for buttons that stay
     * disabled until pending work finishes.
     */
    private fun etkinDokun(metin: String) {
        kural.waitUntil(15_000) { kural.onAllNodes(hasText(metin) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        kural.dokun(metin)
    }

    @Test
    fun zimmetKimlikFotografiylaImzalanir() {
        // The camera permission and an enabled NFC adapter are needed for the photo steps and for
        // the chip way to switch reader mode on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
        nfc.setEnabled(true)
        sahayaGir()
        kural.dokun(m.teslim, icinde = true)
        // 1 · one row corrected: two reflectors counted as one
        kural.dokun("Reflektör")
        // The first text field in the row's dialog takes the count. The value 1 is what the items
        // check at the end expects.
        kural.onAllNodes(hasSetTextAction())[0].performTextReplacement("1")
        kural.dokun(m.tamam)
        kural.bekle(m.duzeltildi, icinde = true)
        kural.dokun(m.devam)
        // 2 · one photo, uploaded before Devam opens
        kural.dokun(Tr.fotoCek)
        kameraCevapla()
        kural.bekle(m.fotoSayac(1, 1))
        etkinDokun(m.devam)
        // 3 · chip way: ML Kit can't read the photo here; typed MRZ turns reader mode on; a tag that is no ID card
        kural.dokun(m.arkaYuzuCek)
        kameraCevapla()
        kural.bekle(m.mrzOkunamadi)
        // Fields 0, 1 and 2 take the document number, birth date and expiry in the dd.MM.yyyy form
        // tarihYYMMDD accepts. Together they make a complete Mrz, which is the point where reader
        // mode is expected on.
        kural.yaz(0, "A12B34567")
        kural.yaz(1, "15.03.1990")
        kural.yaz(2, "01.01.2030")
        kural.bekle(m.kartiDokundur, icinde = true)
        assertTrue(nfc.isInReaderMode)
        // A generic mock tag without ISO-DEP, which the app must refuse as not a chip ID card.
        nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        kural.bekle("çipli kimlik kartı değil", icinde = true)
        // ... so the ID-photo way
        kural.dokun(m.fotoIleDevam)
        // Choosing the photo way must switch reader mode off again.
        assertFalse(nfc.isInReaderMode)
        kural.dokun(m.onYuz)
        kameraCevapla()
        kural.bekle("✓ " + m.onYuz)
        kural.dokun(m.arkaYuz)
        kameraCevapla()
        kural.bekle(m.kimlikFotoAlindi)
        kural.dokun(m.devam)
        // 4 · accept, sign on the pad, send (with the phone's last fix as geo)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 38.42; longitude = 27.14; accuracy = 12f; time = System.currentTimeMillis() })
        }
        kural.dokun(m.okudumOnayliyorum)
        // the pad is the 200 dp above the Temizle button
        kural.onAllNodes(hasText(m.temizle)).onFirst().performScrollTo()
        // The pad's bottom edge is the top of the first Temizle node in root pixels. The swipe
        // runs from 150 dp to 80 dp above it, so it stays inside the 200 dp pad and leaves a
        // stroke.
        val alt = kural.onAllNodes(hasText(m.temizle)).onFirst().fetchSemanticsNode().boundsInRoot.top
        kural.onRoot().performTouchInput {
            swipe(Offset(60f, alt - 150.dp.toPx()), Offset(centerX, alt - 80.dp.toPx()), 300)
        }
        kural.dokun(m.imzalaGonder)
        kural.bekle(m.onayBekleniyor)
        kural.bekle(m.icerikMuhru, icinde = true)

        // Only row 1 changed, so items holds a single entry with index 1 and qty 1. Both ID sides
        // were sent as id_photos, and the one handover photo as photos.
        val imza = stub.durum().getJSONArray("signed").getJSONObject(0)
        val satirlar = imza.getJSONArray("items")
        assertEquals(1, satirlar.length())
        assertEquals(1, satirlar.getJSONObject(0).getInt("index"))
        assertEquals(1, satirlar.getJSONObject(0).getInt("qty"))
        assertEquals(2, imza.getJSONArray("id_photos").length())
        assertEquals(1, imza.getJSONArray("photos").length())
        assertTrue(imza.getString("signature_file_id").isNotEmpty() && imza.getBoolean("accept") && imza.has("device"))
        assertEquals(38.42, imza.getJSONObject("geo").getDouble("lat"), 1e-9)
        kural.dokun(m.kapat)
        kural.bekle(m.imzaBekleyenYok)
    }

    @Test
    @Config(qualifiers = "w400dp-h1100dp")  // the whole checklist in view (a set size freezes dialogs with text fields: robolectric#8460)
    fun seferOncesiKontrolGonderilir() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        sahayaGir()
        kural.dokun(m.kontrolBaslik, icinde = true)
        // The stub's vehicle plate shows once the checklist has loaded.
        kural.bekle("🚛 35 ABC 101")
        // Field 0 takes the kilometre reading that comes back as km.
        kural.yaz(0, "184300")
        val tamam = kural.onAllNodes(hasText("✓ " + m.tamam))
        // Items 0 and 1 are marked as fine and item 2 as a problem. The note and photo that follow
        // belong to item 2, which the stub stores under the field key fren.
        tamam[0].performClick()
        tamam[1].performClick()
        kural.onAllNodes(hasText("✗ " + m.sorun))[2].performClick()
        kural.yaz(1, "Balata sesi")
        kural.dokun(Tr.fotoCek)
        kameraCevapla()
        // A delete button appearing means the photo is attached to the form.
        kural.waitUntil(10_000) { kural.onAllNodes(hasContentDescription(Tr.sil)).fetchSemanticsNodes().isNotEmpty() }
        // the photo's upload refused once: not done, the photo kept on the form to send again
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(503))))
        kural.dokun(m.kontrolGonder)
        kural.bekle("Dosya reddedildi", icinde = true)
        kural.onNodeWithContentDescription(Tr.sil).assertExists()
        // The second send goes through once the button is enabled again, and the result shows both
        // the problem and critical messages.
        etkinDokun(m.kontrolGonder)
        kural.bekle(m.kontrolSorunlu)
        kural.bekle(m.kontrolKritik)

        val s = stub.durum()
        // Takes the last pretrip record the stub holds.
        val k = s.getJSONArray("pretrip").let { it.getJSONObject(it.length() - 1) }
        assertEquals(184300, k.getInt("km"))
        val sonuclar = k.getJSONArray("results")
        assertEquals(listOf(true, true, false), (0..2).map { sonuclar.getJSONObject(it).getBoolean("ok") })
        assertEquals("Balata sesi", sonuclar.getJSONObject(2).getString("note"))
        val dosyalar = s.getJSONArray("files")
        assertEquals(1, dosyalar.length())
        // The one stored file belongs to that check record, under the field key fren.
        assertEquals(k.getString("id") to "fren", dosyalar.getJSONObject(0).getString("record_id") to dosyalar.getJSONObject(0).getString("field_key"))
        // the last checks are listed when the screen opens again
        kural.dokun(m.tamam)
        kural.dokun(m.kontrolBaslik, icinde = true)
        kural.bekle(m.sonKontroller)
        // The list of last checks shows the count of one problem item from that check.
        kural.bekle(m.sorunSayisi(1), icinde = true)
    }

    @Test
    fun egitimTestiCozulur() {
        // entered through the handover push: its notification's tap opens the field screen
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        kural.girisYap()
        kural.bekle("REF-1001")
        // Hands Push.geldi a handover payload. The notification it posts is looked up by id 4410.
        Push.geldi(app, mapOf("type" to "handover", "title" to "Yeni tutanak", "body" to "35 ABC 101"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        kural.waitUntil(5_000) { nm.getNotification(4410) != null }
        kural.bildirimeDokun(nm.getNotification(4410))
        kural.dokun(m.egitimBaslik, icinde = true)
        // The course card shows its length of 5 minutes before the course is opened.
        kural.bekle("5 " + m.dakika)
        kural.dokun("Güvenli sürüş")
        kural.bekle("iki saniye", icinde = true)
        kural.dokun(m.testeBasla)
        // One answer matches the correct one and the other does not, so the score is 1 of 2, the
        // result is a fail, and the missed question's correct answer is shown.
        kural.dokun("2 saniye")
        kural.dokun("Hız artırılmalı")
        kural.dokun(m.testiGonder)
        kural.bekle(m.puan(1, 2))
        kural.bekle(m.kaldin)
        kural.bekle(m.dogruCevap + ": Mola verilmeli")
        val g = stub.durum().getJSONArray("training").getJSONObject(0)
        // The stub recorded the two picks as the answers array [1,1].
        assertEquals("[1,1]", g.getJSONArray("answers").toString())
        // back to the list: the last result is on the course card
        kural.onAllNodes(hasContentDescription(Tr.geri)).onFirst().performClick()
        // Back on the course list, the card repeats the 1 of 2 score as the last result.
        kural.bekle(m.sonSonuc + ": " + m.puan(1, 2))
    }
}

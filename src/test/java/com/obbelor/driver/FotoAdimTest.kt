package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obbelor.driver.ui.Tr
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Photos on the step that asks for one (REF-1001, "Yükleme evrakı"), from the camera or the gallery to the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class FotoAdimTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    /** The office has done the steps before it; the driver lets the app use the camera; the driver opens the job. */
    @Before
    fun adimaGel() {
        isYoneticisiKur(kural.activity)
        stub.admin("complete", JSONObject().put("task_ids", JSONArray(listOf("t11", "t12", "t13"))))
        shadowOf(kural.activity.application).grantPermissions(Manifest.permission.CAMERA)
        kural.girisYap()
        kural.dokun("REF-1001")
        kural.bekle("Yükleme evrakı")
    }

    private fun resimYaz(f: File) = f.outputStream().use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The system camera: writes a JPEG to the EXTRA_OUTPUT uri's file; false: the capture is cut short there. */
    private fun kameraCeker(biter: Boolean = true) {
        kural.dokun(Tr.fotoCek)
        val istek = shadowOf(kural.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, istek.action)
        val uri = istek.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        resimYaz(File(File(kural.activity.filesDir, "kamera"), uri.lastPathSegment!!))
        if (biter) kural.runOnUiThread { shadowOf(kural.activity).receiveResult(istek, Activity.RESULT_OK, Intent()) }
        kural.waitForIdle()
    }

    /** The system photo picker: hands back n pictures as its content uris. */
    private fun galeridenSecer(n: Int) {
        kural.dokun(Tr.galeridenSec)
        val istek = shadowOf(kural.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, istek.action)
        val uriler = (1..n).map { i ->
            Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$i").also { u ->
                val f = File(kural.activity.cacheDir, "galeri$i.jpg").also { resimYaz(it) }
                shadowOf(kural.activity.contentResolver).registerInputStreamSupplier(u) { f.inputStream() }
            }
        }
        val sonuc = Intent().apply {
            clipData = ClipData.newRawUri(null, uriler[0]).apply { uriler.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        kural.runOnUiThread { shadowOf(kural.activity).receiveResult(istek, Activity.RESULT_OK, sonuc) }
        kural.waitForIdle()
    }

    private fun isaretler(s: String) = kural.yazilar().count { it == s }

    private fun sunucudakiler() = stub.durum().getJSONArray("files").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).let { f -> f.getString("record_id") + "/" + f.getString("task_id") } }
    }

    @Test
    fun kameraVeGaleridenAdimaSunucuya() {
        assertFalse(kural.yazilar().contains(Tr.fotoHazirlanamadi))
        kameraCeker()
        kural.waitUntil(15_000) { isaretler("✓") == 1 }
        assertEquals(listOf("r1/t14"), sunucudakiler())
        // A sent photo opens large with its state and can't be deleted.
        kural.dokun("✓")
        kural.bekle("✓ ${Tr.fotoGitti}")
        assertFalse(kural.yazilar().contains(Tr.sil))
        kural.dokun(Tr.kapat)
        // The server fails for a while: two photos from the gallery wait; one of them is deleted.
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(503, 503))))
        galeridenSecer(2)
        kural.waitUntil(15_000) { isaretler("⏳") == 2 }
        kural.dokun("⏳")
        kural.bekle("⏳ ${Tr.fotoBekliyor}")
        kural.dokun(Tr.sil)
        kural.waitUntil(5_000) { isaretler("⏳") == 1 }
        // Online: the queue sends the one left (FotoIsi, and the app's own network event).
        agDurumu(true)
        kural.waitUntil(15_000) { agDurumu(true); isaretler("✓") == 2 }
        assertEquals(listOf("r1/t14", "r1/t14"), sunucudakiler())
        kural.dokun(Tr.dKaydetDevam)
        kural.waitUntil(10_000) { stub.durum().getJSONArray("completions").toString().contains("t14") }
    }

    @Test
    fun yarimKalanCekimEkranAcilincaGelir() {
        // The camera took the picture but its answer never came back (the app was gone meanwhile).
        kameraCeker(biter = false)
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun("REF-1001")
        kural.waitUntil(15_000) { isaretler("✓") == 1 }
        assertEquals(listOf("r1/t14"), sunucudakiler())
    }
}

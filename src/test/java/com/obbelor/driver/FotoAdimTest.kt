package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.obbelor.driver.ui.Tr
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class FotoAdimTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Before
    fun isYoneticisi() = isYoneticisiKur(kural.activity)

    /** The device's camera: writes a JPEG to the EXTRA_OUTPUT uri's file and returns RESULT_OK. */
    private fun kameraCeker() {
        val istek = shadowOf(kural.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, istek.action)
        val uri = istek.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val hedef = File(kural.activity.filesDir, uri.path!!.removePrefix("/"))
        resimYaz(hedef)
        kural.runOnUiThread { shadowOf(kural.activity).receiveResult(istek, Activity.RESULT_OK, Intent()) }
        kural.waitForIdle()
    }

    private fun resimYaz(f: File) = f.outputStream().use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The device's photo picker: hands back n pictures as the system's content uris. */
    private fun galeridenSecer(n: Int) {
        val istek = shadowOf(kural.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, istek.action)
        val cozucu = shadowOf(kural.activity.contentResolver)
        val uriler = (1..n).map { i ->
            Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$i").also { u ->
                val f = File(kural.activity.cacheDir, "galeri$i.jpg").also { resimYaz(it) }
                cozucu.registerInputStreamSupplier(u) { f.inputStream() }
            }
        }
        val sonuc = Intent().apply {
            clipData = ClipData.newRawUri(null, uriler[0]).apply { uriler.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        kural.runOnUiThread { shadowOf(kural.activity).receiveResult(istek, Activity.RESULT_OK, sonuc) }
        kural.waitForIdle()
    }

    @Test
    fun kameradanAdimaFotoSunucuya() {
        androidx.work.Logger.setLogger(androidx.work.Logger.LogcatLogger(android.util.Log.VERBOSE))
        org.robolectric.shadows.ShadowLog.stream = System.out
        stub.admin("complete", JSONObject().put("task_ids", JSONArray(listOf("t11", "t12", "t13"))))
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        kural.girisYap()
        kural.dokun("REF-1001")
        kural.bekle("Yükleme evrakı")
        kural.ekranKaydet("foto1")
        kural.dokun(Tr.fotoCek)
        kameraCeker()
        kural.bekle("✓", ms = 20_000)
        kural.ekranKaydet("foto2")
        println("PROC " + android.app.Application.getProcessName() + " / " + kural.activity.applicationInfo.processName)
        println("FILES " + stub.durum().getJSONArray("files"))
        // The next two uploads fail for a while: the gallery photos wait in the queue.
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(503, 503))))
        kural.dokun(Tr.galeridenSec)
        galeridenSecer(2)
        kural.waitUntil(20_000) { kural.yazilar().count { it == "⏳" } == 2 }
        kural.ekranKaydet("foto3")
        kural.dokun("⏳")
        kural.ekranKaydet("foto3b")
        kural.bekle(Tr.fotoBekliyor, icinde = true)
        kural.ekranKaydet("foto4")
        kural.dokun(Tr.sil)
        kural.waitUntil(5_000) { kural.yazilar().count { it == "⏳" } == 1 }
        val wm = WorkManager.getInstance(kural.activity)
        println("WORK " + wm.getWorkInfosForUniqueWork("kolaysurucu-foto-gonder").get())
        val cm = kural.activity.getSystemService(android.net.ConnectivityManager::class.java)
        println("CALLBACKS " + shadowOf(cm).networkCallbacks)
        agDurumu(true)
        Thread.sleep(3000)
        kural.waitForIdle()
        println("WORK " + wm.getWorkInfosForUniqueWork("kolaysurucu-foto-gonder").get())
        println("FILES " + stub.durum().getJSONArray("files"))
        kural.ekranKaydet("foto5")
    }
}

package com.obbelor.driver

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obbelor.driver.ui.FotoDugmeleri
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.ui.rememberFotoCekici
import com.obbelor.driver.veri.Foto
import com.obbelor.konum.Konum
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The rules photos rest on: FotoParcalari's limits, and the upload queue's refusals and retries. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoKuralTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<ComponentActivity>()

    /** A screen of the app's own hosting the photo piece; the host knows the activity as a device's package would. */
    private val etkinlik = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(etkinlik).around(kural)

    private fun jpeg(ad: String) = File(app.cacheDir, ad).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The system photo picker hands back n pictures; null: nothing was started. */
    private fun secici(n: Int): Intent? {
        kural.waitForIdle()
        val istek = shadowOf(kural.activity).nextStartedActivityForResult ?: return null
        val uriler = (1..n).map { i ->
            Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$i")
                .also { u -> jpeg("g$i.jpg").let { f -> shadowOf(app.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } } }
        }
        val sonuc = Intent().apply {
            clipData = ClipData.newRawUri(null, uriler[0]).apply { uriler.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        kural.runOnUiThread { shadowOf(kural.activity).receiveResult(istek.intent, Activity.RESULT_OK, sonuc) }
        kural.waitForIdle()
        return istek.intent
    }

    @Test
    fun sinirVeTekSeferGaleriyiKirpar() {
        val mevcut = mutableIntStateOf(1)
        val eklenen = mutableListOf<File>()
        kural.setContent {
            FotoDugmeleri(rememberFotoCekici(sinir = 5, mevcut = mevcut.intValue, tekSeferde = 2) { eklenen += it })
        }
        // Room for 4, at most 2 at once; a picker without a maximum of its own (the fallback on phones
        // without the photo picker) brings 6: the first 2 are added, and the message says 2.
        kural.dokun(Tr.galeridenSec)
        val coklu = secici(6)!!
        assertEquals(MediaStore.ACTION_PICK_IMAGES, coklu.action)
        assertEquals(2, coklu.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        kural.bekle(Tr.fotoFazlaSecildi(2, 5))
        kural.waitUntil(15_000) { eklenen.size == 2 }
        // One place left: the single picker (no maximum in its request).
        kural.runOnIdle { mevcut.intValue = 4 }
        kural.dokun(Tr.galeridenSec)
        assertFalse(secici(1)!!.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        kural.waitUntil(15_000) { eklenen.size == 3 }
        // Full: neither the picker nor the camera opens, the limit is shown.
        kural.runOnIdle { mevcut.intValue = 5 }
        kural.dokun(Tr.galeridenSec)
        assertNull(secici(1))
        kural.dokun(Tr.fotoCek)
        assertNull(secici(1))
        kural.bekle(Tr.fotoSiniriDoldu(5))
    }

    @Test
    fun kaliciRetlerIsaretlenirGeciciHatayiFotoIsiYeniler() {
        isYoneticisiKur(app)
        Konum.ayarGuncelle(app, Konum.Ayarlar(stub.adres, stub.token(), "u1"))
        val foto = Foto.al(app)
        // Six photos of step t14 taken while the server can't be reached: all wait.
        stub.erisim(false)
        repeat(6) { foto.adimIcinEkle(foto.kameradanHazirla(jpeg("k$it.jpg"))!!, "r1", "t14") }
        runBlocking { assertEquals(0, foto.bosalt()) }
        assertEquals(6, foto.bekleyenSayisi())
        // A restart (a new process) keeps the queue and its files, and clears only half-written ones.
        val yarim = File(foto.dizin, "x.jpg.tmp").apply { writeText("") }
        Foto::class.java.getDeclaredField("tek").apply { isAccessible = true }.set(null, null)
        val yeni = Foto.al(app)
        // The old instance's own sends, started by each add, are over before the server comes back.
        kural.waitUntil(15_000) { !yarim.exists() && yeni.ogeler.value.size == 6 && Foto.kapsam.coroutineContext[Job]!!.children.none() }
        assertTrue(yeni.ogeler.value.all { File(it.yol).exists() })
        // The server refuses 400/403/404/413/415 for good, then answers 503 once.
        stub.erisim(true)
        stub.admin("set", JSONObject().put("files_fail", JSONArray(listOf(400, 403, 404, 413, 415, 503))))
        runBlocking { assertEquals(0, yeni.bosalt()) }
        val ogeler = yeni.ogeler.value
        assertEquals(5, ogeler.count { it.hata != null })
        assertEquals(1, ogeler.count { it.bekliyor })
        assertEquals(0, stub.durum().getJSONArray("files").length())
        // The one that met a passing failure is left to FotoIsi, which sends it once the phone is online.
        val wm = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("kolaysurucu-foto-gonder").get().single().state)
        agDurumu(true)
        kural.waitUntil(15_000) {
            agiBildir()
            wm.getWorkInfosForUniqueWork("kolaysurucu-foto-gonder").get().single().state == WorkInfo.State.SUCCEEDED
        }
        val dosya = stub.durum().getJSONArray("files").getJSONObject(0)
        assertEquals("r1" to "t14", dosya.getString("record_id") to dosya.getString("task_id"))
        assertEquals(0, yeni.bekleyenSayisi())
    }
}

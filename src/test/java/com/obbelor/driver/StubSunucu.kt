package com.obbelor.driver

import com.obbelor.driver.veri.Guncelleme
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Starts stubs/sunucu.py on a free port for one test and points the app's resolver at it. */
class StubSunucu : ExternalResource() {
    private lateinit var surec: Process
    private lateinit var cikti: java.io.BufferedReader
    var port = 0
        private set
    val adres get() = "http://127.0.0.1:$port"

    override fun before() {
        // Native graphics set up their JNI constants at the first file decode, keeping the caller's JNIEnv
        // in one global meanwhile; two app threads decoding first at once swap it and the JVM aborts
        // ("Class not found: java/nio/FloatBuffer"). A phone does this at its start; here, the test's
        // thread decodes once before the app's threads run. Under legacy graphics a shadow decodes instead.
        File.createTempFile("jni", ".jpg").let { f ->
            f.outputStream().use { android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
            android.graphics.BitmapFactory.decodeFile(f.path)
            f.delete()
        }
        surec = ProcessBuilder("python3", File("stubs/sunucu.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        cikti = surec.inputStream.bufferedReader()
        val satir = cikti.readLine() ?: error("stub did not start")
        port = satir.removePrefix("PORT ").trim().toInt()
        System.setProperty("obbelor.cozumleme", adres)
        // Each test is a new process on a device; here the JVM stays, so the per-process stores of an
        // earlier test (holding that test's Application, files and session) are let go.
        listOf("veri.Depo" to "tek", "veri.Foto" to "tek", "veri.FiloBildirimi" to "tek",
            "veri.Sohbet" to "gercekT", "veri.Sohbet" to "demoT").forEach { (s, a) ->
            Class.forName("com.obbelor.driver.$s").getDeclaredField(a).apply { isAccessible = true }.set(null, null)
        }
        // The location engine's store and service instance and the pending tracking notice likewise.
        Class.forName("com.obbelor.konum.Depo").getDeclaredField("ornek").apply { isAccessible = true }.set(null, null)
        Class.forName("com.obbelor.driver.veri.YaklasanIsUyarisi").getDeclaredField("uyarilan").apply { isAccessible = true }.set(null, null)
        com.obbelor.konum.KonumServisi.ornek = null
        // FileProvider keeps each authority's roots (the earlier test's files dir) for the process.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        (com.obbelor.driver.veri.Takip.bilgi as MutableStateFlow).value = null
        (Guncelleme.durum as MutableStateFlow).value = Guncelleme.Durum.Yok
        Guncelleme.seritKapatildi.value = false
    }

    override fun after() {
        surec.destroy()
        System.clearProperty("obbelor.cozumleme")
    }

    /** The network between the phone and the server: false closes the stub's port (connections refused), true opens it again; its state stays. */
    fun erisim(acik: Boolean) {
        surec.outputStream.apply { write((if (acik) "up\n" else "down\n").toByteArray()); flush() }
        cikti.readLine()
    }

    /** The office's side: POST /admin/<eylem>. */
    fun admin(eylem: String, govde: JSONObject = JSONObject()): JSONObject = istek("POST", "/admin/$eylem", govde)

    fun durum(): JSONObject = istek("GET", "/admin/state", null)

    /** A driver's token from the server's sign-in, as an earlier sign-in left it on the phone. */
    fun token(kimlik: String = "surucu1", sifre: String = "1234"): String =
        istek("POST", "/api/auth/login", JSONObject().put("identifier", kimlik).put("password", sifre)).getString("access_token")

    private fun istek(yontem: String, yol: String, govde: JSONObject?): JSONObject {
        val c = URL(adres + yol).openConnection() as HttpURLConnection
        c.requestMethod = yontem
        if (govde != null) {
            c.doOutput = true
            c.outputStream.use { it.write(govde.toString().toByteArray()) }
        }
        val metin = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(metin)
    }
}

/**
 * WorkManager as a fresh app process on a device has it, for a test whose workers must run: the app
 * runs in its package's process (so WorkManager's in-process scheduler takes the work, as on a phone)
 * with an instance of its own; an earlier test's instance, and the work it still tracks, go with that
 * test's process. Call it before the test queues work; network-bound work starts on agDurumu(true).
 */
fun isYoneticisiKur(c: android.content.Context) {
    org.robolectric.shadows.ShadowApplication.setProcessName(c.packageName)
    c.applicationInfo.processName = c.packageName
    val alanlar = listOf("sDelegatedInstance", "sDefaultInstance")
        .map { Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(it).apply { isAccessible = true } }
    (alanlar[0].get(null) as? androidx.work.WorkManager)?.let { runCatching { it.cancelAllWork().result.get() } }
    alanlar.forEach { it.set(null, null) }
    // WorkManager's process-wide network callback starts empty too (no requests, no network seen yet).
    val ag = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback")
    fun alan(ad: String) = ag.getDeclaredField(ad).apply { isAccessible = true }
    (alan("requests").get(null) as MutableMap<*, *>).clear()
    alan("capabilitiesInitialized").setBoolean(null, false)
    alan("isBlocked").set(null, null)
}

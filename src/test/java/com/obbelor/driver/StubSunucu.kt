package com.obbelor.driver

import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Starts stubs/sunucu.py on a free port for one test and points the app's resolver at it. */
class StubSunucu : ExternalResource() {
    private lateinit var surec: Process
    var port = 0
        private set
    val adres get() = "http://127.0.0.1:$port"

    override fun before() {
        surec = ProcessBuilder("python3", File("stubs/sunucu.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val satir = surec.inputStream.bufferedReader().readLine() ?: error("stub did not start")
        port = satir.removePrefix("PORT ").trim().toInt()
        System.setProperty("obbelor.cozumleme", adres)
    }

    override fun after() {
        surec.destroy()
        System.clearProperty("obbelor.cozumleme")
    }

    /** Stops the server mid-test: the app then finds it unreachable. */
    fun durdur() = surec.destroyForcibly().waitFor()

    /** The office's side: POST /admin/<eylem>. */
    fun admin(eylem: String, govde: JSONObject = JSONObject()): JSONObject = istek("POST", "/admin/$eylem", govde)

    fun durum(): JSONObject = istek("GET", "/admin/state", null)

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

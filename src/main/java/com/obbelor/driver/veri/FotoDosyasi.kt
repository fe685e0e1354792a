/*
 * Runs as a Sohbet extension on the IO dispatcher and uses its demo flag, cache directory, shared
 * download lock and api. It returns only a non-empty file, or null.
 */
package com.obbelor.driver.veri

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Mesajdaki fotoğrafı dosyaya çözer: önce yerel kopya, sonra önbellek, yoksa indirir. İndirme
 * [Sohbet.indirmeKilidi] altında yapılır; kilit alınınca önbellek yeniden denetlenir ki aynı dosya
 * ikinci kez inmesin. İndirme 4xx dönerse dosya için yeni bağlantı istenip bir kez daha denenir.
 * Başarısızlıkta null döner.
 */
suspend fun Sohbet.fotoDosyasi(msg: Mesaj): File? = withContext(Dispatchers.IO) {
    // A zero-length local copy is treated as absent.
    msg.yerelFoto?.let { yol -> File(yol).takeIf { it.exists() && it.length() > 0 }?.let { return@withContext it } }
    val id = msg.fotoId ?: return@withContext null
    if (demo) return@withContext null
    onbellekDizini.mkdirs()
    // Characters outside letters, digits, "_" and "-" become "_", so an id cannot form
    // subdirectories. Different ids can map to the same file name.
    val dosya = File(onbellekDizini, id.replace(Regex("[^A-Za-z0-9_-]"), "_"))
    if (dosya.exists() && dosya.length() > 0) return@withContext dosya

    indirmeKilidi.withLock {
        if (dosya.exists() && dosya.length() > 0) return@withLock dosya
        // A missing fotoUrl is treated as 403, which leads straight to requesting a fresh link.
        var kod = msg.fotoUrl?.let { indir(it, dosya) } ?: 403
        // 4xx: bağlantı geçersiz olabilir, yenisi istenir.
        if (kod in 400..499) {
            val yanit = try {
                api.istek("GET", "/files/${URLEncoder.encode(id, "UTF-8")}/link")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general catch below does not swallow it.
                throw e
            } catch (e: Exception) {
                null
            }
            // The URL is accepted at the top level or nested under "file".
            val url = yanit?.str("url") ?: yanit?.optJSONObject("file")?.str("url")
            if (url != null) kod = indir(url, dosya)
        }
        if (kod == 200) dosya else null
    }
}

package com.obbelor.driver.veri

import java.io.File
import org.json.JSONObject

/**
 * Dosya varsa içeriğini JSON olarak okur; dosya yoksa ya da okunamazsa null döner.
 */
internal fun eskiJsonOku(f: File): JSONObject? {
    if (!f.exists()) return null
    // Read errors and invalid JSON both return null, just like a missing file.
    return runCatching { JSONObject(f.readText()) }.getOrNull()
}

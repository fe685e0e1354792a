package com.obbelor.driver.veri

import org.json.JSONObject

/**
 * Kimliği ve ham alan değerleriyle tek bir kayıt.
 */
data class Kayit(val id: String, val degerler: JSONObject) {
    /**
     * Reads one raw field through the same str helper the summary uses.
     */
    fun metin(anahtar: String): String? = degerler.str(anahtar)
}

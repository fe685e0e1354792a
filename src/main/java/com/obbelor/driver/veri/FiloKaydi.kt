package com.obbelor.driver.veri

import org.json.JSONObject

/** Bir filo kaydı. */
data class FiloKaydi(
    val anahtar: String,
    val id: String?,
    val clientId: String?,
    val tur: FiloTuru?,
    val payload: JSONObject,
    val plaka: String?,
    val durum: FiloDurumu,
    val not: String?,
    val anMs: Long,
    val demo: Boolean = false,
    val sunucuOzeti: String? = null,
)

package com.obbelor.driver.veri

/**
 * Yolculuğun sıradaki adımı.
 *
 * [tur] = adımın türü; bilinmiyorsa null.
 */
data class SiradakiAdim(
    val id: String,
    val sira: Int,
    val ad: String,
    val ikon: String?,
    val pinGerekli: Boolean,
    val fotoGerekli: Boolean,
    val tur: String? = null,
)

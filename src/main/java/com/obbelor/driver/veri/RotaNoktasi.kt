package com.obbelor.driver.veri

/** Rotadaki bir nokta. [etiket] yükleme adresiyle eşleştirmede kullanılır. */
data class RotaNoktasi(
    val lat: Double,
    val lng: Double,
    val etiket: String?,
)

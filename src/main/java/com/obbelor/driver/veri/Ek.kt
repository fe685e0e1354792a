package com.obbelor.driver.veri

/**
 * Bir işe ekli dosya; `resim` dosyanın resim olup olmadığını belirtir.
 */
data class Ek(
    val id: String,
    val ad: String,
    val resim: Boolean,
    val url: String,
    val an: String?,
)

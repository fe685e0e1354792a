package com.obbelor.driver.saha

/** Atanabilir aracı temsil eder (plaka + opsiyonel model). */
internal data class AracSecenek(
    val id: String,
    val plaka: String,
    val model: String?,
    val sahip: String? = null,
    val musait: Boolean = true,
)

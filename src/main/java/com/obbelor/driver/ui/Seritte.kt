/*
 * Immutable value holder of six status fields, compared field by field.
 */
package com.obbelor.driver.ui

data class Seritte(
    val takipAcik: Boolean,
    val takipSorun: String?,
    val internet: Boolean,
    val bekleyenKonum: Long,
    val bekleyenAdim: Int,
    val oturumDustu: Boolean,
)

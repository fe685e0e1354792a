package com.obbelor.driver.veri

/** Aracın kayıt bilgisi. */
data class Arac(val assetId: String, val plaka: String, val model: String?)

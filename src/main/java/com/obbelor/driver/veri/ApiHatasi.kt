package com.obbelor.driver.veri

/** Sunucudan dönen hata. */
class ApiHatasi(
    val kod: Int,
    mesaj: String
) : Exception(mesaj)

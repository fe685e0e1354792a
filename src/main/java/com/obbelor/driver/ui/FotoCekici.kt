package com.obbelor.driver.ui

/**
 * Fotoğraf ekleme kontrolleri: kamera ve galeri eylemleri, işleniyor durumu,
 * hata metni ve isteğe bağlı kalan/sınır sayıları.
 */
class FotoCekici(
    val kamera: () -> Unit,
    val galeri: () -> Unit,
    val isleniyor: Boolean,
    val hata: String?,
    val kalan: Int? = null,
    val sinir: Int? = null,
)

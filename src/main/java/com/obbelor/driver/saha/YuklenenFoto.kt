package com.obbelor.driver.saha

import java.io.File

/** Yüklenecek bir fotoğraf dosyası, yükleme sonrası fileId ve hata durumu. */
internal class YuklenenFoto(
    val dosya: File,
    var fileId: String? = null,
    var hata: Boolean = false
)

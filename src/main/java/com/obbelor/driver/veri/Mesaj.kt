package com.obbelor.driver.veri

/**
 * Tek bir mesaj kaydi; foto ve hata alanlari istege baglidir.
 */
data class Mesaj(
    val anahtar: String,
    val id: String?,
    val clientId: String?,
    val ofisten: Boolean,
    val govde: String,
    val kayitId: String?,
    val yazar: String?,
    val anMs: Long,
    val durum: MesajDurumu,
    val surucuOkudu: Boolean,
    val hata: String? = null,
    val fotoId: String? = null,
    val fotoUrl: String? = null,
    val yerelFoto: String? = null,
) {
    /** Sunucuda ya da yerelde bir foto varsa true. */
    val fotoVar: Boolean get() = fotoId != null || yerelFoto != null

}

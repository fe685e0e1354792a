package com.obbelor.driver.ui.tur

import com.obbelor.driver.ui.Metin

/**
 * Turun bir adımının tanımı.
 */
class TurAdimi(
    val kimlik: String,
    val numara: Int,
    val ekran: TurEkrani,
    val tur: TurTuru,
    /** Odağın çizileceği hedef. */
    val hedef: String?,
    /** Parmağın oturacağı hedef; varsayılan [hedef]. */
    val parmak: String? = hedef,
    /** Adımın ilerlemek için beklediği olay. */
    val bekle: String? = null,
    /** Beklenen olayın kaç kez gelmesi gerektiği. */
    val kac: Int = 1,
    val demoBitti: Int? = null,
    val baslik: (Metin) -> String,
    val metin: (Metin) -> String,
    val ileriYazisi: ((Metin) -> String)? = null,
    val sesDinle: Boolean = false,
    /** Son adım mı. */
    val bitis: Boolean = false,
)

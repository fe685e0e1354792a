package com.obbelor.driver.ui.tur

/** Bir tur adımının türü. */
enum class TurTuru {
    /**
     * In ADIMLAR, every DOKUN step sets bekle and no BILGI step does.
     */
    BILGI,
    DOKUN,
    SERBEST,
}

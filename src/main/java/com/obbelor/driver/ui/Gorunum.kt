package com.obbelor.driver.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Görünüm seçenekleri.
 */
object Gorunum {
    /** Aktif dil. */
    val metin = MutableStateFlow<Metin>(Tr)

    /** Ölçek çarpanı. */
    val olcek = MutableStateFlow(1.0f)
    /**
     * This reads the current value once and does not track later changes.
     */
    val m: Metin get() = metin.value
}

package com.obbelor.driver.ui

import com.obbelor.driver.veri.Mesaj

/**
 * Only Gun and Balon exist, so a when over Oge needs no else.
 */
private sealed class Oge(val anahtar: String) {
    class Gun(val ms: Long, k: String) : Oge(k)
    class Balon(val m: Mesaj) : Oge(m.anahtar)
}

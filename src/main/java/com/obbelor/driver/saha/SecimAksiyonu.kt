/*
 * Click action of a picker row: picks vehicle v for the current tab. On tab 0 it sets the tractor
 * and moves to tab 1; on any other tab it sets the trailer.
 */
package com.obbelor.driver.saha

import androidx.compose.runtime.MutableState

internal fun secimAksiyonu(
    v: AracSecenek,
    sekme: MutableState<Int>,
    secC: MutableState<AracSecenek?>,
    ara: MutableState<String>,
    secT: MutableState<AracSecenek?>
) {
    if (sekme.value == 0) {
        // cekici secildi -> treyler sekmesine gec, aramayi temizle
        secC.value = v
        sekme.value = 1
        // Empties the search text on the tab switch, so the trailer tab starts with no query.
        ara.value = ""
    } else {
        secT.value = v
    }
}

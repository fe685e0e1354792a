package com.obbelor.driver.veri

/**
 * `Adim.sira`'ya göre artan sıralama.
 */
internal class AdimSiraKarsilastirici : Comparator<Adim> {
    /**
     * Equal sira gives 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: Adim, b: Adim): Int = compareValues(a.sira, b.sira)
}

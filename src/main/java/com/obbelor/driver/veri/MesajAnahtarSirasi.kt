package com.obbelor.driver.veri

import kotlin.comparisons.compareValues

// Önceki sıralama eşitse anahtara göre sıralar.
internal class MesajAnahtarSirasi(private val onceki: Comparator<Mesaj>) : Comparator<Mesaj> {
    /**
     * Ties on onceki fall back to anahtar, so equal times sort repeatably.
     */
    override fun compare(o: Mesaj?, o1: Mesaj?) = (onceki.compare(o!!, o1!!).takeIf { y -> y != 0 } ?: compareValues(o!!.anahtar, o1!!.anahtar));
}

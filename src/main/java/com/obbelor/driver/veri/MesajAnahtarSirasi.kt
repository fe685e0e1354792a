package com.obbelor.driver.veri

// Önceki sıralama eşitse anahtara göre sıralar.
internal class MesajAnahtarSirasi(private val onceki: Comparator<Mesaj>) : Comparator<Mesaj> {
    /**
     * Ties on onceki fall back to anahtar, so equal times sort repeatably.
     */
    override fun compare(a: Mesaj?, b: Mesaj?) = (onceki.compare(a!!, b!!).takeIf { y -> y != 0 } ?: compareValues(a.anahtar, b.anahtar));
}

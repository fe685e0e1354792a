package com.obbelor.driver.veri

/** Mesajları zamanlarına (anMs) göre sıralar. */
internal class MesajZamanSirasi : Comparator<Mesaj> {
    /**
     * Null messages throw; equal anMs gives 0, leaving ties to a then-by comparator.
     */
    override fun compare(a: Mesaj?, b: Mesaj?) = compareValues(a!!.anMs, b!!.anMs);
}

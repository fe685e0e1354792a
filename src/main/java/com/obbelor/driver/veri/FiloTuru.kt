/*
 * Fleet record kinds, each with a wire code and an icon; bul returns null when no code matches.
 */
package com.obbelor.driver.veri

enum class FiloTuru(val kod: String, val ikon: String) {
    YAKIT("FUEL", "⛽"),
    HASAR("DAMAGE", "💥"),
    CEZA("FINE", "🚓"),
    GIDER("EXPENSE", "🧾"),
    ARIZA("SERVICE_NEED", "🔧");

    companion object {
        fun bul(k: String?): FiloTuru? = entries.firstOrNull { it.kod == k }
    }
}

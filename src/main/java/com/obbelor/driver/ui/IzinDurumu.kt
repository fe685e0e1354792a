package com.obbelor.driver.ui

/**
 * Uygulamanın ihtiyaç duyduğu izinlerin durumu.
 *
 *  * `konum`       — ön plan (hassas) konum izni
 *  * `arkaPlan`    — arka plan konum izni (Android 10+)
 *  * `bildirim`    — bildirim gönderme izni (Android 13+)
 *  * `pil`         — pil optimizasyonundan muafiyet
 *
 * [tamam]: dört iznin tümü verili mi?
 */
data class IzinDurumu(
    val konum: Boolean,
    val arkaPlan: Boolean,
    val bildirim: Boolean,
    val pil: Boolean,
) {
    /**
     * Since Izinler.oku fills arkaPlan and bildirim from konum and true on older releases, there
     * only konum and pil decide this.
     */
    val tamam: Boolean get() = konum && arkaPlan && bildirim && pil
}

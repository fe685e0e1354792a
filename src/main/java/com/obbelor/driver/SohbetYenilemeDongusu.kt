package com.obbelor.driver

import android.content.Context

import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.Sohbet
import com.obbelor.konum.Konum

import kotlinx.coroutines.delay

internal suspend fun sohbetYenilemeDongusu(c: Context) {
    while (true) {
        val girisli = Konum.oturumOku(c).token != null
        if (girisli) {
            val s = Sohbet.al(c)
            // Skipped while the chat is on screen.
            if (!s.gorunen) {
                runCatching {
                    val sonuc = s.yenile()
                    if (sonuc.basarili) MesajBildirimi.kontrol(c, s)
                }
            }
        }
        // One pass every 15 seconds; the loop ends only by cancellation.
        delay(15_000L)
    }
}

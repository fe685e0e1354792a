package com.obbelor.driver

import android.content.Context

import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.Sohbet
import com.obbelor.konum.Konum

import kotlinx.coroutines.delay

/**
 * Sohbeti 15 saniyede bir yeniler. [ekrandaki] yoksa uygulama döngüsüdür: giriş yapılmışken gerçek
 * sohbeti yeniler ve ofisten geleni bildirir. Varsa sohbet ekranının döngüsüdür: o sohbeti yeniler,
 * okundu işaretler ve her turdan sonra [tur] çağrılır; oturum kapanmışsa [oturumDustu] ile biter.
 */
internal suspend fun sohbetYenilemeDongusu(
    c: Context,
    ekrandaki: Sohbet? = null,
    oturumDustu: () -> Unit = {},
    tur: () -> Unit = {},
) {
    while (true) {
        val girisli = Konum.oturumOku(c).token != null
        if (ekrandaki != null) {
            if (!girisli && !ekrandaki.demo) { oturumDustu(); return }
            runCatching {
                ekrandaki.yenile()
                ekrandaki.okunduIsaretle()
            }
            tur()
        } else if (girisli) {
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

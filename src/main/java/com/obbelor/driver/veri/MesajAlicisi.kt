/*
 * Handles the reply, mark-read and delete buttons of message notifications off the main thread. It
 * takes a demo or real Sohbet based on the intent's demo extra, refreshes its local state, then
 * branches on the action. goAsync keeps the broadcast alive until finish runs.
 */
package com.obbelor.driver.veri

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.launch

/**
 * Mesaj bildirimi düğmelerinin işini görür: yanıt gönder, okundu say, sil.
 */
class MesajAlicisi : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        val sohbet = if (i.getBooleanExtra("demo", false)) {
            Sohbet.demo(c)
        } else {
            Sohbet.al(c)
        }
        // finish sits in finally, so it runs even when any step throws.
        val sonuc = goAsync()
        Sohbet.kapsam.launch {
            try {
                sohbet.tazeleYerel()
                // Unknown actions fall through with only the refresh done.
                when (i.action) {
                    "com.obbelor.driver.MESAJ_CEVAP" -> {
                        val metin = RemoteInput.getResultsFromIntent(i)
                            ?.getCharSequence("cevap")
                            ?.toString()?.trim()
                        // An empty or blank reply queues nothing, yet the notification is still
                        // redrawn silently.
                        if (!metin.isNullOrEmpty()) {
                            sohbet.kuyrugaAl(metin, null)
                            // yanıt yazan mesajları okumuş sayılır
                            sohbet.okunduYerel()
                        }
                        MesajBildirimi.goster(c, sohbet, sessiz = true)
                        // Demo chats drain the queue at once and redraw; real ones schedule
                        // SohbetIsi instead.
                        if (sohbet.demo) {
                            sohbet.kuyruguBosalt()
                            MesajBildirimi.goster(c, sohbet, sessiz = true)
                        } else {
                            SohbetIsi.zamanla(c)
                        }
                    }
                    "com.obbelor.driver.MESAJ_OKUNDU" -> {
                        sohbet.okunduYerel()
                        MesajBildirimi.kapat(c, sohbet)
                        if (!sohbet.demo) SohbetIsi.zamanla(c)
                    }
                    "com.obbelor.driver.MESAJ_SIL" -> {
                        // Without a session key nothing is written.
                        sohbet.oturumAnahtari()?.let {
                            Yerel(c).mesajBildirimBaslangicYaz(it, null)
                        }
                    }
                }
            } catch (e: Exception) {
                // hata sessizce geçilir
            } finally {
                sonuc.finish()
            }
        }
    }
}

package com.obbelor.konum

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Sistem yayınlarında çağrılır.
 *
 *  - Alıcı her çağrıda önce periyodik işi kurar;
 *    servisi ise takip aktifse VE servis zaten ayakta değilse başlatır.
 *  - Servis başlatılamazsa hata kaydedilir ve takibin durduğu bildirilir.
 */
class AcilisAlicisi : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val eylem = intent?.action ?: "?"
        // Ayar okunamazsa hiçbir şey yapılmaz.
        val aktif = try {
            Ayar.aktif(context)
        } catch (e: Exception) {
            Log.w(TAG, "alici: ayar okunamadi: ${e.message}")
            // Returning here also skips the periodic job, so an unreadable setting schedules
            // nothing.
            return
        }
        Log.i(TAG, "alici: $eylem aktif=$aktif")

        // Periyodik işi her çağrıda kur.
        Zamanlayici.periyodik(context, true)
        // Takip aktif değilse servis başlatılmaz.
        if (!aktif) return

        // Servis zaten ayaktaysa tekrar başlatma.
        val ornek = KonumServisi.ornek
        // An instance that is shutting down counts as not running, so a fresh start is requested.
        if (ornek != null && !ornek.kapaniyor) {
            Log.i(TAG, "alici: servis zaten ayakta")
            return
        }

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, KonumServisi::class.java)
            )
            Depo.al(context).olayYaz("acilis", "servis yeniden başlatıldı ($eylem)")
        } catch (e: Exception) {
            // Arka planda servis başlatma reddedilmiş olabilir.
            Log.w(TAG, "alici: servis başlatılamadı: ${e.message}")
            Depo.al(context).olayYaz("hata", "açılışta servis başlatılamadı ($eylem): ${e.message}")
            // On failure, the error is saved and the user is warned that tracking stopped. There
            // is no retry.
            Ayar.hataYaz(context, "servis yeniden başlatılamadı: ${e.message}")
            Uyari.takipDurdu(context)
        }
    }

    companion object {
        const val ACTION_YENIDEN_BASLAT = "com.obbelor.driver.konum.YENIDEN_BASLAT"
        private const val TAG = "ks3-konum"
    }
}

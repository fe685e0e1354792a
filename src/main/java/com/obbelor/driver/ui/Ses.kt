/*
 * Plays a short sound and vibration for each kind of state change. hazirla must run first: it
 * builds the SoundPool, loads one sample per Tur into kimlik, and stores the pool in havuz. After
 * that, cal checks the user setting, plays the matching sample and then runs a vibration pattern
 * for the same Tur. If cal runs before hazirla, havuz is null, so there is no sound but the
 * vibration still happens.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.obbelor.driver.R
import com.obbelor.driver.veri.Yerel

/** Durum geçişlerinde kısa bildirim sesi + titreşim.
 *  Sesler res/raw/ses_* dosyalarından yüklenir; Yerel.sesAcik kapalıysa çalınmaz. */
object Ses {

    /**
     * Each value is both a key in kimlik and a branch in titret's pattern table.
     */
    enum class Tur { ADIM, ASAMA, BITTI, HATA, KUYRUK, MESAJ }

    /**
     * This stays null until hazirla finishes, and it doubles as the already-prepared flag.
     */
    private var havuz: SoundPool? = null
    /**
     * Holds the sample ids that SoundPool.load returns.
     */
    private val kimlik = HashMap<Tur, Int>()

    fun hazirla(c: Context) {
        // Repeated calls return here, so the samples are loaded only once.
        if (havuz != null) return
        val sp = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            ).build()
        // SoundPool loads samples asynchronously, so a play call made right after hazirla may be
        // silent.
        kimlik[Tur.ADIM] = sp.load(c, R.raw.ses_adim, 1)
        kimlik[Tur.ASAMA] = sp.load(c, R.raw.ses_asama, 1)
        kimlik[Tur.BITTI] = sp.load(c, R.raw.ses_bitti, 1)
        kimlik[Tur.HATA] = sp.load(c, R.raw.ses_hata, 1)
        kimlik[Tur.KUYRUK] = sp.load(c, R.raw.ses_kuyruk, 1)
        kimlik[Tur.MESAJ] = sp.load(c, R.raw.ses_mesaj, 1)
        havuz = sp
    }

    fun cal(c: Context, t: Tur) {
        // When the setting is off, the method returns before titret, so vibration is skipped too.
        if (!Yerel(c).sesAcik) return
        // Mesaj sesi daha kısık çalınır.
        val v = if (t == Tur.MESAJ) 0.45f else 1f
        try {
            val s = kimlik[t]
            // The arguments are left and right volume v, priority 1, loop 0 (play once) and normal
            // rate. A missing id or a null pool just skips playback.
            if (s != null) havuz?.play(s, v, v, 1, 0, 1f)
        } catch (_: Exception) {
        }
        // This runs even if playback threw, because that exception is swallowed above.
        titret(c, t)
    }

    private fun titret(c: Context, t: Tur) {
        try {
            // On API 31 and above, the default vibrator comes from VibratorManager.
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (!vib.hasVibrator()) return
            // Each array alternates wait and vibrate times in milliseconds, starting with a wait.
            // For example, ASAMA waits 0, buzzes 40, pauses 80 and buzzes 40, giving two pulses
            // over 160 ms.
            val oruntu = when (t) {
                Tur.ADIM -> longArrayOf(0, 40)
                Tur.ASAMA -> longArrayOf(0, 40, 80, 40)
                Tur.BITTI -> longArrayOf(0, 60, 90, 60, 90, 160)
                Tur.HATA -> longArrayOf(0, 180, 100, 180)
                Tur.KUYRUK -> longArrayOf(0, 40)
                Tur.MESAJ -> longArrayOf(0, 40)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once.
                vib.vibrate(VibrationEffect.createWaveform(oruntu, -1))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(oruntu, -1)
            }
        } catch (_: Exception) {
        }
    }
}

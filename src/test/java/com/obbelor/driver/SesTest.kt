/*
 * Checks Ses.cal against Robolectric's SoundPool and Vibrator shadows. With sounds on, each
 * Ses.Tur in the map plays exactly its own raw resource and the device vibrates. Once Yerel's
 * sesAcik is set to false, no Tur plays or vibrates. The SoundPool sits in Ses's static field
 * havuz and is read by reflection after Ses.hazirla has run. The last part reads the sound URIs of
 * the notification channels that YeniIs and MesajBildirimi set up.
 */
package com.obbelor.driver

import android.app.Application
import android.app.NotificationManager
import android.media.SoundPool
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Ses
import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** Each event plays its own sound and vibrates; with sounds off nothing plays or vibrates. */
@RunWith(RobolectricTestRunner::class)
class SesTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun herOlayinSesiVeTitresimiKapaliykenHicbiri() {
        Ses.hazirla(c)
        // get(null) works because havuz is static. Its shadow records which resource ids have been
        // played.
        val havuz = shadowOf(Ses::class.java.getDeclaredField("havuz").apply { isAccessible = true }.get(null) as SoundPool)
        val titresim = shadowOf(c.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        val sesler = mapOf(
            Ses.Tur.ADIM to R.raw.ses_adim, Ses.Tur.ASAMA to R.raw.ses_asama, Ses.Tur.BITTI to R.raw.ses_bitti,
            Ses.Tur.HATA to R.raw.ses_hata, Ses.Tur.KUYRUK to R.raw.ses_kuyruk, Ses.Tur.MESAJ to R.raw.ses_mesaj,
        )
        // The pool's played list and the vibrator are reset for each event, so each check sees
        // only that event. The count of 1 fails if an event also plays another event's sound.
        sesler.forEach { (tur, ham) ->
            havuz.clearPlayed(); ShadowVibrator.reset()
            Ses.cal(c, tur)
            assertTrue(tur.name, havuz.wasResourcePlayed(ham) && sesler.values.count { havuz.wasResourcePlayed(it) } == 1)
            assertTrue(tur.name, titresim.isVibrating)
        }
        // A fresh Yerel writes the setting that Ses.cal then honours, as the checks below show.
        Yerel(c).sesAcik = false
        havuz.clearPlayed(); ShadowVibrator.reset()
        // Every entry of Ses.Tur is played here, not only those in the map.
        Ses.Tur.entries.forEach { Ses.cal(c, it) }
        assertFalse(sesler.values.any { havuz.wasResourcePlayed(it) })
        assertFalse(titresim.isVibrating)
        // New jobs and messages sound through their notification channels.
        YeniIs.kanalKur(c)
        MesajBildirimi.kanalKur(c)
        val nm = c.getSystemService(NotificationManager::class.java)!!
        // The channel sound URI ends in the raw resource id, so its last path segment is compared
        // with that id as text.
        assertEquals("${R.raw.ses_yeni_is}", nm.getNotificationChannel(YeniIs.KANAL).sound.lastPathSegment)
        assertEquals("${R.raw.ses_mesaj}", nm.getNotificationChannel("mesajlar_v1").sound.lastPathSegment)
    }
}

/*
 * Drives the konum engine directly, without the Compose screens, against StubSunucu held as the
 * only rule: offline queuing and later upload, token refresh and a revoked session, restart on
 * boot and by alarm, the queue status report, and CSV export through a file provider. Most tests
 * begin with oturumAc to write the session and grant location permission, and the tracking tests
 * then call takipAc, which starts Takip on a worker thread while the test builds the service that
 * Robolectric recorded as started. Services built this way are kept in servisler so the After
 * method destroys them even when a test fails midway.
 */
package com.obbelor.driver

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obbelor.driver.veri.Takip
import com.obbelor.konum.Depo
import com.obbelor.konum.DosyaSaglayici
import com.obbelor.konum.Konum
import com.obbelor.konum.KonumServisi
import com.obbelor.konum.Uyari
import com.obbelor.konum.Yukleyici
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/** The engine's paths beside the screens: offline, an expired token, restart after boot, the CSV export. */
@RunWith(RobolectricTestRunner::class)
class KonumAkisTest {
    /**
     * No compose rule here, so the stub is the single rule and needs no RuleChain.
     */
    @get:Rule
    val stub = StubSunucu()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The stub's record of fixes it has received; tests compare its length before and after the
     * network returns.
     */
    private fun konumlar() = stub.durum().getJSONArray("locations")

    /** The session as sign-in writes it, with the location permission given. */
    private fun oturumAc() {
        isYoneticisiKur(app)
        // The API address is given with a trailing slash here, while KonumKuralTest passes
        // stub.adres bare.
        Konum.ayarGuncelle(app, Konum.Ayarlar(stub.adres + "/", stub.token(), "u1"))
        // Granted before tracking starts, since the service is built only afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        agDurumu(true)
    }

    /**
     * Every service built by servisKur, so servisleriKapat can destroy each one after the test.
     */
    private val servisler = ArrayList<ServiceController<KonumServisi>>()

    /** The service Android starts for the last start request. */
    private fun servisKur() = Robolectric.buildService(KonumServisi::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1).also { servisler += it; bekleKi { Konum.olaylar(app, 20).any { it["tur"] == "konum" } } }

    /**
     * runCatching keeps one failing destroy, such as a service a test already destroyed itself,
     * from stopping the rest.
     */
    @After
    fun servisleriKapat() = servisler.forEach { runCatching { it.destroy() } }

    /** Tracking as Takip starts it; Konum.baslat waits on its thread for the service to come up. */
    private fun takipAc(servisle: Boolean = true) {
        // Takip.baslat waits for the service to come up, so it runs on its own thread while this
        // thread builds the service Robolectric recorded.
        val t = thread { Takip.baslat(app) }
        // peek leaves the start request in place so servisKur can still take it through
        // nextStartedService.
        bekleKi { shadowOf(app).peekNextStartedService() != null }
        if (servisle) servisKur()
        // Returns only after baslat has finished, whether or not a service was built.
        bekleKi { !t.isAlive }
    }

    @Test
    fun agYokkenKayitlarBekliyorAgGelinceGidiyor() {
        oturumAc()
        // The network goes away after sign-in, so the first fix can only be stored.
        agDurumu(false)
        takipAc()
        konumVer(41.1, 29.1)
        // One fix kept and none sent: bekleyen counts rows not yet delivered.
        bekleKi { Konum.durum(app)["bekleyen"] == 1L }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))   // the minute's tick tries to send
        val wm = WorkManager.getInstance(app)
        // The send is left to the unique work ks3-ag, which is still ENQUEUED while there is no
        // network; the stub has received nothing yet.
        bekleKi { wm.getWorkInfosForUniqueWork("ks3-ag").get().any { it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(0, konumlar().length())
        agDurumu(true)
        // Six more seconds let the queued work run once the network is back; the row must then be
        // both on the stub and no longer pending.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        bekleKi { konumlar().length() == 1 && Konum.durum(app)["bekleyen"] == 0L }
    }

    @Test
    fun suresiDolanTokenYenileniyorOlmayanOturumUyariyor() {
        oturumAc()
        // The token before expiry, so the test can show that a new one replaced it.
        val eski = Konum.oturumOku(app).token
        val depo = Depo.al(app)
        // Writes a fix straight into the queue, bypassing the service; owner u1 and the stub's
        // address match the session, so the row is one the session sends.
        depo.ekle(System.currentTimeMillis(), 41.2, 29.2, 6f, null, null, "gps", "u1", stub.adres, null, null)
        stub.admin("session", JSONObject().put("mode", "expire"))
        // After expire the row still reaches the stub, the token changes and oturumDustu stays
        // false: the session recovered by itself.
        Konum.gonder(app)
        bekleKi { konumlar().length() == 1 }
        assertNotEquals(eski, Konum.oturumOku(app).token)
        assertEquals(false, Konum.durum(app)["oturumDustu"])
        // Refused outright: the rows stay, the session is marked dropped and the driver is warned.
        depo.ekle(System.currentTimeMillis(), 41.3, 29.3, 6f, null, null, "gps", "u1", stub.adres, null, null)
        stub.admin("session", JSONObject().put("mode", "revoke"))
        Konum.gonder(app)
        val bildirimler = shadowOf(app.getSystemService(NotificationManager::class.java))
        bekleKi { Konum.durum(app)["oturumDustu"] == true && bildirimler.allNotifications.isNotEmpty() }
        // Only the second row is pending, since the first went out before the revoke.
        assertEquals(1L, Konum.durum(app)["bekleyen"])
        // single also checks that the warning was posted exactly once.
        val uyari = bildirimler.allNotifications.single()
        assertEquals(Uyari.KANAL, uyari.channelId)
    }

    @Test
    fun acilistaVeAlarmdaTakipYenidenBasliyor() {
        oturumAc()
        takipAc(servisle = false)
        shadowOf(app).clearStartedServices()   // the phone restarts: its service is gone
        // The boot broadcast runs on the main looper; the engine logs an acilis event and asks for
        // the service again, which servisKur then builds.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Konum.olaylar(app, 20).any { it["tur"] == "acilis" })
        val servis = servisKur()
        konumVer(41.4, 29.4)
        bekleKi { Konum.durum(app)["bekleyen"] == 1L }
        // The system ends the service while tracking is on: its alarm brings it back.
        servis.destroy()
        shadowOf(app).clearStartedServices()
        // Firing the scheduled alarm's PendingIntent by hand stands in for the system delivering
        // it; the result checked is a fresh start request for KonumServisi.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        alarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(KonumServisi::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun yuklemeIsiDurumuBildirirKuyruguHatirlatir() {
        oturumAc()
        // Reports 2 queued steps and 1 photo: the stub gets one status with diag.kuyruk islem 2
        // and foto 1, and the notification title adds them to 3.
        Konum.kuyrukBildir(app, 2, 1)   // steps and a photo wait while the app is closed
        bekleKi { stub.durum().getJSONArray("statuses").length() == 1 }
        val durum = stub.durum().getJSONArray("statuses").getJSONObject(0)
        assertEquals(listOf("u1", 2, 1), listOf(durum.getString("user"), durum.getJSONObject("diag").getJSONObject("kuyruk").getInt("islem"), durum.getJSONObject("diag").getJSONObject("kuyruk").getInt("foto")))
        val uyari = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // android.title is the extras key that Notification.EXTRA_TITLE names.
        assertEquals(Uyari.KANAL to "3 işlem gönderilmeyi bekliyor", uyari.channelId to uyari.extras.getString("android.title"))
    }

    @Test
    fun disaAktarKayitlariCsvOlarakSunuyor() {
        val depo = Depo.al(app)
        // 1_700_000_000_000 ms is 2023-11-14T22:13:20Z, row 1's t_iso; the second row is 60 000 ms
        // later, at 22:14:20.
        depo.ekle(1_700_000_000_000, 41.5, 29.25, 5f, 3f, null, "gps", "u1", "http://a", null, null)
        // Null accuracy, speed and heading export as empty fields, and the user x,"y checks CSV
        // quoting: the field is wrapped in quotes with the inner quote doubled.
        depo.ekle(1_700_000_060_000, 41.6, 29.35, null, null, null, "nabiz", "x,\"y", null, null, null)
        val (yol, sayi) = Konum.disaAktar(app, "hepsi", null)
        assertEquals(2, sayi)
        // The file lands in cacheDir/ks3_disa, the directory the konum module's path XML lists.
        assertEquals(File(app.cacheDir, "ks3_disa"), File(yol).parentFile)
        assertEquals(listOf("id,t_iso,lat,lng,acc,spd,hdg,kaynak,gonderildi,kullanici,api",
            "1,2023-11-14T22:13:20.000Z,41.5,29.25,5.0,3.0,,gps,0,u1,http://a",
            "2,2023-11-14T22:14:20.000Z,41.6,29.35,,,,nabiz,0,\"x,\"\"y\","), File(yol).readLines())
        // The started activity's intent wraps the share intent in EXTRA_INTENT; the share intent
        // carries the file's content URI as EXTRA_STREAM.
        val gonder = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = gonder.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("text/csv" to "com.obbelor.driver.ks3konum.dosya", gonder.type to uri.authority)
        // The provider is registered with Robolectric before the content resolver opens its URI.
        Robolectric.setupContentProvider(DosyaSaglayici::class.java)
        assertEquals(File(yol).readText(), app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
    }
}

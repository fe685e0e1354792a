package com.obbelor.driver

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.magazayiAc
import com.obbelor.driver.veri.Guncelleme
import com.obbelor.driver.veri.Guncelleme.Durum
import com.obbelor.driver.veri.Yerel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Guncelleme's rules against the stub: this build (104) compared with the server's codes, the cache, the store links. */
@RunWith(RobolectricTestRunner::class)
class GuncellemeKuralTest {
    @get:Rule
    val stub = StubSunucu()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vc = BuildConfig.VERSION_CODE

    private fun durum(min: Int, son: Int): Durum {
        stub.admin("version", JSONObject().put("min_version_code", min).put("latest_version_code", son))
        runBlocking { Guncelleme.kontrol(app) }
        return Guncelleme.durum.value
    }

    @Test
    fun surumKarsilastirmasiVe404() {
        // No company yet: nothing to ask.
        runBlocking { Guncelleme.kontrol(app) }
        assertEquals(Durum.Yok, Guncelleme.durum.value)
        Yerel(app).firmaApi = stub.adres
        assertEquals(Durum.Zorunlu("Yeni sürüm hazır.", "https://store.example/driver"), durum(vc + 1, vc + 5))
        assertEquals(Durum.Oneri("Yeni sürüm hazır.", "https://store.example/driver"), durum(vc - 4, vc + 5))
        assertEquals(Durum.Oneri("Yeni sürüm hazır.", "https://store.example/driver"), durum(0, vc + 1))
        assertEquals(Durum.Yok, durum(vc, vc))
        assertEquals(Durum.Yok, durum(0, 0))
        // A 404 clears the cache: with the server gone afterwards nothing comes back.
        durum(vc + 1, 0)
        stub.admin("set", JSONObject().put("version", JSONObject.NULL))
        runBlocking { Guncelleme.kontrol(app) }
        assertEquals(Durum.Yok, Guncelleme.durum.value)
        stub.erisim(false)
        runBlocking { Guncelleme.kontrol(app) }
        assertEquals(Durum.Yok, Guncelleme.durum.value)
    }

    @Test
    fun sunucuYokkenAyniSunucununOnbellegi() {
        Yerel(app).firmaApi = stub.adres
        assertEquals(Durum.Zorunlu("Yeni sürüm hazır.", "https://store.example/driver"), durum(vc + 1, 0))
        // Another server's cached answer does not apply.
        Yerel(app).firmaApi = "http://127.0.0.1:1"
        runBlocking { Guncelleme.kontrol(app) }
        assertEquals(Durum.Yok, Guncelleme.durum.value)
        // The same server unreachable: its cached answer, offline at most a suggestion.
        Yerel(app).firmaApi = stub.adres
        stub.erisim(false)
        runBlocking { Guncelleme.kontrol(app) }
        assertEquals(Durum.Oneri("Yeni sürüm hazır.", "https://store.example/driver"), Guncelleme.durum.value)
    }

    @Test
    fun magazaBaglantisiSirayla() {
        val sa = shadowOf(app)
        fun acilan() = sa.nextStartedActivity?.dataString
        fun tarayici(adres: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(adres)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tarayici"; name = "Tarayici" } })
        sa.checkActivities(true)
        try {
            // No store app and no browser: each link is tried, none opens, nothing breaks.
            magazayiAc(app, "https://store.example/driver")
            assertNull(acilan())
            tarayici("https://store.example/driver")
            magazayiAc(app, "https://store.example/driver")
            assertEquals("https://store.example/driver", acilan())
            // A store address that is not a web link is skipped for the Play web page.
            tarayici("https://play.google.com/store/apps/details?id=${app.packageName}")
            magazayiAc(app, "market-yok")
            assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", acilan())
            tarayici("market://details?id=${app.packageName}")
            magazayiAc(app, "https://store.example/driver")
            assertEquals("market://details?id=${app.packageName}", acilan())
        } finally {
            sa.checkActivities(false)
        }
    }
}

/*
 * Pins down the engine's lower-level rules through direct calls: the Suzgec filter that decides
 * whether a fix is stored, how Depo rows belong to a user and a server, how a rejected upload
 * batch is split so the good rows still go, and that Takip.uzlas starts nothing for a demo job or
 * without consent. Each test writes its own rows or settings, then checks Depo counts, the fixes
 * the stub received or the started-service queue.
 */
package com.obbelor.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.veri.IsOzeti
import com.obbelor.driver.veri.SiradakiAdim
import com.obbelor.driver.veri.Takip
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Ayar
import com.obbelor.konum.Depo
import com.obbelor.konum.Konum
import com.obbelor.konum.Son
import com.obbelor.konum.Suzgec
import com.obbelor.konum.Yukleyici
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the location engine rests on. */
@RunWith(RobolectricTestRunner::class)
class KonumKuralTest {
    @get:Rule
    val stub = StubSunucu()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun suzgecSureMesafeDogrulukVeNabiz() {
        val son = Son(t = 0, kayitAn = 100_000, lat = 41.0, lng = 29.0)
        // Every case but the first compares against son, stored at kayitAn 100_000, so 110_000 is
        // 10 s after it and 220_000 is 120 s, which equals the 120_000 heartbeat and is enough to
        // store.
        fun kaydet(simdi: Long, lat: Double, acc: Float?) = Suzgec.kaydedilsinMi(son, lat, 29.0, acc, simdi, 15_000, 25f, 120_000)
        assertEquals(
            listOf(true, true, true, false, false, true, false),
            listOf(
                Suzgec.kaydedilsinMi(null, 41.0, 29.0, 500f, 0, 15_000, 25f, 120_000),  // the first fix
                kaydet(90_000, 41.0, 5f),          // the clock went back
                kaydet(220_000, 41.0, 500f),       // heartbeat due: even a poor fix, even standing still
                kaydet(130_000, 41.01, 201f),      // poor accuracy
                kaydet(110_000, 41.01, 5f),        // too soon (10 s)
                kaydet(116_000, 41.0003, 5f),      // 15 s and ~33 m
                kaydet(116_000, 41.0001, 5f),      // 15 s but ~11 m
            ),
        )
    }

    @Test
    fun satirlarKullaniciVeSunucuyaAit() {
        val d = Depo.al(app)
        // All rows share time and position; only the owner and the server vary.
        fun ekle(k: String?, api: String?) = d.ekle(1000, 41.0, 29.0, null, null, null, "gps", k, api, null, null)
        val benim = ekle("u1", "http://a"); val apisiz = ekle("u1", null)
        val baskasi = ekle("u2", "http://a"); val baskaSunucu = ekle("u1", "http://b"); val sahipsiz = ekle(null, null)
        assertEquals(listOf(benim, apisiz), d.bekleyen(10, "u1", "http://a").map { it.id })
        // yabanciSayisi gives 3 for u1 at a (baskasi, baskaSunucu, sahipsiz) and 5, every row, for
        // null and null; bekleyenSayisi with a null user finds none.
        assertEquals(listOf(3L, 5L, 0L), listOf(d.yabanciSayisi("u1", "http://a"), d.yabanciSayisi(null, null), d.bekleyenSayisi(null, "http://a")))
        // Ownerless rows go to the session that claims them; a sent row is no longer pending.
        assertEquals(1, d.sahiplen("u1", "http://a"))
        d.gonderildiIsaretle(listOf(benim))
        assertEquals(listOf(apisiz, sahipsiz), d.bekleyen(10, "u1", "http://a").map { it.id })
        // gez calls back with each row of the given kind; after the claim only the other user's
        // and the other server's rows are foreign.
        val yabanci = ArrayList<Long>().also { l -> d.gez("yabanci", "u1", "http://a") { l += it.id } }
        assertEquals(listOf(baskasi, baskaSunucu), yabanci)
    }

    @Test
    fun reddedilenPartiBolunurUcKezReddedilenKenaraAlinir() {
        Konum.ayarGuncelle(app, Konum.Ayarlar(stub.adres, stub.token(), "u1"))
        agDurumu(true)
        val d = Depo.al(app)
        val t = System.currentTimeMillis()
        // The third fix is off the globe: the server refuses any batch holding it.
        val ids = (1..5).map { d.ekle(t + it, if (it == 3) 95.0 else 41.0, 29.0, 5f, null, null, "gps", "u1", stub.adres, null, null) }
        // Another user's row on the same server, to show the upload leaves it alone.
        val baskasi = d.ekle(t, 41.0, 29.0, 5f, null, null, "gps", "u2", stub.adres, null, null)
        // One upload pass run in the caller; when it returns the stub holds rows 1, 2, 4 and 5 in
        // order, and row 3 is left behind.
        Yukleyici.gonder(app, "test")
        val giden = stub.durum().getJSONArray("locations").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("id") } }
        assertEquals(ids - ids[2], giden)
        val satir = d.sonKayitlar(10).associateBy { it.id }
        // Row 3 ends with gonderildi 2 and deneme 3, the one row reddedilenSayisi counts as set
        // aside; u2's row stays at 0.
        assertEquals(listOf(2, 3, 0), listOf(satir[ids[2]]!!.gonderildi, satir[ids[2]]!!.deneme, satir[baskasi]!!.gonderildi))
        assertEquals(1L, d.reddedilenSayisi())
    }

    @Test
    fun demoIsVeRizasizTakipBaslamaz() = runBlocking {
        Konum.ayarGuncelle(app, Konum.Ayarlar(stub.adres, stub.token(), "u1"))
        // One next step shared by both jobs, which differ in id, reference and the consent in
        // force.
        val adim = SiradakiAdim("t1", 1, "Teslim et", null, false, false, null)
        // Consent is yes for the demo job and no for the real job; for neither may tracking start.
        Yerel(app).konumRizasi = "evet"
        Takip.uzlas(app, listOf(IsOzeti("demo", "DEMO", null, null, 2, 3, adim, true)), bayat = false)
        Yerel(app).konumRizasi = "hayir"
        Takip.uzlas(app, listOf(IsOzeti("r1", "REF-1001", null, null, 2, 3, adim, true)), bayat = false)
        // Checked only after both calls, so neither uzlas may have turned tracking on, started a
        // service or published tracking info.
        assertEquals(false, Ayar.aktif(app))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(Takip.bilgi.value)
    }
}

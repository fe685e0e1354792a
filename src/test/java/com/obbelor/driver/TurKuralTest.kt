package com.obbelor.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.tur.ADIMLAR
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.ui.tur.TurEkrani
import com.obbelor.driver.ui.tur.TurTuru
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Yerel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tour rests on: its step order and events, the saved position, and the demo's stages. */
@RunWith(RobolectricTestRunner::class)
class TurKuralTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    private fun sira(kimlik: String) = ADIMLAR.indexOfFirst { it.kimlik == kimlik }

    @Before
    fun bagla() { Tur.bagla(c); Tur.durdur() }

    @Test
    fun adimSirasiOlaylarVeKayitliSira() {
        assertEquals(
            listOf("liste", "asama", "kart", "ses", "yol", "pin", "foto", "gecmis", "serit", "yaz", "hazir", "bildir", "ayarlar", "bitis"),
            ADIMLAR.map { it.kimlik },
        )
        assertEquals("LISTE IS IS IS IS IS IS IS IS IS SOHBET LISTE LISTE LISTE", ADIMLAR.joinToString(" ") { it.ekran.name })
        // Each tap step waits for an event the screens fire where the driver acts.
        assertTrue(ADIMLAR.filter { it.tur == TurTuru.DOKUN }.all { it.bekle in setOf("isiAc", "adimOnay", "gecmisAdim", "sohbetAc") })
        assertEquals(13, Tur.toplam)

        Tur.baslat(0)
        Tur.olay("adimOnay")
        assertEquals(0, Tur.sira)
        Tur.olay("isiAc")
        assertEquals(1, Tur.sira)
        assertEquals(1, Tur.kayitliSira(c))
        // "yol" needs two taps of the step button.
        Tur.baslat(sira("yol"))
        Tur.olay("adimOnay")
        assertEquals("yol" to 1, Tur.adim?.kimlik to Tur.sayac)
        Tur.olay("adimOnay")
        assertEquals("pin", Tur.adim?.kimlik)
        Tur.geri()
        assertEquals("yol" to 0, Tur.adim?.kimlik to Tur.sayac)
        Tur.ileri()
        assertEquals("pin", Tur.adim?.kimlik)
        // Leaving keeps the position; only the end clears it.
        Tur.durdur()
        assertNull(Tur.adim)
        assertEquals(sira("pin"), Tur.kayitliSira(c))
        Tur.baslat(ADIMLAR.lastIndex)
        Tur.ileri()
        assertTrue(Tur.adim!!.bitis)
        Tur.tamamla()
        assertFalse(Tur.aktif)
        assertEquals(-1, Tur.kayitliSira(c))
        assertTrue(Yerel(c).turGoruldu)
        // A tour left on its first step has nothing to resume.
        Yerel(c).turAdim = 0
        assertEquals(-1, Tur.kayitliSira(c))
    }

    @Test
    fun demoAsamaKonumlari() {
        Demo.ata(c)
        assertTrue(Demo.aktif(c))
        assertEquals(1, Demo.bittiSayisi(c))
        assertEquals(2, Demo.ozet(c).siradaki?.sira)
        assertFalse(Demo.turIcinGerekli(c))
        Demo.konumaGetir(c, 5)
        assertEquals(List(13) { it < 5 }, Demo.adimlar(c).map { it.bitti })
        Demo.konumaGetir(c, 2)
        assertEquals(3, Demo.ozet(c).siradaki?.sira)
        // Each step's stage puts in front of the driver the step that the tour talks about.
        fun siradaki(kimlik: String): com.obbelor.driver.veri.SiradakiAdim? {
            Demo.konumaGetir(c, ADIMLAR[sira(kimlik)].demoBitti!!)
            return Demo.ozet(c).siradaki
        }
        assertEquals("İş Kabul Edildi", siradaki("kart")?.ad)
        assertEquals(true, siradaki("pin")?.pinGerekli)
        assertEquals(true, siradaki("foto")?.fotoGerekli)
        assertEquals(9, siradaki("gecmis")?.sira)
        // The PIN step takes only the demo PIN.
        val pin = Demo.adimlar(c).first { it.pinGerekli }.id
        assertThrows(ApiHatasi::class.java) { Demo.tamamla(c, pin, "0000") }
        Demo.tamamla(c, pin, Demo.PIN)
        Demo.konumaGetir(c, 13)
        assertNull(Demo.ozet(c).siradaki)
        assertTrue(Demo.turIcinGerekli(c))
        Demo.sil(c)
        assertFalse(Demo.aktif(c))
        assertTrue(Demo.turIcinGerekli(c))
    }
}

package com.obbelor.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.veri.Sohbet
import com.obbelor.konum.Konum
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat's sync rules against the stub acting as the office, without the screens. */
@RunWith(RobolectricTestRunner::class)
class SohbetKuralTest {
    @get:Rule
    val stub = StubSunucu()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun giris(): Sohbet {
        Konum.ayarGuncelle(app, Konum.Ayarlar(stub.adres, stub.token(), "u1"))
        return Sohbet.al(app)
    }

    @Test
    fun sayfaliEsitlemeTekrarsizVeZamanSirali() = runBlocking {
        // More office messages than one page (100): the newest page comes first, then "before" pages.
        repeat(130) { stub.admin("chat", JSONObject().put("body", "o${it + 1}")) }
        val s = giris()
        val ilk = s.yenile()
        assertTrue(ilk.basarili)
        assertEquals(130, ilk.yeniOfis)
        s.gonder("s1", null)
        stub.admin("chat", JSONObject().put("body", "o131"))
        s.yenile()
        s.yenile()
        val l = s.mesajlar.value
        // Each server message once (the driver's own by its client_id), oldest first by server time.
        assertEquals((1..130).map { "o$it" } + "s1" + "o131", l.map { it.govde })
        assertEquals(l.size, l.map { it.id }.toSet().size)
        assertTrue(l.first().anMs > 0 && l.zipWithNext().all { (a, b) -> a.anMs <= b.anMs })
        assertEquals(131, s.okunmamis.value)
        // Marked read here and at the server up to the newest office message.
        s.okunduIsaretle()
        assertEquals(0, s.okunmamis.value)
        val sunucu = stub.durum().getJSONArray("chat")
        assertTrue((0 until sunucu.length()).map { sunucu.getJSONObject(it) }
            .filter { it.getString("direction") == "OFFICE" }.none { it.isNull("read_by_driver_at") })
    }

    @Test
    fun zamanBicimi() {
        val ms = Sohbet.isoMs("2024-03-01T10:20:30Z")
        assertEquals(1709288430000L, ms)
        assertEquals(ms + 500, Sohbet.isoMs("2024-03-01T10:20:30.5Z"))
        assertEquals(ms + 123, Sohbet.isoMs("2024-03-01T10:20:30.123456Z"))
        assertEquals("2024-03-01T10:20:30.007Z", Sohbet.isoYaz(ms + 7))
        assertEquals(0L, Sohbet.isoMs("dün"))
    }

    @Test
    fun sohbetKapaliysaOnDakikaSorulmaz() = runBlocking {
        stub.admin("set", JSONObject().put("chat_enabled", false))
        val s = giris()
        assertFalse(s.yenile().basarili)
        assertTrue(s.destekYok.value)
        // The office turns chat on: within ten minutes the app does not ask, a forced refresh does.
        stub.admin("set", JSONObject().put("chat_enabled", true))
        stub.admin("chat", JSONObject().put("body", "açıldı"))
        s.yenile()
        assertTrue(s.destekYok.value && s.mesajlar.value.isEmpty())
        assertTrue(s.yenile(zorla = true).basarili)
        assertFalse(s.destekYok.value)
        assertEquals("açıldı", s.mesajlar.value.single().govde)
    }
}

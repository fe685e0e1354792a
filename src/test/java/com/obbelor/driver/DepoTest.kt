/*
 * Runs Depo against StubSunucu and exercises its per-account cache files under filesDir/onbellek,
 * which are read back offline and flagged stale. The completion queue in adim_kuyrugu.json is
 * checked for its order and timestamps. Draining that queue must count steps the office already
 * completed as sent and move refused steps to a separate list. One test checks which HTTP failures
 * keep a step queued. oturum stores each session with Konum.ayarGuncelle so that Depo works for
 * that account; stub.erisim toggles whether the server is reachable, and stub.admin injects
 * outages, assignments and office-side completions.
 */
package com.obbelor.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.AgHatasi
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.Depo
import com.obbelor.konum.Konum
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Depo's rules against the stub: the cache per account and path, the step queue, its rejected list. */
@RunWith(RobolectricTestRunner::class)
class DepoTest {
    /**
     * The rule is a field, so each test gets its own stub.
     */
    @get:Rule
    val stub = StubSunucu()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so Depo.al(app) is called again on each use.
     */
    private val depo get() = Depo.al(app)

    /** Signs in through Api.girisYap and Konum.ayarGuncelle, as the login screen does (without its clearing on a change of
     *  account, so that two accounts' caches stand side by side); returns the token. */
    private val api by lazy { runBlocking { depo.api.firmaCozumle("demo-lojistik").apiUrl } }

    /**
     * Passing a saved token skips the login call, so surucu1 can be signed in again while the
     * server is unreachable; an unknown user name gives a null user id.
     */
    private fun oturum(kullanici: String, sifre: String, token: String? = null): String = runBlocking {
        val t = token ?: depo.api.girisYap(api, kullanici, sifre).token
        Konum.ayarGuncelle(app, Konum.Ayarlar(api, t, mapOf("surucu1" to "u1", "surucu2" to "u2")[kullanici]))
        t
    }

    /** The first step of r3, surucu2's job: the server refuses it to surucu1. */
    private val baskasinin = Adim.json(JSONObject("""{"id": "t31", "name": "İşi kabul et"}"""))

    /**
     * A pair of the stale flag and the job references, e.g. false to [REF-1001, REF-1002] after a
     * live fetch.
     */
    private fun referanslar() = runBlocking { depo.isler() }.let { v -> v.bayat to v.veri.map { it.referans } }

    @Test
    fun onbellekHesabaVeYolaGoreAyri() {
        val t1 = oturum("surucu1", "1234")
        assertEquals(false to listOf("REF-1001", "REF-1002"), referanslar())
        assertEquals(6, runBlocking { depo.adimlar("r1") }.veri.size)
        // One file holds the job list and one holds r1's steps; the names are 40 lowercase hex
        // digits, so no account or path appears in them.
        val dosyalar = File(app.filesDir, "onbellek").list()!!.sorted()
        assertEquals(2, dosyalar.size)
        assertTrue(dosyalar.toString(), dosyalar.all { it.matches(Regex("[0-9a-f]{40}\\.json")) })
        oturum("surucu2", "5678")
        assertEquals(false to listOf("REF-2001"), referanslar())
        // Offline each account reads back its own list only, with the time it was fetched.
        stub.erisim(false)
        assertEquals(true to listOf("REF-2001"), referanslar())
        // surucu2 never fetched r1's steps, so surucu1's cached copy is not used and a network
        // error is thrown.
        assertTrue(runCatching { runBlocking { depo.adimlar("r1") } }.exceptionOrNull() is AgHatasi)
        // Reuses t1 without a network call.
        oturum("surucu1", "1234", t1)
        assertEquals(true to listOf("REF-1001", "REF-1002"), referanslar())
        val adimlar = runBlocking { depo.adimlar("r1") }
        // an is the time of the original fetch: positive and not in the future.
        assertTrue(adimlar.bayat && adimlar.an in 1..System.currentTimeMillis())
        // r1's record was never fetched, so there is nothing to fall back on.
        assertTrue(runCatching { runBlocking { depo.kayit("r1") } }.exceptionOrNull() is AgHatasi)
        // Logout's clearing keeps the step queue.
        runBlocking { depo.adimTamamla("r1", adimlar.veri[0], null) }
        depo.temizle()
        assertEquals(0, File(app.filesDir, "onbellek").list()!!.size)
        // Clearing empties the cache directory but leaves the one queued completion.
        assertEquals(1, JSONArray(File(app.filesDir, "adim_kuyrugu.json").readText()).length())
    }

    @Test
    fun kuyrukSiraliReddedilenAyriZatenIslenmisGitmis() {
        oturum("surucu1", "1234")
        val r1 = runBlocking { depo.adimlar("r1") }.veri
        // Fetches the job list while online so that it can be read offline later.
        referanslar()
        stub.erisim(false)
        runBlocking {
            assertEquals(Depo.Sonuc.Kuyrukta, depo.adimTamamla("r1", r1[0], null))
            assertEquals(Depo.Sonuc.Kuyrukta, depo.adimTamamla("r1", r1[1], null))
            // A step of another driver's job is queued too; only the server can refuse it.
            assertEquals(Depo.Sonuc.Kuyrukta, depo.adimTamamla("r3", baskasinin, null))
        }
        val kuyruk = JSONArray(File(app.filesDir, "adim_kuyrugu.json").readText())
        // The queue keeps insertion order.
        assertEquals(listOf("t11", "t12", "t31"), (0 until 3).map { kuyruk.getJSONObject(it).getString("adimId") })
        val an = kuyruk.getJSONObject(1).getString("tamamlanmaAn")
        // The completion time is stored as ISO-8601 UTC with milliseconds.
        assertTrue(an, an.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        assertEquals(3, depo.kuyrukSayisi.value)
        // Offline the queued steps count as done in the job and in the list.
        assertEquals(listOf(true, true, false), runBlocking { depo.adimlar("r1") }.veri.take(3).map { it.kuyrukta })
        // The list counts the two queued steps as done, and the next step is t13.
        assertEquals(2 to "t13", runBlocking { depo.isler() }.veri[0].let { it.bitti to it.siradaki?.id })
        // Back online; meanwhile the office completed the first step itself.
        stub.erisim(true)
        stub.admin("complete", JSONObject().put("task_ids", JSONArray(listOf("t11"))))
        // The drain returns 2 (t11, already completed, plus t12, sent); t31 is refused.
        assertEquals(2, runBlocking { depo.kuyruguBosalt() })
        assertEquals(0, depo.kuyrukSayisi.value)
        val gelen = stub.durum().getJSONArray("completions")
        // Only t12 actually reached the server.
        assertEquals(1, gelen.length())
        assertEquals("t12", gelen.getJSONObject(0).getString("task_id"))
        // The server gets the time the step was completed offline, not the time of the drain.
        assertEquals(an, gelen.getJSONObject(0).getJSONObject("body").getString("client_completed_at"))
        val red = depo.reddedilenler.value.single()
        // The refused item keeps its step id and the server's message.
        assertEquals("t31" to "Bu iş size atanmamış", red.oge.adimId to red.hata)
        // Online: an already done step counts as sent; a refusal is shown, not queued.
        runBlocking {
            assertEquals(Depo.Sonuc.Gitti, depo.adimTamamla("r1", r1[0], null))
            val e = runCatching { depo.adimTamamla("r3", baskasinin, null) }.exceptionOrNull()
            // Online, a refusal is thrown to the caller with HTTP 403.
            assertEquals(403, (e as ApiHatasi).kod)
        }
        assertEquals(0, depo.kuyrukSayisi.value)
        depo.reddedilenleriTemizle()
        assertTrue(depo.reddedilenler.value.isEmpty())
        // Clearing the refused list also deletes its file.
        assertFalse(File(app.filesDir, "adim_reddedilen.json").exists())
    }

    @Test
    fun kuyrukDoluykenReddedilenAdimGitmisSayilmaz() {
        oturum("surucu1", "1234")
        val r1 = runBlocking { depo.adimlar("r1") }.veri
        stub.erisim(false)
        runBlocking { depo.adimTamamla("r1", r1[0], null) }
        stub.erisim(true)
        // The queue goes first; the office's refusal of the new step reaches the caller.
        val e = runCatching { runBlocking { depo.adimTamamla("r3", baskasinin, null) } }.exceptionOrNull()
        assertEquals("Bu iş size atanmamış", (e as ApiHatasi).message)
        // t11 from the queue went out first.
        assertEquals("t11", stub.durum().getJSONArray("completions").getJSONObject(0).getString("task_id"))
        // The refusal is also kept in the refused list.
        assertEquals("t31", depo.reddedilenler.value.single().oge.adimId)
    }

    /** A 401 on an upload whose token refresh fails only for now: a network error, the session stays. */
    @Test
    fun yuklemedeGeciciYenilemeHatasiOturumuBitirmez() {
        oturum("surucu1", "1234")
        val f = File(app.cacheDir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Expiring the session makes the next request get a 401.
        stub.admin("session", JSONObject().put("mode", "expire"))
        // An outage of 503 makes the token refresh fail.
        stub.admin("set", JSONObject().put("outage", 503))
        val e = runCatching { runBlocking { depo.api.dosyaYukle("/files", f, "a.jpg", "image/jpeg") } }.exceptionOrNull()
        assertTrue("$e", e is AgHatasi)
        stub.admin("set", JSONObject().put("outage", JSONObject.NULL))
        // With the outage cleared, the same session uploads and the server returns a file_id.
        assertTrue(runBlocking { depo.api.dosyaYukle("/files", f, "a.jpg", "image/jpeg") }.has("file_id"))
    }

    @Test
    fun geciciHatadaKuyruktaKalir() {
        // Assigns r9 with three optional steps, so each can be completed on its own.
        stub.admin("assign", JSONObject("""{"record": {"id": "r9", "values": {"reference_no": "REF-9001"}, "tasks": [
            {"id": "a1", "name": "Bir", "is_required": false}, {"id": "a2", "name": "İki", "is_required": false},
            {"id": "a3", "name": "Üç", "is_required": false}]}}"""))
        oturum("surucu1", "1234")
        val adimlar = runBlocking { depo.adimlar("r9") }.veri
        // Each status code is paired with one of r9's steps.
        for ((kod, adim) in listOf(503, 408, 429).zip(adimlar)) runBlocking {
            stub.admin("set", JSONObject().put("outage", kod))
            assertEquals("$kod", Depo.Sonuc.Kuyrukta, depo.adimTamamla("r9", adim, null))
            // While the outage lasts, draining sends nothing and the item stays queued.
            assertEquals("$kod", 0, depo.kuyruguBosalt())
            assertEquals("$kod", 1, depo.kuyrukSayisi.value)
            stub.admin("set", JSONObject().put("outage", JSONObject.NULL))
            // Once the outage is cleared, the one queued item goes out.
            assertEquals("$kod", 1, depo.kuyruguBosalt())
        }
        // r9 is the stub's last record, since it was assigned last.
        val gorevler = stub.durum().getJSONArray("records").let { a -> a.getJSONObject(a.length() - 1) }.getJSONArray("tasks")
        assertEquals(List(3) { "COMPLETED" }, (0 until 3).map { gorevler.getJSONObject(it).getString("status") })
    }
}

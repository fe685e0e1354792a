/*
 * Holds the set of enabled feature names per domain in a StateFlow, which stays null until
 * something is known. ilk fills it from the SharedPreferences cache without touching the network.
 * yenile calls ilk first, then fetches /features, writes the result to the cache and publishes it.
 * sifirla clears the value back to null so that the next ilk reads the cache again.
 */
package com.obbelor.driver.veri

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Alan basina acik ozellikler. `/features` cevabi alan adina gore onbellekte tutulur;
 * henuz bilinmiyorsa `acik` null kalir.
 */
object Ozellikler {
    private val _acik = MutableStateFlow<Set<String>?>(null)
    val acik: StateFlow<Set<String>?> = _acik

    const val ZIMMET = "zimmet"
    const val KONTROL = "kontrol"
    const val EGITIM = "egitim"
    const val ARAC_SECIMI = "arac_secimi"

    /** Saha grubuna giren ozellikler. */
    val SAHA: Set<String> = setOf(ZIMMET, KONTROL, EGITIM)

    /** Alan basina onbellek anahtari; alan adi yoksa bos dize kullanilir. */
    private fun anahtar(c: Context) = "ozellik|" + (Yerel(c).alanAdi ?: "")

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("kolaysurucu", Context.MODE_PRIVATE)

    /** Acilista onbellekteki kumeyi yukler; ag beklenmez. */
    fun ilk(c: Context) {
        // Once a value is set, the cache is not read again, so a domain change needs sifirla first
        // or the old set stays.
        if (_acik.value != null) return
        val s: Set<String>? = prefs(c).getStringSet(anahtar(c), null)
        if (s != null) _acik.value = s.toSet()
    }

    /**
     * Sunucudan taze `/features` alir ve onbellege yazar. 404 disindaki hatalarda
     * mevcut deger korunur.
     */
    suspend fun yenile(c: Context) {
        ilk(c)
        val tumu: Set<String> = try {
            val yanit = Api(c).istek("GET", "/features")
            val ozellikler = yanit.optJSONArray("enabled")
            // A missing "enabled" array gives a count of 0, so the result is an empty set.
            buildSet { repeat(ozellikler?.length() ?: 0) { add(ozellikler!!.getString(it)) } }
        } catch (hatasi: ApiHatasi) {
            // 404: hic ozellik acik degil
            if (hatasi.kod == 404) emptySet() else return
        } catch (e: Exception) {
            // Any non-API failure returns before the cache write, so both the cache and the
            // published value keep their previous contents.
            return
        }
        // The cache key is built from the current domain, so each domain keeps its own cached set.
        prefs(c).edit().putStringSet(anahtar(c), tumu).apply()
        _acik.value = tumu
    }

    fun sifirla() { _acik.value = null }
}

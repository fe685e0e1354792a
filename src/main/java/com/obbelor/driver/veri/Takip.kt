/*
 * Keeps the location engine in step with the driver's job list. uzlas needs consent and a saved
 * session token, then starts the engine while any job has started, or stops it when none remain.
 * While a job is tracked, it also raises a one-time notice for it. The notice's record id waits in
 * bilgi until bilgiGoruldu stores it as seen and clears it.
 */
package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.BuildConfig
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Dokunulmadan takip: rıza ve oturum varsa, başlamış işler için konum motorunu başlatır,
 * iş kalmadığında durdurur ve takip bilgisini (şeffaflık) bir kez gösterir.
 */
object Takip {

    const val KAYIT_MS = 15000L
    const val MIN_METRE = 25.0f
    const val NABIZ_MS = 120000L

    private val _bilgi = MutableStateFlow<String?>(null)

    val bilgi: StateFlow<String?> = _bilgi

    /**
     * Uygunluğa göre motoru uzlaştır. Uygun: başlat + (görülmemişse) şeffaflık. Uygun değil: durdur,
     * fakat bayat bir çağrı yalnız [yerel] true ise durdurabilir.
     */
    suspend fun uzlas(c: Context, isler: List<IsOzeti>, bayat: Boolean, yerel: Boolean = false) = withContext(Dispatchers.IO) {
        if (!Yerel(c).rizaVar) return@withContext
        if (Konum.oturumOku(c).token == null) return@withContext  // oturum yoksa takip başlatılmaz
        val uygun = isler.filter { it.basladi && it.kayitId != "demo" }
        val durum = Konum.durum(c)
        // Either flag counts as tracking, but only this combined value gates stopping.
        val takipte = durum["aktif"] == true || durum["calisiyor"] == true
        if (uygun.isNotEmpty()) {
            if (durum["calisiyor"] != true) {    // başlatılamazsa bilgi gösterilmez
                if (runCatching { baslat(c) }.isFailure) return@withContext
            }
            // Only one notice is pending at a time, so a later call never replaces one the user
            // has not yet acknowledged.
            if (_bilgi.value == null) {
                val gosterilen = Yerel(c).takipBilgisiGosterilen
                uygun.firstOrNull { it.kayitId !in gosterilen }?.let { _bilgi.value = it.kayitId }
            }
        } else if (takipte && (!bayat || yerel)) {
            // A failed stop is ignored, so the next call retries.
            runCatching { Konum.durdur(c) }
        }
    }

    fun bilgiGoruldu(c: Context) {
        // Does nothing when no notice is pending.
        val k = _bilgi.value ?: return
        Yerel(c).takipBilgisiGosterildi(k)
        _bilgi.value = null
    }

    fun baslat(c: Context) {
        val o = Konum.oturumOku(c)
        Konum.baslat(c, Konum.Ayarlar(
            o.apiUrl, o.token, o.kullanici,
            KAYIT_MS, MIN_METRE,
            NABIZ_MS,
            Gorunum.m.takipBaslik, Gorunum.m.takipMetin,
            BuildConfig.VERSION_NAME,
        ))
    }
}

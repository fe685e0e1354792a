/*
 * Picks the best location fix the device already stores, without requesting a new one, and returns
 * it as JSON or null. al first checks permission. It then collects each enabled provider's last
 * fix and keeps only those at most ten minutes old. Finally it scores them by age plus accuracy
 * and serializes the winner, using isoYaz for the timestamp. Nothing is cached between calls.
 */
package com.obbelor.driver.saha

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Telefonun zaten bildiği son konumu okur ve sağlayıcılar arasından
 * en güncel ve en doğru kaydı JSON olarak döndürür.
 */
object SonKonum {

    // 10 dakikadan eski konumlar kullanılmaz.
    private const val AZAMI_YAS_MS = 10L * 60 * 1000

    /**
     * Returns null when neither location permission is granted, the location service is missing,
     * listing providers throws SecurityException, or no fix passes the age filter.
     */
    fun al(c: Context): JSONObject? {
        val erişimIzni = ContextCompat.checkSelfPermission(
            c, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            c, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!erişimIzni) return null

        val lm = c.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Etkin tüm sağlayıcıların son bilinen konumları; okunamayanlar atlanır.
        val konumlar = try {
            // getProviders(true) lists only enabled providers. mapNotNull drops providers with no
            // stored fix and those whose lookup threw.
            lm.getProviders(true).mapNotNull { sağlayıcı ->
                try { lm.getLastKnownLocation(sağlayıcı) } catch (_: Throwable) { null }
            }
        } catch (_: SecurityException) {
            return null
        }

        val şimdi = System.currentTimeMillis()
        val güncel = konumlar.filter { l ->
            val yaş = şimdi - l.time
            // Negative ages come from fixes stamped ahead of the device clock, and these are
            // rejected along with stale ones.
            yaş in 0..AZAMI_YAS_MS
        }
        // Puan: saniye cinsinden yaş + metre cinsinden doğruluk (yoksa 500); en düşük puanlı ilk kayıt seçilir.
        val en = güncel.minWithOrNull { a, b ->
            val sa = (şimdi - a.time) / 1000 + (if (a.hasAccuracy()) a.accuracy.toLong() else 500L)
            // For example, a 120 s old fix with 30 m accuracy scores 150, and a 10 s old fix with
            // no accuracy scores 510, so the older one wins.
            val sb = (şimdi - b.time) / 1000 + (if (b.hasAccuracy()) b.accuracy.toLong() else 500L)
            sa.compareTo(sb)
        } ?: return null

        // Doğruluk bilgisi yoksa "acc" alanı JSONObject.NULL olarak gönderilir.
        return JSONObject()
            .put("lat", en.latitude)
            .put("lng", en.longitude)
            .put("acc", if (en.hasAccuracy()) en.accuracy.toDouble() else JSONObject.NULL)
            .put("at", isoYaz(en.time))
    }

    /**
     * Formats the given epoch milliseconds, here the fix time, in UTC. For 0 it yields
     * 1970-01-01T00:00:00.000Z.
     */
    internal fun isoYaz(ms: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(ms))
    }
}

/** Şu anın UTC ISO zamanı (istek gövdelerindeki `at`, `completed_at`, `read_at`). */
internal fun simdiIso(): String = SonKonum.isoYaz(System.currentTimeMillis())

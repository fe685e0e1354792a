/*
 * Downloads an image over HTTP and decodes it at a reduced power-of-two size, returning null on
 * any failure.
 */
package com.obbelor.driver.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/** Resmi indirir ve kenarları 256 pikselin altına düşmeyecek kadar küçülterek çözer; hata olursa null döner. */
internal suspend fun loadBitmap(url: String): Bitmap? =
    runCatching {
        val baglanti = URL(url).openConnection() as HttpURLConnection
        baglanti.connectTimeout = 15_000
        baglanti.readTimeout = 30_000
        val bayt = baglanti.inputStream.use { it.readBytes() }
        baglanti.disconnect()
        val sinirla = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding fills in outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bayt, 0, bayt.size, sinirla)
        var olcek = 1
        // Doubling stops before either side would drop below 256; for 1000x800, scale 2 gives
        // 500x400, while scale 4 would give 250x200.
        while (sinirla.outWidth / (olcek * 2) >= 256 && sinirla.outHeight / (olcek * 2) >= 256) {
            olcek *= 2
        }
        BitmapFactory.decodeByteArray(bayt, 0, bayt.size, BitmapFactory.Options().apply { inSampleSize = olcek })
    }.getOrNull()

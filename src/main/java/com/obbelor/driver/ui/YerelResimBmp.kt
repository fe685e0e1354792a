package com.obbelor.driver.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

/**
 * Any decode failure, such as a missing file, yields null.
 */
private fun yerelResimBmp(yol: String, enUzun: Int): Bitmap? = try {
    val sec = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(yol, sec)
    // En uzun kenar enUzun'un altına inmeden ikinin en büyük kuvvetiyle küçült
    var ornek = 1
    // e.g. 4000px with enUzun 1000 gives ornek 4, decoding at 1000px.
    while (max(sec.outWidth, sec.outHeight) / (ornek * 2) >= enUzun) ornek *= 2
    BitmapFactory.decodeFile(yol, BitmapFactory.Options().apply { inSampleSize = ornek })
} catch (_: Throwable) { null }

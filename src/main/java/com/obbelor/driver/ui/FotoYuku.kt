/*
 * A closed set of photo states, visible only in this file; only Hazir carries data, a File and its
 * Bitmap.
 */
package com.obbelor.driver.ui

import android.graphics.Bitmap
import java.io.File

/** Load states of a photo. */
private sealed class FotoYuku {
    data object Yok : FotoYuku()
    data object Yukleniyor : FotoYuku()
    /**
     * A plain class, so two Hazir values are equal only when they are the same instance.
     */
    class Hazir(val dosya: File, val bmp: Bitmap) : FotoYuku()
}

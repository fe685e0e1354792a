/*
 * Runs Konum.oturumSil and depo.sayaclariYenile on the IO dispatcher, then calls YeniIs.iptal once
 * both return, and sets the screen to Ekran.Giris last.
 */
package com.obbelor.driver

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.YeniIs
import com.obbelor.konum.Konum

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cikisYap(c: Context, depo: Depo, ekran: MutableState<Ekran>) {
    withContext(Dispatchers.IO) {
        Konum.oturumSil(c)
        depo.sayaclariYenile()
    }
    YeniIs.iptal(c)
    ekran.value = Ekran.Giris
}

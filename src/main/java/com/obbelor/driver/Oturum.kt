/*
 * Logs out by clearing Konum's session and Depo's store and refreshing Depo counters on the IO
 * dispatcher, then cancelling YeniIs and resetting Ozellikler.
 */
package com.obbelor.driver

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Ozellikler
import com.obbelor.driver.veri.YeniIs
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Oturum kapatma: oturum silinip sayaçlar yenilenir, ardından giriş ekranına dönülür.
 */
suspend fun oturumKapat(c: Context, depo: Depo, ekranDurumu: MutableState<Ekran>) {
    withContext(Dispatchers.IO) {
        Konum.oturumSil(c)
        depo.temizle()
        depo.sayaclariYenile()
    }
    YeniIs.iptal(c)
    Ozellikler.sifirla()
    // The screen changes only after the IO block has finished, because withContext suspends until
    // then.
    ekranDurumu.value = Ekran.Giris
}

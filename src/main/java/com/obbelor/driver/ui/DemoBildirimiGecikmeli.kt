package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.YeniIs
import kotlinx.coroutines.delay

/** Demo iş: 3 saniye bekler ve örnek bildirimi göstermeyi dener.
 *  Bildirim gösterilemezse nota izin uyarısı yazılır; demoIsAtandi her durumda çağrılır. */
internal suspend fun demoBildirimiGecikmeli(
    context: Context,
    metin: Metin,
    demoIsAtandi: () -> Unit,
    notDurumu: MutableState<String?>,
) {
    // If the coroutine is cancelled during this wait, no notification is tried and demoIsAtandi
    // never runs.
    delay(3_000)
    if (!YeniIs.demoBildir(context)) {
        notDurumu.value = metin.demoIzinYok
    }
    demoIsAtandi()
}

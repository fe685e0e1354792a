/*
 * Fetches the job list into MutableStates owned by the caller, and sets loading, stale and error
 * flags around a single fetch. Demo mode reads Demo.isler instead of Depo.isleri.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.IsOzeti

/** İş listesini yükler; oturum düşerse oturumDustu çağrılır. */
private suspend fun yenileIsleri(
    depo: Depo, context: Context,
    oturumDustu: () -> Unit, metin: Metin,
    yukleniyor: MutableState<Boolean>, isler: MutableState<List<IsOzeti>>,
    bayat: MutableState<Boolean>, hata: MutableState<String>
) {
    // Resetting first stops an earlier error or stale mark from showing during a retry.
    yukleniyor.value = true; bayat.value = false; hata.value = ""
    try {
        val liste = if (Demo.aktif(context)) Demo.isler(context) else depo.isleri()
        // isle runs after the list is stored; if it throws, the new list stays but is marked
        // stale.
        isler.value = liste; FiloBildirimi.isle(context, liste)
    } catch (_: OturumDustu) {
        // Session loss leaves bayat false and hata empty.
        oturumDustu()
    } catch (e: Exception) {
        // isler is not cleared, so the previous list stays visible, flagged as stale.
        bayat.value = true
        // A message of "timeout" gives "isYuklenemedi (timeout)"; a null or blank message gives
        // the bare text.
        hata.value = (e.message?.takeIf { it.isNotBlank() }?.let { "${metin.isYuklenemedi} ($it)" })
            ?: metin.isYuklenemedi
    } finally { yukleniyor.value = false }
}

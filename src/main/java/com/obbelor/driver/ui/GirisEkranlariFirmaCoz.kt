package com.obbelor.driver.ui

import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Yerel

private suspend fun firmaCozumleIslemi(
    depo: Depo,
    yerel: Yerel,
    m: Metin,
    alan: MutableState<String>,
    firmaDurum: MutableState<String>,
    hata: MutableState<String>,
    mesgul: MutableState<Boolean>
) {
    try {
        val sub = depo.api
        val r = sub.firmaCozumle(alan.value)
        // The raw value was sent for resolving, but the stored domain is trimmed and lowercased.
        yerel.alanAdi = alan.value.trim().lowercase()
        yerel.firmaAdi = r.ad
        // girisYapIslemi fails until this address is set.
        yerel.firmaApi = r.apiUrl
        firmaDurum.value = r.ad
    } catch (e: Exception) {
        hata.value = e.message ?: m.baglanilamadi
    } finally {
        mesgul.value = false
    }
}

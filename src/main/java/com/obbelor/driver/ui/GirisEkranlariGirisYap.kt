package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun girisYapIslemi(
    yerel: Yerel,
    m: Metin,
    depo: Depo,
    girildi: () -> Unit,
    kimlik: MutableState<String>,
    sifre: MutableState<String>,
    c: Context,
    hata: MutableState<String>,
    mesgul: MutableState<Boolean>
) {
    try {
        // Login needs the company API address resolved first; this message becomes the shown
        // error.
        val api = yerel.firmaApi ?: throw IllegalStateException(m.onceFirma)
        val sub = depo.api
        val r = sub.girisYap(api, kimlik.value, sifre.value)
        // Kayıtlı oturum başka bir kullanıcıya aitse önbellek temizlenir,
        // ardından yeni oturum ayarları yazılır ve sayaçlar yenilenir.
        withContext(Dispatchers.IO) {
            val eski = Konum.oturumOku(c).kullanici
            // When no user is stored yet (null), the cache is kept.
            if (eski != null && eski != r.kullaniciId) depo.onbellekTemizle()
            Konum.ayarGuncelle(c, Konum.Ayarlar(api, r.token, r.kullaniciId))
            depo.sayaclariYenile()
        }
        yerel.surucuAdi = r.ad
        // The password is cleared only on success; on failure both fields keep their values.
        sifre.value = ""
        girildi()
    } catch (e: Exception) {
        hata.value = e.message ?: m.girisBasarisiz
    } finally {
        // Runs on success and failure, so the busy flag never stays set.
        mesgul.value = false
    }
}

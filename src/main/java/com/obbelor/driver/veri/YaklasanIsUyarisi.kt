package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.ui.Gorunum
import com.obbelor.konum.Konum

/**
 * Uygulama ön plana her döndüğünde: iş listesinde (ağ yoksa önbellekteki) henüz başlamamış
 * ilk gerçek iş varsa, onu sıradaki adımıyla YeniIs kanalında hatırlatır. Aynı iş bu süreç
 * boyunca bir kez hatırlatılır; yeni iş bildirimi kapalıysa hiçbir şey yapılmaz.
 */
object YaklasanIsUyarisi {
    @Volatile private var uyarilan: String? = null

    suspend fun kontrolEt(c: Context) {
        if (Konum.oturumOku(c).token == null || !Yerel(c).yeniIsBildirimi) return
        val isler = runCatching { Depo.al(c).isler() }.getOrNull()?.veri ?: return
        val sirada = isler.firstOrNull { it.kayitId != Demo.KAYIT_ID && it.siradaki != null && !it.basladi } ?: return
        if (sirada.kayitId == uyarilan) return
        val e = YeniIs.etiket(sirada)
        if (YeniIs.bildir(c, Gorunum.m.yeniIsVarsayilan, e, "$e\n${sirada.siradaki?.ad}", null)) uyarilan = sirada.kayitId
    }
}

package com.obbelor.konum

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * WorkManager yükleme işi: servis ayakta değilse yeniden başlatmayı dener,
 * bekleyen kayıtları gönderir, gerekirse temizlik yapar ve durum bildirir.
 */
class YuklemeIsi(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {

    override fun doWork(): Result {
        val c = applicationContext
        // Hata olursa olay defterine yazılır ve iş yine başarılı döner.
        try { return calis(c) }
        catch (e: Throwable) {
            Log.e(TAG, "yukleme isi hata: ${e.message}")
            try { Depo.al(c).olayYaz("hata", "iş: ${e.javaClass.simpleName} ${e.message}") } catch (_: Throwable) {}
            return Result.success() // hatalı işi yeniden denemeye bırakma
        }
    }

    private fun calis(c: Context): Result {
        val depo = Depo.al(c)
        val bekci = tags.contains("ks3-bekci")
        // Takip açıkken servis ölmüşse yeniden başlatmayı dene.
        if (Ayar.aktif(c) && KonumServisi.ornek == null) {
            try {
                ContextCompat.startForegroundService(c, Intent(c, KonumServisi::class.java))
                depo.olayYaz("is", "servis ayakta değildi — yeniden başlatma istendi")
            // Başlatılamazsa olay defterine iz bırak ve kullanıcıyı uyar.
            } catch (e: Exception) {
                Log.w(TAG, "is: servis baslatilamadi: ${e.message}")
                depo.olayYaz("hata", "iş: servis başlatılamadı: ${e.javaClass.simpleName} ${e.message}")
                Ayar.hataYaz(c, "konum takibi durdu — uygulamayı açın (servis arka plandan başlatılamadı)")
                Uyari.takipDurdu(c)
            }
        }
        Yukleyici.gonder(c, "is")
        val ag = Yukleyici.agVarMi(c)
        if (ag) Konum.olayGonder("ag", mapOf("neden" to "is"))
        // Kuyrukta işlem bekliyorsa ve arayüz açık değilse uyarı göster.
        val kimlik = Oturum.kimlik(c)
        // If the count cannot be read, it is treated as 0, so only the queue counters can keep the
        // job alive.
        val bekleyen = try { depo.bekleyenSayisi(kimlik?.kullanici, kimlik?.apiUrl) } catch (e: Exception) { 0L }
        val bekleyenIslem = Ayar.kuyrukIslem(c) + Ayar.kuyrukFoto(c)
        if (ag && bekleyenIslem > 0 && !Konum.arayuzCanli) Uyari.kuyrukBekliyor(c, bekleyenIslem)
        // Temizlik yalnız servis yokken ve en çok saatte bir, ad "sonTemizlikAn".
        if (KonumServisi.ornek == null && !Ayar.sureIcinde(c, "sonTemizlikAn", TEMIZLIK_ARALIK_MS)) {
            // The timestamp is written before cleanup runs, so a failing cleanup still waits a
            // full interval before the next attempt.
            Ayar.uzunYaz(c, "sonTemizlikAn", System.currentTimeMillis())
            try { depo.temizle() } catch (e: Exception) { Log.w(TAG, "temizlik: ${e.message}") }
        }
        // With tracking off and nothing queued, the periodic job is cancelled so it stops waking
        // the device.
        if (!Ayar.aktif(c) && bekleyen <= 0 && bekleyenIslem <= 0) { Zamanlayici.periyodikIptal(c); return Result.success() }
        // Ağ ve oturum varsa durum bildirimi de buradan gider.
        if (ag && kimlik != null) durumBildir(c, depo, kimlik)
        if (Yukleyici.gonderilebilirBekleyen(c) <= 0) return Result.success()
        // A run tagged "ks3-bekci" does not retry itself. It hands the pending upload to a run
        // scheduled for when the network returns.
        if (bekci) { Zamanlayici.agGelince(c); return Result.success() }
        return Result.retry()
    }

    /** Sunucuya durum bilgisini en çok 15 dakikada bir gönderir. */
    private fun durumBildir(c: Context, depo: Depo, k: Oturum.Kimlik) {
        if (Ayar.oturumDustu(c) || Ayar.sureIcinde(c, "sonSunucuAn", DURUM_ARALIK_MS) || Ayar.durumUcuYok(c, k.apiUrl)) return
        val t = Ayar.token(c) ?: return
        when (val s = Gonderici.durumGonder(c, k.apiUrl, t, Durum.diag(c))) {
            is Gonderici.DurumSonuc.Tamam -> {
                val simdi = System.currentTimeMillis()
                // Timestamps move only on success, so failed sends are tried again on the next
                // run.
                Ayar.uzunYaz(c, "sonSunucuAn", simdi)
                Ayar.uzunYaz(c, "sonDiagAn", simdi)
                val eski = Ayar.protoOku(c, k.apiUrl)
                // The stored protocol only ever rises; a lower or equal value from the server
                // leaves it unchanged. A rise triggers a resend under the new protocol.
                if (s.proto > eski) {
                    Ayar.protoYaz(c, k.apiUrl, s.proto)
                    depo.olayYaz("is", "sunucu protokolü $eski → ${s.proto}")
                    Yukleyici.gonder(c, "proto")
                }
            }
            // Sunucuda durum ucu yok: bir süre denenmemesi için işaretlenir
            is Gonderici.DurumSonuc.Yok -> {
                Ayar.durumUcuYokYaz(c, k.apiUrl)
                depo.olayYaz("is", "sunucuda durum ucu yok (eski sürüm) — 24 sa denenmeyecek")
            }
            // Oturum hatası yalnız loglanır
            is Gonderici.DurumSonuc.Oturum -> Log.i(TAG, "durum: 401")
            is Gonderici.DurumSonuc.Gecici -> Log.i(TAG, "durum gonderilemedi: ${s.neden}")
        }
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900000 ms.
         */
        private const val DURUM_ARALIK_MS = 15 * 60 * 1000L
        private const val TAG = "ks3-konum"
        /**
         * 3600000 ms is one hour.
         */
        private const val TEMIZLIK_ARALIK_MS = 3600000L
    }
}

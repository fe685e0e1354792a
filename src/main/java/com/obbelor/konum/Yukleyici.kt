package com.obbelor.konum

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object Yukleyici {

    private const val TAG = "ks3-konum"
    private const val PARTI = 200
    private const val AZAMI_TUR = 50            // bir çalışmada en çok 10 000 konum
    private const val AZAMI_YENIDEN = 4         // "yeniden dene" turu üst sınırı
    private const val DIAG_ARALIK_MS = 10 * 60_000L
    private const val SEYREK_OLAY_MS = 10 * 60_000L   // aynı uyarı olay günlüğüne her çalışmada değil, seyrekçe
    private const val ESKI_SATIR_MS = 6L * 24 * 3600_000L    // 6 gün
    private const val ILERI_SATIR_MS = 20L * 3600_000L       // 20 saat
    const val OTURUM_BEKLE_MS = 10 * 60_000L
    const val KALICI_BEKLE_MS = 15 * 60_000L

    /** Aynı anda yalnız bir yükleme çalışır. */
    private val calisiyor = AtomicBoolean(false)

    /** Çalışma sürerken gelen yeni iş buraya düşer; çalışma bitince bir kez daha döner. */
    private val yenidenIste = AtomicBoolean(false)

    fun calisiyorMu(): Boolean = calisiyor.get()

    /** Ağ üç duruma ayrılır: uygulamaya kapalı ağ, "ağ yok"tan ayrı tutulur. */
    enum class Ag { VAR, YOK, ENGELLI }

    fun agDurumu(ctx: Context): Ag {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = if (net != null) cm.getNetworkCapabilities(net) else null
            when {
                // Only a network with the INTERNET capability counts as VAR. Otherwise the code
                // checks whether the network is blocked for this app.
                caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> Ag.VAR
                engelliMi(cm) -> Ag.ENGELLI
                else -> Ag.YOK
            }
        } catch (e: Exception) {
            Ag.VAR // güvenli taraf: yoklamada hata olursa göndermeyi deneriz, kuyruk zaten güvende
        }
    }

    /** Etkin ağ bu uygulamaya kapalı (BLOCKED) mı; belirsizse "engelsiz" varsayılır. */
    private fun engelliMi(cm: ConnectivityManager): Boolean {
        return try {
            cm.activeNetworkInfo?.detailedState ==
                NetworkInfo.DetailedState.BLOCKED
        } catch (e: Exception) {
            // If the state cannot be read, the network is treated as missing rather than blocked.
            false
        }
    }

    /** "Ağı dene" kararı için yalnız VAR yeterlidir. */
    fun agVarMi(ctx: Context): Boolean = agDurumu(ctx) == Ag.VAR

    /** Gönderilebilir en eski kaydın zamanı (null = sınır yok, proto ≥2). */
    fun enEskiT(ctx: Context, apiUrl: String, simdi: Long): Long? =
        if (Ayar.protoOku(ctx, apiUrl) >= 2) null else simdi - ESKI_SATIR_MS

    /** Gönderilebilir en yeni kaydın zamanı (null = sınır yok, proto ≥2). */
    fun enYeniT(ctx: Context, apiUrl: String, simdi: Long): Long? =
        if (Ayar.protoOku(ctx, apiUrl) >= 2) null else simdi + ILERI_SATIR_MS

    /** Şu anda gönderilebilir bekleyen kayıt sayısı (giriş yoksa / oturum düşükse 0). */
    fun gonderilebilirBekleyen(ctx: Context): Long {
        val k = Oturum.kimlik(ctx) ?: return 0
        if (Ayar.oturumDustu(ctx)) return 0
        // Yükleme bir bekleme yüzünden durmuşken bekleyen sayısı gösterilmez.
        if (Ayar.sureIcinde(ctx, "oturumBekleAn", OTURUM_BEKLE_MS)) return 0
        if (Ayar.sureIcinde(ctx, "kaliciBekleAn", KALICI_BEKLE_MS)) return 0
        return try {
            val simdi = System.currentTimeMillis()
            Depo.al(ctx).bekleyenSayisi(k.kullanici, k.apiUrl,
                enEskiT(ctx, k.apiUrl, simdi), enYeniT(ctx, k.apiUrl, simdi))
        } catch (e: Exception) { 0 }
    }

    /**
     * Yüklemeyi çalıştır.
     *
     * @return başka bir çalışma sürerken ilk denemede false (istek o çalışmaya devredilir),
     *         aksi halde true.
     */
    fun gonder(ctx: Context, neden: String): Boolean {
        val app = ctx.applicationContext
        var sebep = neden
        var tekrarlandi = false
        var tur = 0
        while (true) {
            // Çarpışan çalışma işi düşürmez: çalışmadaysa yeni istek kaydedilir, çalışma bitince döner.
            if (!calisiyor.compareAndSet(false, true)) {
                yenidenIste.set(true)
                // Returns false only when no rerun has happened yet, so a caller can tell its
                // request was handed to the running run.
                if (calisiyor.get()) return tekrarlandi
                continue
            }
            try {
                // Cleared before gonderIc rather than after, so a request that arrives during this
                // run is still seen once the run ends.
                yenidenIste.set(false)
                gonderIc(app, sebep)
            } catch (e: Exception) {
                Log.e(TAG, "yukleyici hata: ${e.message}")
            } finally {
                calisiyor.set(false)
            }
            // When no new request arrived during the run, one pass is enough.
            if (!yenidenIste.compareAndSet(true, false)) return true
            // tur counts only reruns, so there are at most four passes. A steady stream of new
            // requests cannot keep this thread looping.
            if (++tur >= AZAMI_YENIDEN) {
                // Hiç bitmeyen taze istekle dönülmez; ağ şartı altında devredilir.
                Zamanlayici.agGelince(app)
                return true
            }
            sebep = "yeniden"
            tekrarlandi = true
        }
    }

    private fun gonderIc(ctx: Context, neden: String) {
        val depo = Depo.al(ctx)
        val kimlik = Oturum.kimlik(ctx)
        if (kimlik == null) {
            Log.w(TAG, "gonderim: oturum bilgisi yok ($neden)")
            val toplam = try { depo.tumBekleyenSayisi() } catch (e: Exception) { 0L }
            if (toplam > 0) {
                Ayar.hataYaz(ctx, "oturum yok — $toplam kayıt telefonda bekliyor, giriş yapınca gönderilecek")
            }
            return
        }
        Oturum.sahiplenGerekirse(ctx, kimlik)

        if (Ayar.sureIcinde(ctx, "oturumBekleAn", OTURUM_BEKLE_MS)) {
            Log.i(TAG, "gonderim: 401 beklemesi ($neden)"); return
        }
        if (Ayar.sureIcinde(ctx, "kaliciBekleAn", KALICI_BEKLE_MS)) {
            Log.i(TAG, "gonderim: kalıcı hata beklemesi ($neden)"); return
        }

        // Ağ yoksa token yenilemesi ve gönderim denenmez.
        val ag = agDurumu(ctx)
        if (ag != Ag.VAR) {
            val bek = try { depo.bekleyenSayisi(kimlik.kullanici, kimlik.apiUrl) } catch (e: Exception) { 0L }
            Log.i(TAG, "gonderim: ağ ${ag.name.lowercase(Locale.ROOT)} ($neden), bekleyen $bek")
            // Ağın yokluğu olay günlüğüne seyrekçe yazılır.
            if (bek > 0) {
                val erSimdi = SystemClock.elapsedRealtime()
                // Zero means no event has been written yet. elapsedRealtime is used so wall-clock
                // changes cannot shorten or stretch the 10-minute gap.
                if (sonAgYokOlayEr == 0L || erSimdi - sonAgYokOlayEr >= SEYREK_OLAY_MS) {
                    sonAgYokOlayEr = erSimdi
                    depo.olayYaz("ag", if (ag == Ag.ENGELLI)
                        "ağ bu uygulamaya kapalı (pil/veri tasarrufu) — $bek kayıt bekliyor"
                    else "ağ yok — $bek kayıt bekliyor")
                }
                Zamanlayici.agGelince(ctx)
            }
            return
        }
        // Once the network is back, the next outage is logged at once.
        sonAgYokOlayEr = 0L

        Oturum.proaktifYenile(ctx, kimlik)

        // Yenileme sonrası kimlik başka kullanıcıya/adrese geçtiyse bu tur bırakılır, yeniden denenir.
        val k = Oturum.kimlik(ctx)
        if (k == null || k.kullanici != kimlik.kullanici || k.apiUrl != kimlik.apiUrl) {
            // Setting the flag makes the loop in gonder run again under the new identity instead
            // of sending this user's rows with another token.
            yenidenIste.set(true); return
        }

        var c = Calisma(k.token)
        var tur = 0
        while (tur < AZAMI_TUR) {
            tur++
            // en eski parti, yalnız gönderilebilir kayıtlar
            val parti = try {
                val s = System.currentTimeMillis()
                depo.bekleyen(PARTI, k.kullanici, k.apiUrl, enEskiT(ctx, k.apiUrl, s), enYeniT(ctx, k.apiUrl, s))
            } catch (e: Exception) {
                Log.e(TAG, "bekleyen okunamadi: ${e.message}"); return
            }
            // With nothing left to send, the run ends without scheduling a network wait.
            if (parti.isEmpty()) return

            // Sonlu olmayan koordinatlı kayıt gönderilmez; reddedildi olarak işaretlenir.
            val bozuk = parti.filter {
                !it.lat.isFinite() || !it.lng.isFinite()
            }
            if (bozuk.isNotEmpty()) {
                depo.reddet(bozuk.map { it.id })
                depo.olayYaz("hata", "${bozuk.size} kayıt bozuk (konum sonlu değil) — reddedildi olarak işaretlendi")
            }
            val saglikli = parti.filter {
                it.lat.isFinite() && it.lng.isFinite()
            }
            // A batch made only of non-finite rows still counts as a turn, so the loop stays
            // bounded at AZAMI_TUR.
            if (saglikli.isEmpty()) continue

            // Diag is built only on the first turn and only for servers at proto 2 or above. With
            // DIAG_ARALIK_MS it is attached at most once every 10 minutes.
            if (tur == 1 && Ayar.protoOku(ctx, k.apiUrl) >= 2 && !Ayar.sureIcinde(ctx, "sonDiagAn", DIAG_ARALIK_MS)) {
                c.diag = try { Durum.diag(ctx) } catch (e: Exception) { null }
            }
            Log.i(TAG, "gonderim basliyor: ${saglikli.size} kayıt ($neden)")

            val akis = partiGonder(ctx, depo, k, c, saglikli, neden, 0)
            if (akis == Akis.DUR) return
        }
        // Tur tavanına çarpıldı: kalanlar ağ şartına devredilir.
        Zamanlayici.agGelince(ctx)
    }

    private enum class Akis { DEVAM, DUR }

    private class Calisma(var token: String) {
        var yenilemeDenendi = false
        var diag: JSONObject? = null
    }

    @Volatile private var sonTekrarOlayEr: Long = 0L
    @Volatile private var sonAgYokOlayEr: Long = 0L

    /** @return DUR ise bu çalışmada kalan partiler gönderilmez. */
    private fun partiGonder(
        ctx: Context, depo: Depo, k: Oturum.Kimlik, c: Calisma,
        parti: List<Depo.Satir>, neden: String, derinlik: Int
    ): Akis {
        // These ids are marked sent or have their attempt count raised, depending on the result.
        val idListesi = parti.map { it.id }
        // Teşhis yalnız en dıştaki partiyle gider.
        val diag = if (derinlik == 0) c.diag else null
        // Cleared before sending, so diag rides on at most one batch per run. sonDiagAn is written
        // only on success, so a diag lost to a failed send is built again on a later run.
        c.diag = null
        return when (val s = Gonderici.gonder(ctx, k.apiUrl, c.token, parti, diag)) {

            is Gonderici.Sonuc.Tamam -> {
                depo.gonderildiIsaretle(idListesi)
                val simdi = System.currentTimeMillis()
                Ayar.sayacArtir(ctx, "toplamGonderilen", parti.size.toLong())
                Ayar.uzunYaz(ctx, "sonGonderimAn", simdi)
                Ayar.uzunYaz(ctx, "sonSunucuAn", simdi)
                if (diag != null) Ayar.uzunYaz(ctx, "sonDiagAn", simdi)
                // A success clears the last error shown.
                Ayar.metinYaz(ctx, "sonHata", "")
                // Başarılı gönderim düşmüş oturum bayrağını ve uyarısını kaldırır.
                if (Ayar.oturumDustu(ctx)) {
                    Ayar.oturumDustuYaz(ctx, false)
                    Uyari.iptal(ctx, "oturum")
                }
                // The proto the server reports decides whether later runs use the time window in
                // enEskiT and enYeniT.
                Ayar.protoYaz(ctx, k.apiUrl, s.proto)
                // After a success, the next retryable failure is logged to the event log at once.
                sonTekrarOlayEr = 0L
                depo.olayYaz("gonderim",
                    "${parti.size} kayıt gitti, sunucuda ${s.yeni} yeni ($neden)")
                Log.i(TAG, "gonderildi ${parti.size} (yeni ${s.yeni}, proto ${s.proto})")
                Akis.DEVAM
            }

            is Gonderici.Sonuc.Oturum -> oturumReddi(ctx, depo, k, c, parti, neden, derinlik)

            is Gonderici.Sonuc.Kalici -> {
                // This timestamp makes gonderIc and gonderilebilirBekleyen stand down for
                // KALICI_BEKLE_MS (15 min).
                Ayar.uzunYaz(ctx, "kaliciBekleAn", System.currentTimeMillis())
                val mesaj = when (s.kod) {
                    403 -> "sunucu reddetti (403) — bu hesap sürücü değil ya da yetkisi yok"
                    404 -> "sunucu adresi yanlış ya da hizmet yok (404)"
                    else -> "sunucu kalıcı hata verdi (${s.kod})"
                }
                Ayar.hataYaz(ctx, "$mesaj; kayıtlar telefonda bekliyor")
                depo.olayYaz("hata", "HTTP ${s.kod} ${s.neden} — ${parti.size}+ kayıt " +
                    "bekliyor, 15 dk sonra yeniden denenecek")
                Log.w(TAG, "kalici hata ${s.kod}")
                Akis.DUR
            }

            is Gonderici.Sonuc.Tekrar -> {
                Ayar.hataYaz(ctx, "gönderilemedi: ${s.neden}")
                val n = SystemClock.elapsedRealtime()
                if (sonTekrarOlayEr == 0L || n - sonTekrarOlayEr >= SEYREK_OLAY_MS) {
                    sonTekrarOlayEr = n
                    depo.olayYaz("uyari", "gönderilemedi: ${s.neden}")
                }
                Log.w(TAG, "gonderilemedi: ${s.neden}")
                Zamanlayici.agGelince(ctx)
                Akis.DUR
            }

            is Gonderici.Sonuc.Red -> {
                // With PARTI at 200, halving reaches single rows after about eight levels (200,
                // 100, 50, 25, 12, 6, 3, 1). The depth cap of 12 only bounds larger batches.
                if (parti.size <= 1 || derinlik >= 12) {
                    // Tek kayıt ya da derinlik tavanında red: deneme sayacı artırılır.
                    depo.denemeArtir(idListesi)
                    Ayar.hataYaz(ctx, "sunucu kaydı reddetti: ${s.neden}")
                    depo.olayYaz("hata", "red (${parti.size} satır): ${s.neden}")
                    // DEVAM lets the other batches go ahead. Only the rejected rows get their
                    // attempt count raised.
                    Akis.DEVAM
                } else {
                    // Parti reddedildi: yarıya bölüp her yarı ayrı gönderilir, önce sol sonra sağ.
                    // Derinlik tavanı sonsuz bölünmeye karşı.
                    val orta = parti.size / 2
                    partiGonder(ctx, depo, k, c, parti.subList(0, orta), neden, derinlik + 1)
                        .let { if (it == Akis.DUR) return Akis.DUR }
                    partiGonder(ctx, depo, k, c, parti.subList(orta, parti.size), neden, derinlik + 1)
                }
            }
        }
    }

    /**
     * 401: token düşmüş. Çalışma başına bir kez yenileme denenir; bu arada token başka yerde
     * değiştiyse önce güncel oturuma bakılır.
     */
    private fun oturumReddi(
        ctx: Context, depo: Depo, k: Oturum.Kimlik, c: Calisma,
        parti: List<Depo.Satir>, neden: String, derinlik: Int
    ): Akis {
        var sonuc: Oturum.Sonuc? = null
        // A refresh is tried only once per Calisma, so repeated 401s in one run cannot keep
        // refreshing.
        if (!c.yenilemeDenendi) {
            c.yenilemeDenendi = true
            sonuc = Oturum.yenile(ctx, c.token)
            if (sonuc is Oturum.Sonuc.Yenilendi) {
                // Yenilendiyse aynı parti yeni tokenla yeniden gönderilir
                val güncel = Oturum.kimlik(ctx)
                if (güncel == null || güncel.kullanici != k.kullanici || güncel.apiUrl != k.apiUrl) {
                    yenidenIste.set(true); return Akis.DUR
                }
                // If the token did not actually change, control falls through and the 401 is
                // handled as a lost session.
                if (güncel.token != c.token) {
                    c.token = güncel.token
                    return partiGonder(ctx, depo, k, c, parti, neden, derinlik)
                }
            }
        }

        // Kayıtlı token bu çalışmanınkinden farklıysa oturum düşmüş sayılmaz; çalışma yeniden döner.
        val simdi = Ayar.token(ctx)
        // Another path stored a newer token, so this 401 belongs to a stale token. The run is
        // repeated instead of dropping the session.
        if (simdi != null && simdi != c.token) { yenidenIste.set(true); return Akis.DUR }

        val simdiMs = System.currentTimeMillis()
        // Written before the transient check, so both transient and final failures pause sending
        // for OTURUM_BEKLE_MS (10 min).
        Ayar.uzunYaz(ctx, "oturumBekleAn", simdiMs)

        // Geçici hata: oturum düşürülmez, ağ gelince yeniden denenir.
        if (sonuc is Oturum.Sonuc.Gecici) {
            Ayar.hataYaz(ctx, "oturum yenilenemedi (${sonuc.neden}) — yeniden denenecek; kayıtlar telefonda bekliyor")
            depo.olayYaz("uyari", "401 — token yenileme geçici hata: ${sonuc.neden}")
            Zamanlayici.agGelince(ctx)
            return Akis.DUR
        }

        val bekleyen = try {
            depo.bekleyenSayisi(k.kullanici, k.apiUrl)
        } catch (e: Exception) { parti.size.toLong() }

        Ayar.oturumDustuYaz(ctx, true)
        Ayar.hataYaz(ctx, "oturum süresi doldu — uygulamaya yeniden giriş yapın; kayıtlar telefonda bekliyor")

        // Kayıtlar silinmez; toplama sürer.
        val etiket = when (sonuc) {
            is Oturum.Sonuc.Desteklenmiyor -> "sunucu yenilemeyi desteklemiyor"
            is Oturum.Sonuc.Reddedildi -> "yenileme reddedildi"
            else -> "yenileme bu çalışmada zaten denendi"
        }
        depo.olayYaz("hata", "401 — oturum düştü ($etiket), $bekleyen kayıt bekliyor; toplama sürüyor")
        Log.w(TAG, "oturum dustu ($etiket)")
        Uyari.oturumDustu(ctx, bekleyen)
        return Akis.DUR
    }
}

package com.obbelor.konum

import android.content.Context
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import kotlin.math.min

// Oturum yaşam döngüsü: JWT okuma, kimlik, sahipsiz kayıt göçü ve token yenileme.
object Oturum {
  private const val TAG = "ks3-konum"

  data class Kimlik(val apiUrl: String, val token: String, val kullanici: String)

  // --- JWT -----------------------------------------------------------------

  private fun govde(token: String?): JSONObject? {
    if (token.isNullOrBlank()) return null
    return try {
      val parcalar = token.split('.')
      if (parcalar.size < 2) return null
      // The payload is the second dot-separated part, encoded as base64url without padding. A
      // malformed token or a payload that is not JSON falls into the catch and returns null.
      val bayt = Base64.decode(parcalar[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      JSONObject(String(bayt, Charsets.UTF_8))
    } catch (_: Exception) {
      null
    }
  }

  private fun zaman(token: String?, alan: String): Long? {
    val g = govde(token) ?: return null
    if (!g.has(alan)) return null
    // The claims hold seconds, which are turned into epoch ms. For example, 1700000000.5 becomes
    // 1700000000500. Missing, non-numeric, zero or negative values give null.
    val v = g.optDouble(alan, Double.NaN)
    if (!v.isFinite() || v <= 0) return null
    return (v * 1000.0).toLong()
  }

  // Sonlanma zamanı (epoch ms). Yoksa/geçersizse null.
  fun jwtExp(token: String?): Long? = zaman(token, "exp")

  fun jwtIat(token: String?): Long? = zaman(token, "iat")

  // Jetondaki 'sub' istemi; yoksa ya da boşsa null.
  fun jwtSub(token: String?): String? = govde(token)?.optString("sub", "")?.takeIf { it.isNotBlank() }

  // --- Kimlik --------------------------------------------------------------

  // Sunucu, jeton ve kullanıcı (önce jetondaki 'sub', yoksa kayıtlı kullanıcı). Biri eksikse null.
  fun kimlik(ctx: Context): Kimlik? {
    val apiUrl = Ayar.apiUrl(ctx) ?: return null
    val token = Ayar.token(ctx) ?: return null
    // A 'sub' in the token takes precedence over the stored user, so the identity follows the
    // token in use.
    val kullanici = jwtSub(token) ?: Ayar.kullanici(ctx) ?: return null
    return Kimlik(apiUrl, token, kullanici)
  }

  // --- Sahipsiz kayıt göçü --------------------------------------------------

  private val gocKilidi = Any() // birden çok iş parçacığı gelse de göç tam olarak bir kez çalışsın

  // Sahibi olmayan kayıtları bu oturuma damgalar. "gocV3" bayrağı yazıldıktan sonra bir daha çalışmaz.
  fun sahiplenGerekirse(ctx: Context, k: Kimlik) {
    val p = Ayar.p(ctx)
    if (p.getBoolean("gocV3", false)) return // çağrı başına ucuz kapı; gerçek koruma aşağıda
    synchronized(gocKilidi) {
      // This is checked again under the lock, so a thread that waited for another thread's
      // migration sees the flag and skips.
      if (p.getBoolean("gocV3", false)) return
      try {
        val depo = Depo.al(ctx)
        val sayi = depo.sahiplen(k.kullanici, k.apiUrl)
        // commit: bayrak eşzamanlı olarak diske yazılır.
        p.edit().putBoolean("gocV3", true).commit()
        // Yalnız gerçekten bir şey damgalandığında kaydet.
        if (sayi > 0) depo.olayYaz("goc", "$sayi sahipsiz kayıt bu oturuma damgalandı (v3 geçişi)")
      } catch (e: Exception) {
        // Başarısızlık yutulur; bayrak yazılmadıysa sonraki çağrı yeniden dener.
        Log.w(TAG, "sahiplenme basarisiz: ${e.message}")
      }
    }
  }

  // --- Yenileme -----------------------------------------------------------

  sealed class Sonuc {
    object Yenilendi : Sonuc()      // yeni jeton depolandı
    object Reddedildi : Sonuc()     // sunucu 401/403 verdi ya da oturum bilgisi yok
    object Desteklenmiyor : Sonuc() // 404/405: sunucu yenilemeyi desteklemiyor
    data class Gecici(val neden: String) : Sonuc() // ağ/sunucu — DÜŞÜRÜLMEZ, sonra dene
  }

  // Geçerli jetonla yeni bir jeton alır.
  //
  // gorulenToken: çağıranın gördüğü jeton. Kayıtlı jeton o arada değişmişse yenileme zaten
  // yapılmış sayılır ve Yenilendi döner.
  @Synchronized
  fun yenile(ctx: Context, gorulenToken: String? = null): Sonuc {
    val apiUrl = Ayar.apiUrl(ctx) ?: return Sonuc.Reddedildi
    val token = Ayar.token(ctx) ?: return Sonuc.Reddedildi
    // Because the method is @Synchronized, a caller queued behind a finished refresh finds a
    // different stored token here and returns without a second request.
    if (gorulenToken != null && gorulenToken != token) return Sonuc.Yenilendi

    if (Ayar.yenilemeYok(ctx, apiUrl)) return Sonuc.Desteklenmiyor

    val depo = Depo.al(ctx)
    val yanit = Gonderici.istek(
      "$apiUrl/api/auth/refresh", token, "{}",
      15_000, 20_000, Ayar.uygulamaSurumu(ctx),
    )

    return when {
      // 2xx ancak gövdede access_token varsa başarı sayılır; yoksa geçici hata.
      yanit.kod in 200..299 -> {
        val govde = try { JSONObject(yanit.metin) } catch (_: Exception) { null }
        val yeniToken = govde?.optString("access_token", "")?.takeIf { it.isNotBlank() }
        if (yeniToken == null) {
          Sonuc.Gecici("HTTP ${yanit.kod} ama beklenmeyen gövde: ${yanit.metin.take(80)}")
        } else {
          // The old token is passed along. A false result is logged as the session having changed
          // in between, but Yenilendi is still returned.
          val yazildi = Ayar.tokenYaz(ctx, yeniToken, token)
          val p = govde?.optInt("proto", 0) ?: 0
          // The protocol level is only ever raised, never lowered.
          if (p > Ayar.protoOku(ctx, apiUrl)) Ayar.protoYaz(ctx, apiUrl, p)
          // This is recorded even if the token was not written, because proaktifYenile uses it for
          // its back-off.
          Ayar.uzunYaz(ctx, "yenilemeBasariAn", System.currentTimeMillis())
          if (yazildi) {
            Uyari.iptal(ctx, Uyari.OTURUM) // oturum canlı; "süresi doldu" uyarısını kaldır
            val son = jwtExp(yeniToken)
            depo.olayYaz("oturum", "token yenilendi" + (son?.let { " (bitiş ${Gonderici.iso(it)})" } ?: ""))
            Log.i(TAG, "token yenilendi")
          } else {
            depo.olayYaz("oturum", "token yenilendi ama bu arada oturum değişmiş — yeni oturum korundu")
          }
          Sonuc.Yenilendi
        }
      }
      // 404/405: sunucu yenilemeyi desteklemiyor; bir süre denenmez (bkz. yenilemeYok).
      yanit.kod == 404 || yanit.kod == 405 -> {
        Ayar.yenilemeYokYaz(ctx, apiUrl)
        depo.olayYaz("oturum", "sunucu token yenilemeyi desteklemiyor (HTTP ${yanit.kod}) — 24 sa denenmeyecek")
        Sonuc.Desteklenmiyor
      }
      // 401/403: bu geçerli jeton gerçekten reddediliyor — tek onay işareti.
      yanit.kod == 401 || yanit.kod == 403 -> {
        depo.olayYaz("oturum", "token yenileme reddedildi (HTTP ${yanit.kod} ${yanit.metin.take(80)})")
        Sonuc.Reddedildi
      }
      // Diğer kodlar ve ağ hataları (kod < 0) geçici sayılır.
      else -> Sonuc.Gecici(if (yanit.kod < 0) yanit.metin else "HTTP ${yanit.kod} ${yanit.metin.take(80)}")
    }
  }

  // Jeton ömrünün yarısı geçince, süresi dolmadan yenile.
  fun proaktifYenile(ctx: Context, k: Kimlik) {
    val iat = jwtIat(k.token) ?: return
    val exp = jwtExp(k.token) ?: return
    val omur = exp - iat
    // If exp is not after iat, the token gives no usable lifetime.
    if (omur <= 0) return
    val simdi = System.currentTimeMillis()
    // Example: iat 0 and exp 60 min give a lifetime of 60 min, so refreshing starts after minute
    // 30. The success back-off is then min(30, 15) = 15 min.
    if (simdi <= iat + omur / 2) return                       // henüz ömrün yarısında değil
    if (Ayar.yenilemeYok(ctx, k.apiUrl)) return               // bu sunucu desteklemiyor — dokunma
    if (Ayar.sureIcinde(ctx, "yenilemeDenemeAn", 30 * 60_000L)) return
    // Son başarıdan sonra min(30 dk, ömür/4) içinde yeniden denenmez.
    if (Ayar.sureIcinde(ctx, "yenilemeBasariAn", min(30 * 60_000L, omur / 4))) return
    // The token seen here is passed on, so a token already replaced elsewhere counts as Yenilendi.
    val sonuc = yenile(ctx, k.token)
    if (sonuc !is Sonuc.Yenilendi) {
      // Başarısızlıkta deneme anını kaydet; 30 dk yeniden denenmez.
      Ayar.uzunYaz(ctx, "yenilemeDenemeAn", simdi)
      Log.i(TAG, "proaktif yenileme olmadi: $sonuc")
    }
  }
}

package com.obbelor.konum

import kotlin.math.cos
import kotlin.math.sqrt

// Yeni bir konum okumasının kaydedilip kaydedilmeyeceğine karar veren süzgeç.
object Suzgec {

  // Bu değerden kötü doğruluklu okumalar (nabız süresi dolmadıkça) kaydedilmez.
  const val KOTU_DOGRULUK_M = 200f

  // İki nokta arasındaki metre farkı (yaklaşık; eşdikdörtgen yaklaşımıyla).
  fun metre(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    // There are about 111,320 m per degree of latitude. Longitude degrees shrink with
    // cos(latitude): at 60° one degree is about 55,660 m.
    val x = (bLat - aLat) * 111_320.0
    val y = (bLng - aLng) * 111_320.0 * cos(aLat * Math.PI / 180.0)
    return sqrt(x * x + y * y)
  }

  // true → yaz, false → atla.
  //
  // Sıra: ilk kayıt ya da saat geri gitmişse yaz | nabız süresi dolmuşsa yaz |
  //   kötü doğrulukta atla | yoksa hem süre hem mesafe eşiği aşılmışsa yaz.
  fun kaydedilsinMi(
    son: Son?, lat: Double, lng: Double, dogruluk: Float?,
    simdi: Long, kayitMs: Long, minMetre: Float, nabizMs: Long,
  ): Boolean {
    if (son == null) return true

    val gec = simdi - son.kayitAn
    if (gec < 0) return true      // saat geri sarılmış — yaz
    if (gec >= nabizMs) return true      // nabız: süre dolduysa her durumda yaz
    // This comes after the pulse check, so a poor-accuracy reading is still written once the pulse
    // is due.
    if (dogruluk != null && dogruluk > KOTU_DOGRULUK_M) return false // kötü doğruluk

    if (gec < kayitMs) return false       // süre eşiği dolmadı
    return metre(son.lat, son.lng, lat, lng) >= minMetre // mesafe eşiği
  }
}

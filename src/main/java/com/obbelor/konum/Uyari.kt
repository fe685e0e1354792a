/*
 * Each warning goes through goster. It checks the per-type timestamp in Ayar, then whether
 * notifications are allowed, makes sure the channel exists, builds a notification that opens the
 * app's launch screen, and posts it under a fixed per-type id. The timestamp is stored only after
 * posting. iptal removes both the notification and that timestamp, so a later warning of the same
 * type is not held back by the two-hour gap.
 */
package com.obbelor.konum

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Oturum düştüğünde, takip durduğunda ya da kuyruk beklediğinde kullanıcıyı uyaran bildirimler.
// Her tür için en fazla iki saatte bir gösterilir. Bildirim hataları yutulur: çağıranı düşürmez.
object Uyari {

  const val KANAL = "ks3_uyari"
  const val OTURUM = "oturum"
  const val TAKIP = "takip"
  const val KUYRUK = "kuyruk"

  private const val TAG = "ks3-konum"
  /**
   * 2 × 60 × 60 000 = 7 200 000 ms.
   */
  private const val ARALIK_MS = 2 * 60 * 60_000L

  /**
   * A negative count is shown as 0, e.g. -3 gives "(0)".
   */
  fun oturumDustu(ctx: Context, n: Long) = goster(
    ctx, OTURUM, "Oturum süresi doldu",
    "Konum kayıtlarınız telefonda bekliyor (${if (n < 0L) 0L else n}). Giriş yapmak için dokunun.",
  )

  fun takipDurdu(ctx: Context) = goster(
    ctx, TAKIP, "Konum takibi durdu", "Takibi yeniden başlatmak için dokunun.",
  )

  fun kuyrukBekliyor(ctx: Context, n: Int) = goster(
    ctx, KUYRUK, "$n işlem gönderilmeyi bekliyor", "Göndermek için dokunun.",
  )

  /**
   * Deleting the stored timestamp lets the next warning of this type show at once; Oturum.yenile
   * calls this with OTURUM after a new token is written.
   */
  fun iptal(ctx: Context, tur: String) {
    try {
      val c = ctx.applicationContext
      val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(kimlik(tur))
      Ayar.sil(c, Ayar.uyariAnahtari(tur))
    } catch (_: Exception) { /* iptal hatası yok sayılır */ }
  }

  /**
   * The same id serves notify, cancel and the PendingIntent request code, so a new notice of a
   * type replaces the old one. KUYRUK and any unknown type share 48163.
   */
  private fun kimlik(tur: String): Int = when (tur) {
    OTURUM -> 48161
    TAKIP -> 48162
    else -> 48163
  }

  private fun kanalOlustur(nm: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // An existing channel is left untouched, so changing the name or importance here does not
    // affect devices that already created it.
    if (nm.getNotificationChannel(KANAL) != null) return
    val kanal = NotificationChannel(KANAL, "Takip uyarıları", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Konum takibi durduğunda ya da oturum süresi dolduğunda uyarır"
    }
    nm.createNotificationChannel(kanal)
  }

  // Uygulamanın "notification_icon" çizimi; yoksa sistemin hata simgesi.
  private fun kucukSimge(c: Context): Int {
    val id = c.resources.getIdentifier("notification_icon", "drawable", c.packageName)
    return if (id != 0) id else android.R.drawable.stat_notify_error
  }

  private fun goster(ctx: Context, tur: String, baslik: String, metin: String) {
    try {
      val c = ctx.applicationContext
      val anahtar = Ayar.uyariAnahtari(tur)
      if (Ayar.sureIcinde(c, anahtar, ARALIK_MS)) return
      // Returns without writing the timestamp, so a later call checks again once notifications are
      // enabled.
      if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return

      val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      kanalOlustur(nm)

      // May be null; the notification is then posted with no tap action.
      val acSayfa = c.packageManager.getLaunchIntentForPackage(c.packageName)
      val bekle = acSayfa?.let {
        PendingIntent.getActivity(
          c, kimlik(tur), it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      }

      val not = NotificationCompat.Builder(c, KANAL)
        .setSmallIcon(kucukSimge(c))
        .setContentTitle(baslik)
        .setContentText(metin)
        .setStyle(NotificationCompat.BigTextStyle().bigText(metin))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .apply { if (bekle != null) setContentIntent(bekle) }
        .build()

      nm.notify(kimlik(tur), not)
      // Runs only after notify returns, so a failure earlier does not start the two-hour wait.
      Ayar.uzunYaz(c, anahtar, System.currentTimeMillis())
      Depo.al(c).olayYaz("uyari", "bildirim: $baslik")
    } catch (e: Exception) {
      Log.w(TAG, "uyari gosterilemedi ($tur): ${e.message}")
    }
  }
}

/*
 * Posts one tap-to-open alert for a pending handover, using the caller's title and text, or
 * defaults when they are null. The single method checks the permission, sets up the channel,
 * builds a PendingIntent that reopens MainActivity with a "handover" type extra, and then posts
 * the alert under a fixed id. Because the id is fixed, each call replaces the previous alert
 * instead of adding another.
 */
package com.obbelor.driver.saha

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obbelor.driver.MainActivity
import com.obbelor.driver.veri.FiloBildirimi

/**
 * "İmza bekleyen" teslim bildirimi. Dokununca MainActivity'yi
 * "handover" tipiyle açar.
 */
object SahaBildirimi {
    fun goster(c: Context, baslik: String?, metin: String?) {
        // On API 33 and above, if POST_NOTIFICATIONS is not granted, the method returns silently
        // and does not ask for it.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        FiloBildirimi.kanalKur(c) // bildirim kanalı
        val i = Intent(c, MainActivity::class.java).putExtra("type", "handover")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing intent that has request code 4410.
        val pi = PendingIntent.getActivity(c, 4410, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // getIdentifier returns 0 when the app has no such drawable, so that case falls back to
        // the system info icon.
        val ic = c.resources.getIdentifier("notification_icon", "drawable", c.packageName)
            .let { if (it != 0) it else null }
            ?: android.R.drawable.ic_dialog_info
        val n: Notification = NotificationCompat.Builder(c, FiloBildirimi.KANAL)
            .setSmallIcon(ic)
            .setContentTitle(baslik ?: sahaM.imzaBekleyen)
            .setContentText(metin ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(metin ?: ""))
            .setColor(0xFF1E40AF.toInt())
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // If the permission is revoked between the check and the post, a SecurityException is
        // thrown and swallowed, so the alert is dropped.
        try { NotificationManagerCompat.from(c).notify(4410, n) } catch (_: SecurityException) {}
    }
}

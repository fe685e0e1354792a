package com.obbelor.driver.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/** İzinleri okuyup [IzinDurumu] üreten ve kullanıcıyı izin ekranlarına yönlendiren dar yardımcı. */
object Izinler {

    private fun hasPermission(c: Context, p: String): Boolean =
        ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED

    /** Verili tüm izinlerin şu anki durumu. Salt-okunur — bir şeyi değiştirmez. */
    fun oku(c: Context): IzinDurumu {
        val konum = hasPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        // Before Android 10 background location is not a separate permission, so it mirrors the
        // foreground grant.
        val arkaPlan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            hasPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) else konum
        // Before Android 13 notifications need no runtime permission, so they count as granted.
        val bildirim = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            hasPermission(c, Manifest.permission.POST_NOTIFICATIONS) else true
        val power = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        val pil = power.isIgnoringBatteryOptimizations(c.packageName)
        return IzinDurumu(konum, arkaPlan, bildirim, pil)
    }

    /** Pil optimizasyonundan muafiyeti doğrudan isteyen niyet. */
    fun pilIstegi(c: Context): Intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${c.packageName}"),
    )

    /** Uygulamanın sistem ayarları sayfasını açan niyet. */
    fun uygulamaAyarlari(c: Context): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${c.packageName}"),
    )
}

package com.obbelor.konum

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** YuklemeIsi'nin WorkManager planları: 15 dakikalık bekçi ve ağ gelince tek seferlik yükleme. */
object Zamanlayici {
    private const val BEKCI = "ks3-bekci"
    private const val AG = "ks3-ag"

    /** Bekçi işini kurar; [yenile] true ise var olan plan baştan kurulur, değilse korunur. */
    fun periyodik(ctx: Context, yenile: Boolean = false) {
        val istek = PeriodicWorkRequest.Builder(YuklemeIsi::class.java, 15, TimeUnit.MINUTES)
            .addTag(BEKCI)
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(BEKCI,
            if (yenile) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE else ExistingPeriodicWorkPolicy.KEEP, istek)
    }

    fun periyodikIptal(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(BEKCI)
    }

    /** Bağlantı gelince bir kez çalışacak yükleme; sırada olan varsa yenisi eklenmez. */
    fun agGelince(ctx: Context) {
        val istek = OneTimeWorkRequest.Builder(YuklemeIsi::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(AG, ExistingWorkPolicy.KEEP, istek)
    }
}

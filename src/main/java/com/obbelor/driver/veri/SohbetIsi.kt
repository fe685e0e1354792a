/*
 * Background chat sync runs as a WorkManager job, only while a session token exists. Each run
 * marks messages read, refreshes the chat, and updates message notifications. It asks to run again
 * while messages are still pending. zamanla queues a single job under one fixed name that needs a
 * network connection.
 */
package com.obbelor.driver.veri

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obbelor.konum.Konum
import java.util.concurrent.TimeUnit

class SohbetIsi(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {

    override suspend fun doWork(): ListenableWorker.Result {
        val ctx = applicationContext
        // Without a token there is nothing to sync, so the job reports success and is not retried.
        if (Konum.oturumOku(ctx).token == null) return Result.success()
        val s = Sohbet.al(ctx)
        return try {
            s.okunduIsaretle()
            val ok = s.yenile().basarili
            // kontrol runs only after a successful refresh; guncelle runs either way.
            if (ok) MesajBildirimi.kontrol(ctx, s)
            MesajBildirimi.guncelle(ctx, s)
            // Bekleyen mesaj varsa yeniden dene; destek yoksa
            // retry döngüsü açma.
            if (s.bekleyenVar() && !s.destekYok.value) Result.retry() else Result.success()
        } catch (_: OturumHatasi) {
            // A session error ends the job as success, so it is not retried.
            Result.success()
        } catch (_: Exception) {
            // Any other failure retries under the backoff set in zamanla.
            Result.retry()
        }
    }

    companion object {
        private const val AD = "kolaysurucu-sohbet-gonder"
        fun zamanla(c: Context) {
            val kosullar = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val istek = OneTimeWorkRequest.Builder(SohbetIsi::class.java)
                .setConstraints(kosullar)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(c)
                .enqueueUniqueWork(AD, ExistingWorkPolicy.KEEP, istek)
        }
    }
}

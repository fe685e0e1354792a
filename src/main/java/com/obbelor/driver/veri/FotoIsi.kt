/*
 * Flushes pending fleet notices and then photos in the background while a session token exists,
 * retrying until both queues drain or 20 attempts pass. zamanla enqueues it as unique work that
 * needs a network connection.
 */
package com.obbelor.driver.veri

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obbelor.konum.Konum
import java.util.concurrent.TimeUnit

/**
 * Arka plan işi: ağ bağlıyken bekleyen filo bildirimlerini ve fotoğrafları
 * gönderir. En çok 20 denemeden sonra bırakır.
 */
class FotoIsi(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val oturum = Konum.oturumOku(ctx)
        if (oturum.token == null) return Result.success() // oturum yok, yapacak bir şey yok

        val bildirimi = FiloBildirimi.al(ctx)
        // runCatching keeps a failed notice flush from stopping the photo flush below.
        runCatching { bildirimi.bosalt() } // bekleyen filo bildirimleri
        val f = Foto.al(ctx)
        runCatching { f.bosalt() }
        // Notices count as done when none are pending or destekYok is set, so a server without
        // that support does not keep the job retrying.
        val bitti = f.bekleyenSayisi() <= 0 && (!bildirimi.bekleyenVar() || bildirimi.destekYok.value)
        return if (bitti || runAttemptCount >= 20) Result.success() else Result.retry()
    }

    companion object {
        private const val AD = "kolaysurucu-foto-gonder"

        fun zamanla(c: Context) {
            val istek = OneTimeWorkRequest.Builder(FotoIsi::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an already enqueued run in place instead of adding a second one.
            WorkManager.getInstance(c)
                .enqueueUniqueWork(AD, ExistingWorkPolicy.KEEP, istek)
        }
    }
}

/*
 * Drives in-app updates through Google Play's AppUpdateManager, with the Play Store listing as a
 * fallback. A full-screen composable starts the IMMEDIATE flow from its button and reopens a
 * stalled one on every resume. A dismissible card offers the FLEXIBLE flow, tracks when its
 * download has finished and then offers a restart to install. Both buttons go through
 * playGuncelle, which asks Play for the current update info and falls back to magazayiAc whenever
 * no flow can start or Play fails. Each composable keeps its own remembered manager and result
 * launcher, and the launcher's result is ignored.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.obbelor.driver.BuildConfig
import com.obbelor.driver.veri.Guncelleme

fun magazayiAc(c: Context, sunucununAdresi: String?) {
    val paket = c.packageName
    // listOfNotNull drops the server address when it is null or does not start with http. The list
    // therefore holds two or three entries, with the market scheme first and the Play web page
    // last. For example, with a null address only the two package-based links are tried.
    val adaylar = listOfNotNull(
        "market://details?id=$paket",
        // sunucu bazen tarayıcı web adresi de yollayabilir; ikisini de dene
        sunucununAdresi?.takeIf { it.startsWith("http") },
        "https://play.google.com/store/apps/details?id=$paket",
    )
    for (aday in adaylar) {
        try {
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(aday))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Returning after the first success means only one store page is opened.
            return
        } catch (_: Exception) {
            // sıradaki adaya geç
        }
    }
}

/**
 * Looks up the update info asynchronously and picks one of three outcomes: finish an already
 * downloaded flexible update, start the Play flow of type tur, or open the store. tur is an
 * AppUpdateType constant. magaza is the optional server-supplied address handed to magazayiAc.
 */
private fun playGuncelle(
    c: Context,
    yonetici: AppUpdateManager,
    baslatici: ActivityResultLauncher<IntentSenderRequest>,
    tur: Int,
    magaza: String?,
) {
    try {
        // The listeners run later, after the click handler has returned, so the outer try only
        // covers failures in requesting the info itself.
        yonetici.appUpdateInfo.addOnSuccessListener { info ->
            val istekYaptir =
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(tur)
            // Yarıda kalmış anında güncelleme: akışı yeniden aç
            val beklemede =
                tur == AppUpdateType.IMMEDIATE &&
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            // Esnek indirme bitmiş ama kurulmamış: uygulamayı yeniden başlatarak kur
            if (tur == AppUpdateType.FLEXIBLE &&
                info.installStatus() == InstallStatus.DOWNLOADED
            ) {
                // completeUpdate restarts the app to install the downloaded package, so no new
                // flow is started in this case.
                yonetici.completeUpdate()
                return@addOnSuccessListener
            }
            // Example: an IMMEDIATE request while an earlier immediate update is still in progress
            // has istekYaptir false but beklemede true. The flow is then reopened instead of
            // sending the driver to the store.
            if (istekYaptir || beklemede) {
                // startUpdateFlowForResult returns false when it cannot start a flow, and any
                // exception is mapped to false too. Both cases end in the store fallback.
                val ok = runCatching {
                    yonetici.startUpdateFlowForResult(
                        info,
                        baslatici,
                        AppUpdateOptions.newBuilder(tur).build()
                    )
                }.getOrDefault(false)
                if (!ok) magazayiAc(c, magaza)
            } else {
                magazayiAc(c, magaza) // akış yoksa mağazaya düş
            }
        }.addOnFailureListener {
            magazayiAc(c, magaza) // çalışmıyorsa mağazaya düş
        }
    } catch (_: Exception) {
        magazayiAc(c, magaza)
    }
}

/** Zorunlu güncelleme ekranı — ertelenemez. Play'den IMMEDIATE akışı açar. */
@Composable
fun GuncellemeEkrani(d: Guncelleme.Durum.Zorunlu) {
    val c = LocalContext.current
    val s = LocalMetin.current
    // remember keeps a single manager for the life of this composition instead of creating one on
    // each recomposition.
    val yonetici = remember { AppUpdateManagerFactory.create(c) }
    // The result callback is empty, so the flow's outcome does not change this screen. The resume
    // check below is what reopens an interrupted flow.
    val baslatici = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

    // Geri dönünce güncelleme hâlâ sürüyorsa akışı yeniden aç
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, so coming back from the Play flow or from the background retries
        // an in-progress immediate update. runCatching swallows errors, leaving the screen
        // unchanged when Play fails.
        runCatching {
            yonetici.appUpdateInfo.addOnSuccessListener { info ->
                if (info.updateAvailability() ==
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    runCatching {
                        yonetici.startUpdateFlowForResult(
                            info,
                            baslatici,
                            AppUpdateOptions
                                .newBuilder(AppUpdateType.IMMEDIATE)
                                .build()
                        )
                    }
                }
            }
        }
        // LifecycleResumeEffect requires this block. It is empty because nothing is registered
        // here that would need removing.
        onPauseOrDispose { }
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DurumSeridi()
        // weight(1f) gives the scrolling content all the space between the strip and the button
        // column. The button stays at the bottom while long messages scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.SystemUpdate,
                null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                s.guncellemeGerekli,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Sunucu mesajı varsa göster
            d.mesaj?.let {
                Text(
                    it,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                s.guncellemeAciklama,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                s.surum(BuildConfig.VERSION_NAME),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Always requests the IMMEDIATE type, since this screen cannot be postponed.
            BuyukDugme(
                s.guncelle,
                onClick = {
                    playGuncelle(c, yonetici, baslatici, AppUpdateType.IMMEDIATE, d.magaza)
                }
            )
        }
    }
}

/** Play "önerilen/kritik" güncelleme ŞERİDİ — kapatılabilir (kritikte kapanmaz). Esnek indirme de burada. */
@Composable
fun GuncellemeSeridi() {
    val c = LocalContext.current
    val s = LocalMetin.current
    // Both values are collected as state, so the strip recomposes whenever the update state or the
    // dismissed flag changes.
    val durum by Guncelleme.durum.collectAsState()
    val kapali by Guncelleme.seritKapatildi.collectAsState()

    val yonetici = remember { AppUpdateManagerFactory.create(c) }
    val baslatici = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}
    // Becomes true once a flexible download has finished, either reported live by the listener or
    // found already downloaded at start. Nothing here resets it to false.
    var indi by remember { mutableStateOf(false) }

    // Keyed on the remembered manager, so the listener is registered once and removed when the
    // strip leaves the composition.
    DisposableEffect(yonetici) {
        val dinleyici = InstallStateUpdatedListener { st ->
            if (st.installStatus() == InstallStatus.DOWNLOADED) indi = true
        }
        runCatching { yonetici.registerListener(dinleyici) }
        runCatching {
            // This one-off query catches a download that finished before the listener was
            // registered.
            yonetici.appUpdateInfo.addOnSuccessListener { info ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) indi = true
            }
        }
        onDispose { runCatching { yonetici.unregisterListener(dinleyici) } }
    }

    // İndirme bitmediyse ve öneri yoksa ya da sürücü kapattıysa şerit gizli
    val gorunsun = indi || (durum is Guncelleme.Durum.Oneri && !kapali)
    // Example: durum is Oneri and the driver dismissed the strip, so kapali is true and the strip
    // is hidden while indi is false. A finished download still shows it even after dismissal.
    if (!gorunsun) return

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.SystemUpdate,
                null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    if (indi) s.guncellemeIndi else s.yeniSurumVar,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                )
                // Sunucu mesajı varsa alt satırda göster (kapıdaki gibi)
                val altMetin =
                    if (indi) null
                    else (durum as? Guncelleme.Durum.Oneri)?.mesaj ?: s.yeniSurumAlt
                altMetin?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 13.sp,
                    )
                }
                // Dokunma alanı en az 44dp
                TextButton(
                    onClick = {
                        if (indi) {
                            // Installs the downloaded update by restarting the app.
                            runCatching { yonetici.completeUpdate() }
                        } else {
                            // Passes a store address only when the state is Oneri. In any other
                            // state magaza is null, and the fallback uses only the package-based
                            // links.
                            playGuncelle(
                                c,
                                yonetici,
                                baslatici,
                                AppUpdateType.FLEXIBLE,
                                (durum as? Guncelleme.Durum.Oneri)?.magaza,
                            )
                        }
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(
                        if (indi) s.yenidenBaslat else s.guncelle,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The close button is hidden once the download is done, so the restart prompt cannot
            // be dismissed.
            if (!indi) {
                // Sets the shared flag that hides the strip for every collector of seritKapatildi.
                IconButton(onClick = { Guncelleme.seritKapatildi.value = true }) {
                    Icon(Icons.Outlined.Close, s.gizle)
                }
            }
        }
    }
}

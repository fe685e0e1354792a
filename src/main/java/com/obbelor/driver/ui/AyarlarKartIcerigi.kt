/*
 * Draws the body of the settings card with three switches: new-job notifications, message
 * notifications and transition sounds. Each switch writes the caller's MutableState, so the UI
 * updates, and also writes the matching Yerel field. Both notification switches then call
 * YeniIs.ayaraGore. Extra controls appear only while their switch is on. The caller's notState
 * text, when not null, is shown in error colour under the notification section.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel

/**
 * All switch and message states belong to the caller and are only read or written here. The
 * ColumnScope receiver lets this body sit directly inside the caller's card column.
 */
@Composable
internal fun ColumnScope.AyarlarKartIcerigi(
    metin: Metin,
    yerel: Yerel,
    context: Context,
    yeniIsState: MutableState<Boolean>,
    notState: MutableState<String?>,
    mesajBildirimiState: MutableState<Boolean>,
    sesState: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AnahtarSatiri(
            baslik = metin.yeniIsBildirimi,
            altYazi = metin.yeniIsBildirimiAlt,
            durum = yeniIsState.value,
            degisti = remember(yerel, context) {
                { acik: Boolean ->
                    yeniIsState.value = acik
                    yerel.yeniIsBildirimi = acik
                    // This runs only after both the state and yerel.yeniIsBildirimi hold the new
                    // value.
                    YeniIs.ayaraGore(context)
                }
            },
        )
        // The notification action buttons, which receive notState, are composed only while new-job
        // notifications are on.
        if (yeniIsState.value) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { BildirimAyarButonlari(context, metin, notState) }
        }
        HorizontalDivider()
        AnahtarSatiri(
            baslik = metin.mesajBildirimi,
            altYazi = metin.mesajBildirimiAlt,
            durum = mesajBildirimiState.value,
            degisti = remember(yerel, context) {
                { acik: Boolean ->
                    mesajBildirimiState.value = acik
                    yerel.mesajBildirimi = acik
                    // The message switch calls the same YeniIs.ayaraGore as the new-job switch
                    // once its own value is written.
                    YeniIs.ayaraGore(context)
                }
            },
        )
        // Bildirim kanalı ayarları ekranı yalnızca API 26 ve üzerinde açılabilir.
        if (mesajBildirimiState.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The click lambda is remembered per context, so recomposition does not create a new
            // one.
            val kanalAyarlari = remember(context) { { kanalAyarlariniAc(context) } }
            TextButton(onClick = kanalAyarlari) { Text(metin.sesAyari) }
        }
        Text(
            metin.kontrolAciklama,
            Modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // A null message shows nothing, and any non-null string is drawn as error text.
        notState.value?.let {
            Text(it, Modifier, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        HorizontalDivider()
        AnahtarSatiri(
            baslik = metin.gecisSesleri,
            altYazi = metin.gecisSesleriAlt,
            durum = sesState.value,
            degisti = remember(yerel, context) {
                { acik: Boolean ->
                    sesState.value = acik
                    yerel.sesAcik = acik
                    // Turning the switch on plays the ADIM sound at once, while turning it off
                    // plays nothing.
                    if (acik) Ses.cal(context, Ses.Tur.ADIM)
                }
            },
        )
        if (sesState.value) {
            // Each button calls Ses.cal with a different Ses.Tur so every sound can be tried on
            // its own.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(onClick = remember(context) { { Ses.cal(context, Ses.Tur.ADIM) } }) { Text(metin.sesAdim) }
                TextButton(onClick = remember(context) { { Ses.cal(context, Ses.Tur.ASAMA) } }) { Text(metin.sesAsama) }
                TextButton(onClick = remember(context) { { Ses.cal(context, Ses.Tur.BITTI) } }) { Text(metin.sesBitti) }
                TextButton(onClick = remember(context) { { Ses.cal(context, Ses.Tur.KUYRUK) } }) { Text(metin.sesInternetsiz) }
                TextButton(onClick = remember(context) { { Ses.cal(context, Ses.Tur.HATA) } }) { Text(metin.sesHata) }
            }
        }
    }
}

/**
 * Mesaj bildirimi kanalını kurar ve sistemin bu kanala ait ayarlar ekranını
 * açar; bir hata olursa sessizce yok sayılır.
 */
private fun kanalAyarlariniAc(context: Context) {
    // Any exception is swallowed here, for example when no activity handles the intent. If
    // kanalKur throws, startActivity is skipped.
    runCatching {
        MesajBildirimi.kanalKur(context)
        // These strings are the literal values of Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        // and its package and channel-id extras. The screen targets the channel with id
        // mesajlar_v1.
        context.startActivity(
            Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                .putExtra("android.provider.extra.CHANNEL_ID", "mesajlar_v1"),
        )
    }
}

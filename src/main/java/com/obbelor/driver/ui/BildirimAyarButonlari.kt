/*
 * Two buttons for the new-job notification: one tries a test notification and shows a note when it
 * fails, the other opens the system settings of its notification channel.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.YeniIs

/** Yeni iş bildirimini deneme ve kanalın ses ayarını açma düğmeleri. */
@Composable
internal fun FlowRowScope.BildirimAyarButonlari(
    context: Context,
    metin: Metin,
    bildirimNotu: MutableState<String?>,
) {
    // When YeniIs.deneme returns true the note is cleared to null; when it returns false the note
    // shows the bildirimIzniKapali text.
    androidx.compose.material3.OutlinedButton({ bildirimNotu.value = if (YeniIs.deneme(context)) null else metin.bildirimIzniKapali }) { Text(metin.bildirimiDene) }
    // Per-channel notification settings exist from API 26 on
    if (android.os.Build.VERSION.SDK_INT >= 26) {
        // kanalKur runs before the settings screen opens for channel id yeni_is_v1, and
        // runCatching swallows any exception from either call, so a failure shows nothing.
        TextButton({ runCatching { YeniIs.kanalKur(context); context.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).putExtra(Settings.EXTRA_CHANNEL_ID, "yeni_is_v1")) } }) { Text(metin.sesAyari) }
    }
}

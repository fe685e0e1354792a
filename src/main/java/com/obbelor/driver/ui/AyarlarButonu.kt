/*
 * Renders a text button that clears the izinReddedildi flag and then tries to open this app's
 * details screen in the system settings.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun AyarlarButonu(
    context: Context,
    izinReddedildi: MutableState<Boolean>,
    m: Metin
) {
    // Keyed on context only, so the same click lambda is kept across recompositions until the
    // context changes.
    val ayarlari: () -> Unit = remember(context) {
        {
            // Cleared before the launch is attempted, so the flag is reset even when the settings
            // screen cannot be opened.
            izinReddedildi.value = false
            // Uygulamanın sistem ayarları sayfasını aç; açılamazsa sessizce geç
            runCatching {
                context.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + context.packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
    TextButton(onClick = ayarlari) {
        Text(m.ayarlariAc)
    }
}

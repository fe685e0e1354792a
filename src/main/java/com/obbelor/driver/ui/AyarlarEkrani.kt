/*
 * Shows the app's settings screen as a Compose layout. On first composition it reads the sound and
 * notification preferences from Yerel into remembered state. It then lays out a scrollable column
 * of cards: a guide that starts the tour, text-size and language pickers, notification switches,
 * demo-job controls, and a line showing company, driver and app version. The notification card,
 * the demo buttons and the delayed demo coroutine all share demoMesaji. AnahtarSatiri is the
 * labelled switch row used for the toggles.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.BuildConfig
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Yerel
import kotlinx.coroutines.launch

/**
 * onGeri is wired to the back icon, and onTuraBasla to the guide card's button. onCikis is only
 * handed on to the delayed demo coroutine.
 */
@Composable
fun AyarlarEkrani(onGeri: () -> Unit, onCikis: () -> Unit, onTuraBasla: () -> Unit) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    // Yerel is created once per composition. The three switch states copy its values only at first
    // composition, so a change made to Yerel elsewhere shows up here only when the screen is
    // composed again from scratch.
    val yerel = remember { Yerel(context) }
    val sesAcik = remember { mutableStateOf(yerel.sesAcik) }
    val yeniIsBildirimi = remember { mutableStateOf(yerel.yeniIsBildirimi) }
    val mesajBildirimi = remember { mutableStateOf(yerel.mesajBildirimi) }
    // Null until a demo is assigned or removed. The launched demo coroutine and the test
    // notification also write it; the notification card shows it.
    val demoMesaji = remember { mutableStateOf<String?>(null) }

    // The status-bar and navigation-bar padding keeps both the header row and the content clear of
    // the system bars.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onGeri) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = metin.geri)
            }
            Text(metin.ayarlar, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // Only this inner column scrolls, so the back button and title stay fixed at the top.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("🧭 " + metin.nasilKullanilir, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                    Text(metin.nasilKullanilirAlt, fontSize = 14.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
                    BuyukDugme(metin.turBasla) { onTuraBasla() }
                }
            }

            // dil ve yazı boyutu
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(metin.yaziBoyutu, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    YaziBoyutuSecici()
                    HorizontalDivider()
                    Text(metin.dil, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    DilSecici()
                }
            }

            // Bildirim ve ses anahtarları; yeni iş anahtarı YeniIs.ayaraGore ile planı da günceller.
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                // The MutableState holders themselves are passed, not their values, so the card
                // content can both read and write them. Writes trigger recomposition here too, and
                // a message it puts in demoMesaji is shared with the demo card.
                AyarlarKartIcerigi(metin, yerel, context, yeniIsBildirimi, demoMesaji, mesajBildirimi, sesAcik)
            }

            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(metin.demoIs, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(metin.demoAciklama("1234"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // This state lives inside the demo card. It is read from Demo.aktif once, then
                    // changed only by the assign button and the remove action below.
                    var demoAktif by remember { mutableStateOf(Demo.aktif(context)) }

                    // The scope is tied to this composition, so a delayed demo notification still
                    // pending is cancelled when the screen leaves composition.
                    val kapsam = rememberCoroutineScope()

                    // The label switches between the start-over and assign texts depending on
                    // demoAktif. The same click handler runs in both cases.
                    BuyukDugme(
                        if (demoAktif) metin.demoBastan else metin.demoAta,
                    ) {
                        // The demo is stored first, then the UI is marked active and the pending
                        // message is shown, and only then is the delayed notification launched.
                        // Each press launches another coroutine, and earlier ones are not
                        // cancelled here.
                        Demo.ata(context)
                        demoAktif = true
                        demoMesaji.value = metin.demoGelecek
                        kapsam.launch { demoBildirimiGecikmeli(context, metin, onCikis, demoMesaji) }
                    }
                    if (demoAktif) {
                        // Removing the demo clears it from storage, hides this button by setting
                        // demoAktif to false, and replaces the shared message with the removed
                        // text.
                        TextButton(onClick = { Demo.sil(context); demoAktif = false; demoMesaji.value = metin.demoSilindi }) {
                            Text(metin.demoSil)
                        }
                    }
                }
            }

            // bilgi satırı: firma · sürücü · sürüm (boş olanları kendiliğinden atla)
            listOf(
                yerel.firmaAdi,
                yerel.surucuAdi?.ifBlank { null },
                metin.surum(BuildConfig.VERSION_NAME),
            ).filterNotNull().joinToString(" · ").let { bilgi ->
                Text(bilgi, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Açıklamalı açma/kapama anahtarı. */
@Composable
internal fun AnahtarSatiri(baslik: String, altYazi: String, durum: Boolean, degisti: (Boolean) -> Unit) {
    // The fillMaxWidth row lets the text column take all remaining width through weight(1f). That
    // keeps the switch pinned to the right edge, and long titles wrap instead of pushing it off
    // screen.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) {
            Text(baslik, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(altYazi, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch is fully controlled by the caller: it only shows durum. The degisti callback
        // must update that value, or the switch will not move when tapped.
        Switch(checked = durum, onCheckedChange = degisti)
    }
}

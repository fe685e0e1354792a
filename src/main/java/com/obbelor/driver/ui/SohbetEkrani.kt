/*
 * Builds a chat screen over a Sohbet instance chosen by record id. The screen collects the
 * instance's message, support and network flows, splits the messages into a day-separated list,
 * and draws a header, message balloons and a composer with photo picking and quick replies. The
 * local conversation loads first on IO, and only then does a refresh loop run, and only while the
 * screen is resumed. That loop's callback sets hazir, which gates the empty-state item and the
 * new-message sound. A separate resume effect keeps sohbet.gorunen true only while the screen is
 * resumed, and the sound effect reads that flag. Every send launches a Sohbet suspend call in a
 * composition-scoped coroutine, and runCatching drops any exception at the call site.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SpeakerNotesOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.repeatOnLifecycle
import com.obbelor.driver.sohbetYenilemeDongusu
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.Mesaj
import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.MesajDurumu
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Yerel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen entry point. kayitId picks the Sohbet instance and the starting send context, and
 * referans is only used for display text. onGeri is called from the back buttons, and onHata is
 * passed straight to the refresh loop.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SohbetEkrani(
    kayitId: String?,
    referans: String?,
    onGeri: () -> Unit,
    onHata: () -> Unit,
) {
    val context = LocalContext.current
    val m = LocalMetin.current

    // Bağlama ait sohbet örneği.
    val sohbet = remember(kayitId) { Sohbet.icin(context, kayitId) }
    val mesajlar by sohbet.mesajlar.collectAsState()
    val destekYok by sohbet.destekYok.collectAsState()
    val agYok by sohbet.agYok.collectAsState()
    val scope = rememberCoroutineScope()

    // Gönderilecek mesajın bağlamı; çip kapatılınca düşer.
    var baglam by remember(kayitId) { mutableStateOf<String?>(kayitId) }
    // Only the typed text is saveable. The selected photos, hazir and the sound baseline use plain
    // remember, so they start over when the activity is recreated.
    var yazi by rememberSaveable { mutableStateOf("") }
    var hazir by remember { mutableStateOf(false) }
    // Seçilen fotoğraflar gönder'e basılınca yazıyla (ilk fotoğrafın açıklaması) birlikte gider.
    val secilen = remember { mutableStateListOf<File>() }
    // The picker callback appends whatever files it delivers to secilen. The batch size passed in
    // comes from Sohbet.TEK_SEFERDE_FOTO.
    val cekici = rememberFotoCekici(tekSeferde = Sohbet.TEK_SEFERDE_FOTO) { secilen.addAll(it) }

    val liste = rememberLazyListState()

    // Yalnız tam aktif ekranda okundu işaretlenir.
    val gozlemci = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Runs on every resume, so the notification for this conversation is dismissed each time the
    // user comes back. onPauseOrDispose clears gorunen on both pause and leaving composition,
    // which keeps the sound and read-marking effect from firing in the background.
    androidx.lifecycle.compose.LifecycleResumeEffect(sohbet) {
        sohbet.gorunen = true
        MesajBildirimi.kapat(context, sohbet)
        onPauseOrDispose { sohbet.gorunen = false }
    }

    // Önce yerel konuşma IO'da yüklenir; ardından ekran aktifken bağlantı sürdürülür.
    androidx.compose.runtime.LaunchedEffect(sohbet) {
        // Reports the open event once per sohbet instance, not on each resume, because this effect
        // is keyed only on sohbet.
        Tur.olay("sohbetAc")
        // Loading finishes before the connection loop starts. `repeatOnLifecycle` cancels
        // the loop when the screen leaves RESUMED and restarts it on return.
        withContext(Dispatchers.IO) { sohbet.tazeleYerel() }
        gozlemci.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) {
            // The trailing lambda only ever sets hazir to true, and nothing here sets it back, so
            // after the first callback the empty state and sound logic stay enabled for this
            // composition.
            sohbetYenilemeDongusu(context, sohbet, onHata) { hazir = true }
        }
    }

    // Ekran görünürken yeni ofis mesajı gelince ses çalınır ve okundu işaretlenir.
    val ofisSayisi = mesajlar.count { it.ofisten }
    // -1 means no baseline yet. The first run after hazir becomes true only records the current
    // count, so messages already in the loaded history never play a sound.
    var once by remember { mutableStateOf(-1) }
    // Example: once is 3, one office message arrives while visible, and ofisSayisi becomes 4, so
    // the sound plays, read-marking is attempted, and once becomes 4. If the count rises while
    // gorunen is false, once still moves to the new count, so returning to the screen plays
    // nothing for it.
    LaunchedEffect(ofisSayisi, hazir) {
        if (!hazir) return@LaunchedEffect
        if (once >= 0 && ofisSayisi > once && sohbet.gorunen) {
            Ses.cal(context, Ses.Tur.MESAJ)
            // A failure in read-marking is swallowed so it cannot cancel this effect.
            runCatching { sohbet.okunduIsaretle() }
        }
        once = ofisSayisi
    }

    // Öğe sayısı değişince liste en alta kayar.
    val ogeler = remember(mesajlar) { ogelereAyir(mesajlar) }
    // Keyed on the item count, not the content, so a status change that keeps the size does not
    // scroll. A message on a new day adds two items, a separator and a balloon.
    LaunchedEffect(ogeler.size) {
        if (ogeler.isNotEmpty()) liste.animateScrollToItem(ogeler.lastIndex)
    }

    // imePadding is applied last, so the composer sits above the keyboard and the list shrinks
    // instead of being covered.
    Column(
        Modifier
            .fillMaxSize()
            // Tam ekran: sistem çubuklarının altına taşmaz.
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Başlık ikonlu ve gölgesiz kalır; içerik ayrımı ince çizgiyle sağlanır.
        Row(
            Modifier.fillMaxWidth().padding(start = 0.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onGeri) {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.AutoMirrored.Outlined.ArrowBack,
                    m.geri,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(m.sohbetBaslik, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Demo kiracıda firma adı yerine demo etiketi gösterilir.
                Text(
                    if (sohbet.demo) "${m.sohbetAlt} · ${m.demoEtiket}"
                    else listOfNotNull(m.sohbetAlt, Yerel(context).firmaAdi).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        HorizontalDivider()

        when {
            // Destek yoksa sohbet kapalı ekranı gösterilir.
            destekYok && !sohbet.demo -> {
                Column(
                    Modifier.weight(1f).fillMaxWidth().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    androidx.compose.material3.Icon(
                        androidx.compose.material.icons.Icons.Outlined.SpeakerNotesOff,
                        null,
                        Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.heightIn(min = 12.dp))
                    Text(
                        m.sohbetKapali,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        m.sohbetKapaliAlt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.heightIn(min = 20.dp))
                    BuyukDugme(m.geri, onClick = onGeri)
                }
            }

            else -> {
                // Ağ yoksa ya da bekleyen mesaj varken internet yoksa çevrimdışı uyarısı çıkar.
                val bekliyorVar = mesajlar.any { it.durum == MesajDurumu.BEKLIYOR }
                // The banner never shows in demo mode. Otherwise agYok alone is enough. Pending
                // messages only trigger it when internetVar also reports no connection, which is
                // checked on each recomposition.
                if (!sohbet.demo && (agYok || (bekliyorVar && !internetVar(context)))) {
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Turuncu.copy(alpha = 0.12f))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        androidx.compose.material3.Icon(
                            androidx.compose.material.icons.Icons.Outlined.CloudOff,
                            null, Modifier.size(18.dp), tint = Turuncu,
                        )
                        Text(
                            m.sohbetCevrimdisi,
                            Modifier.padding(start = 8.dp),
                            color = Turuncu,
                            fontSize = 13.sp,
                        )
                    }
                }

                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    state = liste,
                    contentPadding = PaddingValues(12.dp, 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The empty-state item waits for hazir, so an empty list during the initial
                    // load shows nothing rather than telling the user the chat is empty.
                    if (ogeler.isEmpty() && hazir) {
                        item(key = "bos") { BosSohbetMesaji(m) }
                    }
                    // LazyColumn needs these keys to be unique across all items. Separators use
                    // "gun:" plus the day key, and balloons use the message's own anahtar.
                    items(ogeler, key = { it.anahtar }) { oge ->
                        when (oge) {
                            is Oge.Gun -> GunAyirici(oge.anMs)
                            is Oge.Balon -> Balon(oge.mesaj, sohbet, kayitId, referans) {
                                // Deleting only acts on messages that have a clientId. For others
                                // the callback does nothing.
                                oge.mesaj.clientId?.let { sohbet.hataliSil(it) }
                            }
                        }
                    }
                }

                Surface(tonalElevation = 3.dp, shadowElevation = 4.dp) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The whole chip is the click target, so tapping the label or the close
                        // icon clears the context.
                        baglam?.let { b ->
                            AssistChip(
                                onClick = { baglam = null },
                                label = { BaglamCipiYazisi(m, referans, b) },
                                leadingIcon = { Text("📦") },
                                trailingIcon = { BaglamIkon(m) },
                            )
                        }
                        // Yazı alanı boşken hazır cevaplar gösterilir.
                        if (yazi.isBlank()) {
                            // Quick replies hide as soon as any non-blank text is typed, and
                            // reappear when the field is cleared or holds only whitespace.
                            FlowRow(
                                modifier = Modifier.turHedefi("hazirCevaplar"),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Receives the current baglam, so quick replies follow the chip
                                // state just like the send button.
                                HazirCevaplar(m, context, scope, sohbet, baglam)
                            }
                        }
                        // Removing a thumbnail takes the file out of the pending batch and also
                        // hands it to Foto's dosyayiAt.
                        SeciliFotolar(secilen) { f -> secilen.remove(f); Foto.al(context).dosyayiAt(f) }
                        cekici.hata?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Camera and gallery are disabled while the picker reports it is still
                            // processing.
                            IconButton(onClick = cekici.kamera, enabled = !cekici.isleniyor) {
                                SohbetEkraniIkonlari.kameraIkonu()
                            }
                            IconButton(onClick = cekici.galeri, enabled = !cekici.isleniyor) {
                                SohbetEkraniIkonlari.galeriIkonu()
                            }
                            OutlinedTextField(
                                value = yazi,
                                onValueChange = { yazi = it.take(Sohbet.GOVDE_EN_COK) },
                                modifier = Modifier.weight(1f),
                                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
                                shape = RoundedCornerShape(24.dp),
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                maxLines = 5,
                                placeholder = { YaziIpucu(m) },
                            )
                            Spacer(Modifier.width(8.dp))
                            // The text is captured and the field cleared before anything launches,
                            // which also disables the button until there is new input. With photos
                            // selected, the list is snapshotted and cleared first, so later picks
                            // start a new batch. The captured text goes along as the caption even
                            // when blank. Without photos, gonder checks for blank text itself.
                            FilledIconButton(
                                onClick = {
                                    val metin = yazi
                                    yazi = ""
                                    if (secilen.isNotEmpty()) {
                                        val dosyalar = secilen.toList()
                                        secilen.clear()
                                        Ses.cal(context, Ses.Tur.ADIM)
                                        scope.launch { runCatching { sohbet.fotoGonder(dosyalar, metin, baglam) } }
                                    } else gonder(context, scope, sohbet, baglam, metin)
                                },
                                modifier = Modifier.size(56.dp),
                                enabled = yazi.isNotBlank() || secilen.isNotEmpty(),
                            ) { GonderIkon(m) }
                        }
                    }
                }
            }
        }
    }
}

/** Bugün / Dün / tam tarih ayıracı. */
@Composable
private fun GunAyirici(anMs: Long) {
    val m = LocalMetin.current
    // Day keys avoid comparing raw timestamps: any two times in the same calendar day give the
    // same key. "Yesterday" is taken as exactly 24 hours before now, then reduced to its day key.
    val bugun = gunAnahtari(System.currentTimeMillis())
    val dun = gunAnahtari(System.currentTimeMillis() - 86_400_000L)
    val gun = gunAnahtari(anMs)
    val yazi = when (gun) {
        bugun -> m.bugun
        dun -> m.dun
        else -> SimpleDateFormat("d MMMM yyyy", m.yerel).format(Date(anMs))
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            yazi,
            Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/** Tek bir mesaj balonu: kendi mesajları sağda, ofis mesajları solda. */
@Composable
private fun Balon(
    mesaj: Mesaj,
    sohbet: Sohbet,
    kayitId: String?,
    referans: String?,
    sil: () -> Unit,
) {
    // Own messages are those not from the office.
    val m = LocalMetin.current
    val benim = !mesaj.ofisten
    // Balloons are capped at 82% of the screen width. On a 400dp screen that is 328dp.
    val maksGenislik = LocalConfiguration.current.screenWidthDp.dp * 0.82f
    // Kuyruk: konuşmacı köşesi keskin kalır, öbürleri yuvarlak.
    val sekil = RoundedCornerShape(
        topStart = 18.dp, topEnd = 18.dp,
        bottomStart = if (benim) 18.dp else 4.dp,
        bottomEnd = if (benim) 4.dp else 18.dp,
    )
    // Ofis mesajı yüzey renginde ve çerçeveli çizilir.
    val zemin = if (benim) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val yazi = if (benim) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (benim) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .widthIn(max = maksGenislik)
                .then(
                    if (!benim) Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, sekil)
                    else Modifier
                )
                .background(zemin, sekil)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!benim) {
                // A null author falls back to the generic office label.
                Text(mesaj.yazar ?: m.ofis, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
            // The context line names the reference only when the message belongs to the record
            // this screen was opened for and a reference was given. Any other record-linked
            // message gets the generic related-job text.
            if (mesaj.kayitId != null) {
                Text(
                    "📦 " + if (mesaj.kayitId == kayitId && referans != null) m.isBaglam(referans)
                        else m.isIlgili(),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The photo is drawn above the text body.
            if (mesaj.fotoVar) MesajFotografi(sohbet, mesaj)
            // Yalnız fotoğraf olan mesajın yer tutucu gövdesi yazılmaz.
            if (!mesaj.fotoVar || mesaj.govde != Sohbet.FOTO_GOVDE) {
                Text(mesaj.govde, color = yazi, fontSize = 17.sp, lineHeight = 22.sp)
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    SimpleDateFormat("HH:mm", m.yerel).format(Date(mesaj.anMs)),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Delivery status icons are shown only on the user's own messages.
                if (benim) {
                    Spacer(Modifier.width(4.dp))
                    // An exhaustive when over MesajDurumu, so adding a status means adding a
                    // branch here. Read messages get a fixed colour instead of a theme colour.
                    val (ikon, aciklama, renk) = when (mesaj.durum) {
                        MesajDurumu.BEKLIYOR -> Triple(Icons.Outlined.Schedule, m.durumBekliyor, MaterialTheme.colorScheme.onSurfaceVariant)
                        MesajDurumu.GITTI -> Triple(Icons.Outlined.Done, m.durumGitti, MaterialTheme.colorScheme.onSurfaceVariant)
                        MesajDurumu.OKUNDU -> Triple(Icons.Outlined.DoneAll, m.durumOkundu, Color(0xFF0284C7))
                        MesajDurumu.HATA -> Triple(Icons.Outlined.ErrorOutline, m.durumHata, MaterialTheme.colorScheme.error)
                    }
                    androidx.compose.material3.Icon(ikon, aciklama, Modifier.size(17.dp), tint = renk)
                }
            }
            if (mesaj.durum == MesajDurumu.HATA) {
                // listOfNotNull drops a null hata, giving just the error label. Otherwise the
                // label and the mapped error text are joined with a colon.
                Text(
                    listOfNotNull(m.durumHata, mesaj.hata?.let { m.hata(it) }).joinToString(": "),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
                // Hatalı mesaj silinebilir.
                TextButton(onClick = sil, Modifier.align(Alignment.End)) { Text(m.sil) }
            }
        }
    }
}

/** Load states of a photo. */
private sealed class FotoYuku {
    /**
     * Set when the file lookup throws, returns null, or the bytes do not decode. It shows a
     * tappable retry text.
     */
    data object Yok : FotoYuku()
    /**
     * Initial value, and also set again at the start of each load, so a retry shows the spinner
     * again.
     */
    data object Yukleniyor : FotoYuku()
    /**
     * A plain class, so two Hazir values are equal only when they are the same instance.
     */
    class Hazir(val dosya: File, val bmp: Bitmap) : FotoYuku()
}

/** Mesajın fotoğrafı; dokununca büyük açılır, açılamazsa dokununca yeniden denenir. */
@Composable
private fun MesajFotografi(sohbet: Sohbet, mesaj: Mesaj) {
    val m = LocalMetin.current
    // Incrementing deneme changes a produceState key, which restarts the load. This is how the
    // retry tap works.
    var deneme by remember { mutableIntStateOf(0) }
    var buyuk by remember { mutableStateOf(false) }
    // Keys on the photo id, the local photo and the retry counter, so a message that gets a server
    // photo after sending reloads it.
    val yuk by produceState<FotoYuku>(FotoYuku.Yukleniyor, mesaj.fotoId, mesaj.yerelFoto, deneme) {
        value = FotoYuku.Yukleniyor
        value = withContext(Dispatchers.IO) {
            // File lookup and decoding both run on IO. An exception from fotoDosyasi becomes null,
            // which leads to Yok, not a crash.
            val dosya = runCatching { sohbet.fotoDosyasi(mesaj) }.getOrNull()
            val bmp = dosya?.let { loadBitmap(it) }
            if (dosya != null && bmp != null) FotoYuku.Hazir(dosya, bmp) else FotoYuku.Yok
        }
    }
    when (val y = yuk) {
        FotoYuku.Yukleniyor -> Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        FotoYuku.Yok -> Text(
            m.fotoGosterilemedi,
            Modifier.clickable { deneme++ }.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
        )
        is FotoYuku.Hazir -> {
            Image(
                y.bmp.asImageBitmap(), m.fotoEtiket,
                Modifier.heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)).clickable { buyuk = true },
                contentScale = ContentScale.Fit,
            )
            // The full-size view gets the file path, not the downscaled bitmap. Its close callback
            // resets buyuk.
            if (buyuk) BuyukFoto(y.dosya.absolutePath, null, null) { buyuk = false }
        }
    }
}

/** Dosyadaki resmi kenarları 256 pikselin altına düşmeyecek kadar küçülterek çözer; hata olursa null döner. */
private fun loadBitmap(dosya: File): Bitmap? =
    runCatching {
        // The whole file is read once and decoded twice from the same bytes: once for bounds and
        // once for pixels.
        val bayt = dosya.readBytes()
        val sinirla = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding fills in outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bayt, 0, bayt.size, sinirla)
        var olcek = 1
        // Doubling stops before either side would drop below 256; for 1000x800, scale 2 gives
        // 500x400, while scale 4 would give 250x200.
        while (sinirla.outWidth / (olcek * 2) >= 256 && sinirla.outHeight / (olcek * 2) >= 256) {
            // olcek only ever doubles, so it is always a power of two. If the bounds decode fails,
            // the width and height are not positive, the loop never runs, and olcek stays 1.
            olcek *= 2
        }
        // When the bytes cannot be decoded, decodeByteArray returns null, and null comes out of
        // getOrNull.
        BitmapFactory.decodeByteArray(bayt, 0, bayt.size, BitmapFactory.Options().apply { inSampleSize = olcek })
    }.getOrNull()

/** Boş sohbette gösterilen açıklama. */
@Composable
private fun BosSohbetMesaji(m: Metin) {
    // Shown as a list item, so it scrolls with the list rather than covering it.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(m.sohbetBos, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(
            m.sohbetBosAlt,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Tek dokunuşla gönderilen hazır cevaplar. */
@Composable
private fun HazirCevaplar(
    m: Metin,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    sohbet: Sohbet,
    baglam: String?,
) {
    // Five fixed replies in this order. Each one goes through gonder, so it plays the same sound
    // and skips blank text like the send button.
    listOf(m.hYoldayim, m.hVardim, m.hTrafik, m.hArayin, m.hAriza).forEach { cevap ->
        SuggestionChip(
            onClick = { gonder(context, scope, sohbet, baglam, cevap) },
            label = { Text(cevap, fontSize = 15.sp) },
        )
    }
}

/** Bağlam çipinin yazısı: işin referansı, yoksa kayıt kimliği. */
@Composable
private fun BaglamCipiYazisi(m: Metin, referans: String?, kayitId: String) {
    // The chip prefers the human-readable reference and falls back to the raw record id when no
    // reference was passed.
    Text(m.isBaglam(referans ?: kayitId))
}

@Composable
private fun BaglamIkon(m: Metin) {
    androidx.compose.material3.Icon(Icons.Outlined.Close, m.baglamiKaldir, Modifier.size(18.dp))
}

@Composable
private fun YaziIpucu(m: Metin) {
    Text(m.mesajYaz)
}

@Composable
private fun GonderIkon(m: Metin) {
    androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.Send, m.gonder)
}

/** Liste öğesi: gün ayıracı ya da mesaj balonu. Only Gun and Balon exist, so a when over Oge needs no else. */
private sealed class Oge(val anahtar: String) {
    /**
     * k is only used as the list key. ogelereAyir builds it from the day key.
     */
    class Gun(val anMs: Long, k: String) : Oge(k)
    /**
     * Its key is the message's own anahtar, which keeps balloon identity stable across
     * recompositions and status changes.
     */
    class Balon(val mesaj: Mesaj) : Oge(mesaj.anahtar)
}

/** Gün anahtarı: yıl * 1000 + yılın günü. */
private fun gunAnahtari(ms: Long): Int {
    // Uses the device's default time zone, so separators follow local midnight.
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    // Example: day 45 of year Y gives Y * 1000 + 45. Day of year is at most 366, so keys from
    // different years never collide.
    return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
}

private fun ogelereAyir(liste: List<Mesaj>): List<Oge> {
    // The extra 4 slots only size the first allocation for a few separators. The list still grows
    // if there are more.
    val cikti = ArrayList<Oge>(liste.size + 4)
    // Starting at Int.MIN_VALUE, which no day key can equal, so the first message always gets a
    // separator.
    var son = Int.MIN_VALUE
    for (mesaj in liste) {
        val gun = gunAnahtari(mesaj.anMs)
        // A separator is added whenever the day differs from the previous message's day. For
        // messages on days 10, 10, 11 the output is Gun 10, Balon, Balon, Gun 11, Balon.
        if (gun != son) {
            son = gun
            cikti += Oge.Gun(mesaj.anMs, "gun:$gun")
        }
        cikti += Oge.Balon(mesaj)
    }
    return cikti
}

private fun gonder(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    sohbet: Sohbet,
    baglam: String?,
    govde: String,
) {
    // Blank text returns before the sound, so nothing is sent or played.
    if (govde.isBlank()) return
    Ses.cal(context, Ses.Tur.ADIM)
    // The coroutine belongs to the screen's scope, so leaving the screen cancels a send still in
    // flight. Any exception from sohbet.gonder is caught and dropped here.
    scope.launch { runCatching { sohbet.gonder(govde, baglam) } }
}

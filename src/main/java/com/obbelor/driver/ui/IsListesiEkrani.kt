/*
 * Draws the driver's main screen: a header row of action icons, status strips, a card of rejected
 * steps and photos, and the list of assigned jobs with a start button for the priority job. Every
 * load goes through yukle, which writes the shared state yukleniyor, isler, bayat and hata that
 * the rest of the layout reads. yukle runs on first entry, on each resume, when yenile changes,
 * every 60 seconds and on the refresh icon. oncelikli picks one job, and that choice drives both
 * the highlighted card and the bottom button.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbelor.driver.saha.AracKarti
import com.obbelor.driver.saha.sahaM
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.IsOzeti
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.Ozellikler
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Takip
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ana ekran: sürücüye atanmış işlerin listesi. */
@Composable
fun IsListesiEkrani(
    yenile: Int,                                  // değişince liste yeniden yüklenir
    onIsSec: (id: String) -> Unit,
    onAyarlar: () -> Unit,
    onSohbet: () -> Unit,                         // filo sohbeti
    onBildir: () -> Unit,                         // filoya bildirim
    onCikis: () -> Unit,
    onHata: () -> Unit,
    onSaha: () -> Unit = {},
) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    // remember keeps one Depo and one Yerel for the life of this composition, so Depo.al is not
    // called again on every recomposition.
    val depo = remember { Depo.al(context) }
    val yerel = remember { Yerel(context) }
    val scope = rememberCoroutineScope()

    var yukleniyor by remember { mutableStateOf(false) }
    // null means no load has finished yet, which is not the same as an empty list. An empty list
    // shows the no-jobs panel, while null shows an empty LazyColumn and no start button.
    var isler by remember { mutableStateOf<List<IsOzeti>?>(null) }
    // Set from the load result. When true, a warning line appears and the new-job check is
    // skipped.
    var bayat by remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }
    var cikisSor by remember { mutableStateOf(false) }
    // onResume'da artar; ekrana dönünce liste yeniden yüklenir.
    var tetik by remember { mutableIntStateOf(0) }
    // İş açılır; demo iş açılınca tura haber verilir.
    val isiSec: (String) -> Unit = { id ->
        onIsSec(id)
        if (id == "demo") Tur.olay("isiAc")
    }

    // Collected as state so the rejection card appears or disappears as soon as Depo's list
    // changes.
    val reddedilenler by depo.reddedilenler.collectAsState()

    // Sohbet simgesindeki okunmamış rozeti
    val sohbetDepo = remember { Sohbet.al(context) }
    val okunmamis by sohbetDepo.okunmamis.collectAsState()
    // Runs once when the screen enters composition. The refresh runs on the IO dispatcher so it
    // does not block the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { sohbetDepo.yenile() } }
    // Bildirim desteği kapalıysa bildir simgesi buna göre çizilir.
    val bildirimi = remember { FiloBildirimi.al(context) }
    val destekYok by bildirimi.destekYok.collectAsState()
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { runCatching { bildirimi.yenile() } } }

    // Reddedilen fotoğraflar da ana ekranda gösterilir; demo işin fotoğrafları hariç.
    val fotoOgeler by Foto.al(context).ogeler.collectAsState()
    // Keeps only items that carry an error and do not belong to the demo job. For example, three
    // items, one without an error and one demo, leave one line for the card.
    val fotoHatalari = fotoOgeler.filter { it.hata != null && !Foto.demoMu(it.kayitId) }

    // Ekrana her dönüşte liste yeniden yüklensin.
    LifecycleResumeEffect(Unit) {
        tetik++
        onPauseOrDispose { }
    }

    // Every load path ends up here. kuyruguBosalt runs before isler, so the list is fetched only
    // after that call returns. If it throws, isler is not called and the catch blocks decide the
    // outcome.
    suspend fun yukle() {
        try {
            yukleniyor = true
            depo.kuyruguBosalt()
            depo.isler().also {
                isler = it.veri
                bayat = it.bayat
                hata = null
                // Bayat veriyle yeni iş kontrolü yapılmaz
                if (!it.bayat) YeniIs.kontrol(context, it.veri)
                // Runs with both fresh and stale data and receives the stale flag, unlike the
                // new-job check above it.
                Takip.uzlas(context, it.veri, it.bayat)
                FiloBildirimi.isle(context, it.veri)
            }
        } catch (e: OturumHatasi) {
            // A session error sets no error text and hands control to the caller through
            // onHata. The previous list stays as it was.
            onHata()
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that a restarted or cancelled effect actually
            // stops. Without this, a cancellation would show up as error text.
            throw e
        } catch (e: Exception) {
            // The old isler is kept, so the previous list stays visible under the error message.
            hata = e.message ?: metin.islerAlinamadi
        } finally {
            // Runs on success, error and cancellation alike, so the progress bar never stays on.
            yukleniyor = false
        }
    }

    // A change in either key cancels the running load and starts a new one.
    LaunchedEffect(tetik, yenile) { yukle() }

    // Uzun süre açık kalırsa liste de canlı kalsın
    LaunchedEffect(Unit) {
        while (true) {
            // The wait comes first, so this loop does not repeat the initial load. It runs apart
            // from the keyed effect and from refresh taps, so loads can overlap.
            delay(60_000L)
            yukle()
        }
    }

    // Saha ekranına giriş yalnızca ilgili özellik açıksa görünür.
    val acik by Ozellikler.acik.collectAsState()
    // The feature set is fetched again whenever yenile changes, together with the job list.
    LaunchedEffect(yenile) { Ozellikler.yenile(context) }
    // A null feature set, meaning not loaded yet, counts as empty. The field icon stays hidden
    // until features arrive.
    val sahaAcik = (acik ?: emptySet()).any { it in Ozellikler.SAHA }
    val zimmetVar = "zimmet" in (acik ?: emptySet())
    // İmza bekleyen zimmet varsa simgede rozet; yalnız zimmet açıksa sunucuya sorulur.
    val sahaBekleyen by produceState<Int?>(null, yenile, zimmetVar) {
        // produceState restarts when yenile or zimmetVar changes. A value of 0 shows the field icon
        // with no badge.
        if (!zimmetVar) {
            value = 0
            return@produceState
        }
        try {
            val api = Api(context)
            val a = api.istek("GET", "/saha/driver/handovers")
            val kalemler = a.getJSONArray("items")
            // Counts handovers whose status is IMZA_BEKLIYOR. For example, four items with two in
            // that status give a badge of 2.
            value = (0 until kalemler.length()).count {
                kalemler.getJSONObject(it).optString("status") == "IMZA_BEKLIYOR"
            }
        } catch (e: ApiHatasi) {
            if (e.kod == 404 || e.kod == 403) value = null // modül bu filoda kapalı → rozet yok
            else value = value ?: 0
        } catch (_: Exception) {
            // rozet için ısrar etme; ana ekran etkilenmesin: giriş rozetsiz kalır
            value = value ?: 0
        }
    }
    // Copied into a local val so the null and empty checks below can smart-cast it; a delegated
    // state property cannot be smart-cast.
    val yuklenenIsler = isler
    // For example, with jobs A (not started, no next step), B (not started, has a next step) and C
    // (started), C is chosen. Without C, B is chosen. With only A, the result is null and no
    // button is shown.
    val oncelikliIs = yuklenenIsler?.let { oncelikli(it) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(metin.islerim, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // A blank driver name is dropped. A blank name and a company "X" show just "X",
                // and if both are missing the line is empty.
                val kisi = listOfNotNull(yerel.surucuAdi?.takeIf { it.isNotBlank() }, yerel.firmaAdi).joinToString(" · ")
                Text(kisi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                     maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onSohbet) {
                // The badge is drawn only when the unread count is greater than 0; counts above 99
                // show as 99+.
                BadgedBox(badge = { if (okunmamis > 0) Badge { Text(if (okunmamis > 99) "99+" else "$okunmamis") } }) {
                    Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = metin.sohbetBaslik)
                }
            }
            // The field feature must be on and the badge count must be non-null. During the first
            // fetch the value is null, so the icon stays hidden until it finishes.
            if (sahaAcik && sahaBekleyen != null) {
                IconButton(onClick = onSaha) {
                    BadgedBox(badge = { if ((sahaBekleyen ?: 0) > 0) Badge { Text("${sahaBekleyen}") } }) {
                        Icon(Icons.Outlined.FactCheck, contentDescription = sahaM.baslik)
                    }
                }
            }
            IconButton(onClick = onBildir, modifier = Modifier.turHedefi("bildir")) {
                BadgedBox(badge = { if (destekYok) Badge(containerColor = MaterialTheme.colorScheme.outline) { Text(metin.destekKapaliEtiket) } }) {
                    // Filo kapalıysa ve demo değilse soluk renk, aksi halde ana renk.
                    Icon(
                        Icons.Outlined.AddCircleOutline,
                        contentDescription = metin.bildir,
                        tint = if (destekYok && !Demo.aktif(context)) MaterialTheme.colorScheme.outline
                            else MaterialTheme.colorScheme.primary,
                    )
                }
            }
            IconButton(onClick = onAyarlar, modifier = Modifier.turHedefi("ayarlar")) {
                Icon(Icons.Outlined.Settings, metin.ayarlar)
            }
            // Launched in the composition's own scope rather than a keyed effect, so a change of
            // yenile does not cancel it. It is cancelled only when the screen leaves composition.
            IconButton(onClick = {
                scope.launch { yukle() }
            }) { Icon(Icons.Outlined.Refresh, metin.yenile) }
            IconButton(onClick = { cikisSor = true }) {
                Icon(Icons.AutoMirrored.Outlined.Logout, metin.cikis)
            }
        }
        // Takip durumu şeridi
        DurumSeridi(Modifier.turHedefi("durumSeridi"))
        // Güncelleme bekliyorsa şerit
        GuncellemeSeridi()
        // Only one of the two is drawn at a time.
        if (yukleniyor) LinearProgressIndicator(Modifier.fillMaxWidth())
        else Spacer(Modifier.height(4.dp))

        if (bayat) Text(metin.listeBayat,
            color = Turuncu, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        hata?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }

        // Araç seçimi özelliği açıksa aktif araç burada seçilir.
        if ("arac_secimi" in (acik ?: emptySet())) AracKarti(yenile, onHata)

        // Reddedilen adımlar ve fotoğraflar tek kartta listelenir.
        if (reddedilenler.isNotEmpty() || fotoHatalari.isNotEmpty()) {
            // Step rejections come first, then photo rejections. RedKarti shows at most five of
            // these lines.
            val satirlar = reddedilenler.map {
                "${metin.adimMetni(it.oge.adimAdi) ?: it.oge.adimAdi} — ${metin.hata(it.hata)}"
            } + fotoHatalari.map { "${metin.fotoReddedildi} — ${metin.hata(it.hata)}" }
            // tamam clears both sources. The card goes away only once both lists are empty.
            RedKarti(
                satirlar,
                tamam = { depo.reddedilenleriTemizle(); Foto.al(context).reddedilenleriTemizle() },
            )
        }

        // Only a loaded, empty list reaches this branch. A null list falls through to the empty
        // LazyColumn.
        if (yuklenenIsler != null && yuklenenIsler.isEmpty()) {
            Column(Modifier.weight(1f).fillMaxWidth().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(metin.atanmisIsYok, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(metin.atanmisIsYokAlt, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Before the first load this is empty, so nothing is drawn.
                val liste = yuklenenIsler.orEmpty()
                val ust = oncelikli(liste)
                // The demo job is never framed, even when it is the priority job.
                val demoDegil = ust?.kayitId != "demo"
                // When the start button does not open the demo job, its card is the tour target.
                val kartHedef = oncelikliIs?.kayitId != "demo"
                // kayitId is used as the item key, so keys must be unique within the list;
                // LazyColumn rejects duplicate keys.
                items(liste, key = { it.kayitId }) { o ->
                    // öncelikli iş, demo değilse çerçeveyle vurgulanır
                    val hedef = if (kartHedef && o.kayitId == "demo") Modifier.turHedefi("isiAc") else Modifier
                    IsKarti(o, demoDegil && o.kayitId == ust?.kayitId, hedef) { isiSec(o.kayitId) }
                }
            }
        }

        // Öncelikli işe geçmek için tek bir başlat düğmesi.
        oncelikliIs?.let { o ->
            Column(Modifier.padding(16.dp)) {
                // The label depends on whether the priority job has started, and a tap opens it
                // the same way a card tap does.
                BuyukDugme(
                    if (o.basladi) metin.iseDevam else metin.isiAc,
                    // tur hedefi yalnızca demo işte
                    modifier = if (o.kayitId == "demo") Modifier.turHedefi("isiAc") else Modifier,
                ) { isiSec(o.kayitId) }
            }
        }
    }

    // The dialog is drawn outside the Column so it overlays the screen. onCikis is called only after
    // confirmation, and it closes the dialog first.
    if (cikisSor) {
        AlertDialog(
            onDismissRequest = { cikisSor = false },
            title = { Text(metin.cikisSoru) },
            text = { Text(metin.cikisAciklama) },
            confirmButton = { TextButton(onClick = { cikisSor = false; onCikis() }) { Text(metin.cikisYap) } },
            dismissButton = { TextButton(onClick = { cikisSor = false }) { Text(metin.vazgec) } },
        )
    }
}

// Önce başlamış iş, yoksa sıradaki adımı olan ilk iş.
private fun oncelikli(l: List<IsOzeti>): IsOzeti? =
    l.firstOrNull { it.basladi } ?: l.firstOrNull { it.siradaki != null }

/**
 * Draws one job card. The reference, or a fallback text, sits next to a done/total counter, with a
 * progress bar below, the route and loading address when present, and the next step or an all-done
 * line.
 */
@Composable
private fun IsKarti(o: IsOzeti, secili: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val metin = LocalMetin.current
    Card(
        onClick = onClick,
        modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = if (secili) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(o.referans ?: metin.siparis, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                Text("${o.bitti}/${o.toplam}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A toplam of 0 gives 0f instead of dividing by zero. For example, 3 of 4 done gives
            // 0.75.
            LinearProgressIndicator(
                progress = { if (o.toplam > 0) o.bitti.toFloat() / o.toplam else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            o.guzergah?.let { Text(it, fontSize = 14.sp) }
            o.yuklemeAdresi?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1)
            }
            HorizontalDivider(Modifier.padding(top = 4.dp, bottom = 4.dp))
            // adimMetni's result falls back to the raw step name when it is null. If no next step
            // exists, the all-steps-done text is shown instead.
            o.siradaki?.let {
                Text(
                    metin.siradaki(it.sira, metin.adimMetni(it.ad) ?: it.ad),
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                )
            } ?: Text(metin.tumAdimlarTamam, color = Yesil, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws the rejection card with a title, the lines and a button that only calls tamam; clearing
 * the data is the caller's job.
 */
@Composable
fun RedKarti(satirlar: List<String>, tamam: () -> Unit) {
    val metin = LocalMetin.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(metin.redBaslik, color = MaterialTheme.colorScheme.onErrorContainer,
                 fontWeight = FontWeight.Bold)
            // Lines after the fifth are not shown; for example, seven lines show only the first
            // five.
            satirlar.take(5).forEach { Text("• $it", color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp) }
            TextButton(onClick = tamam) { Text(metin.tamam) }
        }
    }
}

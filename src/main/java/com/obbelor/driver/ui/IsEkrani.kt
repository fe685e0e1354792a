/*
 * Job detail screen: the record's header, the stage bar, the card of the shown step (the next
 * step, an earlier or later step being looked at, or the finished card), previous/next buttons and
 * the button that opens the chat with the dispatcher. The step cards and their parts live here
 * too; the shown card is picked by GosterilenAdimKarti and a step is completed by adimTamamla.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.saha.tarihSaat
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.AdimDurumu
import com.obbelor.driver.veri.Asama
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Ek
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.Kayit
import com.obbelor.driver.veri.Rota
import com.obbelor.driver.veri.RotaNoktasi
import com.obbelor.konum.Konum
import kotlinx.coroutines.launch

/** PIN adımında düğmenin açılması için gereken en az hane. */
private const val PIN_EN_AZ = 4

/** İş ekranı: bir kaydın adımları, adım tamamlama ve dispatcher'a yazma. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IsEkrani(
    kayitId: String,
    yenile: Int,                                  // değişince kayıt ve adımlar yeniden yüklenir
    onGeri: () -> Unit,
    onHata: () -> Unit,                           // oturum düştü
    onSohbet: (String) -> Unit,                   // iş referansıyla sohbet
) {
    val context = LocalContext.current
    val m = LocalMetin.current
    val depo = remember { Depo.al(context) }
    val kapsam = rememberCoroutineScope()
    // Read once per screen, and a session with no user gives the empty string; BakilanAdimKarti
    // compares this with each step's tamamlayan to choose the you or office label.
    val benim = remember { Konum.oturumOku(context).kullanici ?: "" }

    // Record, steps and route are keyed on kayitId, so opening another record starts them empty;
    // the stale, error, info and busy holders below use plain remember and keep their values
    // across records.
    val kayit = remember(kayitId) { mutableStateOf<Kayit?>(null) }
    // null: henüz yüklenmedi.
    val adimlar = remember(kayitId) { mutableStateOf<List<Adim>?>(null) }
    // Starts as an empty list rather than null, so the step card gets a list even before any route
    // is parsed.
    val rota = remember(kayitId) { mutableStateOf<List<RotaNoktasi>>(emptyList()) }
    val bayat = remember { mutableStateOf(false) }
    val hata = remember { mutableStateOf<String?>(null) }
    val bilgi = remember { mutableStateOf<String?>(null) }
    val mesgul = remember { mutableStateOf(false) }
    // Bakılan adımın kimliği; null ise sıradaki adım gösterilir.
    val bakilan = rememberSaveable(kayitId) { mutableStateOf<String?>(null) }

    // Loads through yukle with the record, step, stale and error holders, then parses the route
    // from the freshly read record's degerler; a null from Rota.json empties the route instead of
    // keeping the previous one.
    suspend fun yukleRota() {
        yukle(depo, kayitId, onHata, adimlar, bayat, kayit, hata)
        rota.value = Rota.json(kayit.value?.degerler) ?: emptyList()
    }
    // Runs on first show and again whenever kayitId or yenile changes; a key change cancels a load
    // still in progress and starts a new one.
    LaunchedEffect(kayitId, yenile) { yukleRota() }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // Read once so the header, the body and every index derived below use the same list within
        // this composition.
        val liste = adimlar.value
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onGeri) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, m.geri) }
            Column(Modifier.weight(1f)) {
                // Until the record loads, or if it has no reference_no, the generic job title from
                // m.is_() is shown.
                Text(kayit.value?.metin("reference_no") ?: m.is_(), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Shown only after steps load, as the count of finished steps over the total, e.g.
                // 3 of 7.
                if (liste != null) Text(
                    m.tumAdimlar(liste.count { it.bitti }, liste.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                )
            }
            // Manual refresh runs the same load in the screen scope without changing yenile, so
            // the LaunchedEffect does not restart.
            IconButton(onClick = { kapsam.launch { yukleRota() } }) { Icon(Icons.Outlined.Refresh, m.yenile) }
        }
        DurumSeridi(Modifier.turHedefi("durumSeridi"))
        // The bayat holder is passed to both yukle and adimTamamla, and this notice follows
        // whatever they leave in it.
        if (bayat.value) Text(m.bilgilerBayat,
            color = Turuncu, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))

        // While steps are null nothing after the status strip is drawn: the stored error text if
        // there is one, otherwise an indeterminate progress bar.
        if (liste == null) {
            // Yüklenemediyse hata, yüklenirken ilerleme çubuğu.
            hata.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
                ?: LinearProgressIndicator(Modifier.fillMaxWidth())
            // Leaves only the Column lambda, so the header and status strip already drawn stay on
            // screen.
            return@Column
        }

        // Used below by step position, so asamalar[i] is read as the stage of liste[i].
        val asamalar = Asama.dagit(liste)
        // The first unfinished step in list order; null once every step is done.
        val siradaki = liste.firstOrNull { !it.bitti }
        // Konumlar liste sırasıdır; liste.size bitti kartıdır.
        val mevcut = siradaki?.let { liste.indexOf(it) } ?: liste.size
        // A viewed id is kept only while some step in the loaded list still has it, so after a
        // reload that drops it the view falls back to the next step.
        val gosterilen = bakilan.value?.takeIf { id -> liste.any { it.id == id } } ?: siradaki?.id ?: ""
        // Position of the shown step, or liste.size when no step has the shown id, e.g. with 5
        // steps all done konum is 5, the finished card.
        val konum = liste.indexOfFirst { it.id == gosterilen }.let { if (it < 0) liste.size else it }
        // Highest position the navigation can reach: with 5 steps and one still open, mevcut is at
        // most 4 so enSon is 4; with all done mevcut is 5 and so is enSon.
        val enSon = maxOf(mevcut, liste.lastIndex)

        // A tapped stage passes the index of its first step, and isEkraniGit turns that into a
        // viewed step or a return to the next one.
        AsamaCubugu(asamalar, mevcut, Modifier.turHedefi("asamaCubugu")) { hedef ->
            isEkraniGit(mevcut, liste, konum, kayitId, bakilan, hedef)
        }

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed on the shown id, so switching steps animates; during the transition the
            // content runs for both the old and the new id, each looked up in the current liste.
            AnimatedContent(targetState = gosterilen, label = "adim") { adimId ->
                GosterilenAdimKarti(
                    adimId, liste, onGeri, siradaki, kayitId, benim, bakilan, asamalar, kapsam, depo,
                    m, onHata, context, kayit, rota, mesgul, hata, bilgi, adimlar, bayat,
                )
            }
            bilgi.value?.let { Text(it, color = Turuncu, fontSize = 14.sp) }
            // The previous and next buttons get the shown position, the next-step position and the
            // upper bound, plus bakilan so they can change the view.
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) { AdimGecisDugmeleri(konum, bakilan, mevcut, liste, kayitId, enSon, m) }
        }

        // Opens the chat by the record's reference_no, or by kayitId before the record loads; on
        // the demo record the tour is also told the chat was opened.
        OutlinedButton(
            onClick = {
                onSohbet(kayit.value?.metin("reference_no") ?: kayitId)
                if (kayitId == "demo") Tur.olay("sohbetAc")
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                .heightIn(min = 52.dp).turHedefi("dispatcheraYaz"),
        ) {
            Icon(Icons.Outlined.Forum, contentDescription = null)
            Text(m.dispatcheraYaz, Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * [hedef] konumuna geçer: sıradaki adımın konumuysa bakılan adım bırakılır, değilse o adıma
 * bakılır. Demo işte geriye gidiş tura "gecmisAdim" olarak bildirilir.
 */
internal fun isEkraniGit(
    mevcut: Int,
    liste: List<Adim>,
    konum: Int,
    kayitId: String,
    bakilan: MutableState<String?>,
    hedef: Int,
) {
    // Tapping the next step's position clears the view; any other index names that step, and an
    // index outside liste, such as liste.size while a step is still open, also gives null and so
    // shows the next step.
    bakilan.value = if (hedef == mevcut) null else liste.getOrNull(hedef)?.id
    // Compared with konum, the position now shown, not with mevcut, so stepping back from a viewed
    // later step also counts as a move back.
    if (kayitId == "demo" && hedef < konum) Tur.olay("gecmisAdim")
}

/** Aşama çubuğu: biten aşamalar yeşil, şimdiki mavi; dokunulan aşamanın ilk adımı açılır. */
@Composable
private fun AsamaCubugu(asamalar: List<Asama>, mevcut: Int, modifier: Modifier, sec: (Int) -> Unit) {
    val m = LocalMetin.current
    // Sıradaki adım yoksa bütün aşamalar bitmiştir.
    val simdi = asamalar.getOrNull(mevcut)
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One segment per Asama entry rather than per step, so a stage with no steps still
            // gets a segment but it cannot be tapped.
            Asama.entries.forEach { a ->
                val renk = when {
                    // Comparison follows enum declaration order, and with no current stage every
                    // segment is green.
                    simdi == null || a < simdi -> Yesil
                    a == simdi -> Mavi
                    else -> MaterialTheme.colorScheme.outlineVariant
                }
                // Index of the stage's first step in list order, or -1 when no step belongs to it,
                // which disables the click; e.g. if the first three steps share one stage, the
                // next stage's ilk is 3.
                val ilk = asamalar.indexOf(a)
                Box(
                    Modifier.weight(1f).clickable(enabled = ilk >= 0) { sec(ilk) }
                        .padding(vertical = 6.dp).height(8.dp)
                        .background(renk, RoundedCornerShape(4.dp))
                )
            }
        }
        // The stage number comes from its ordinal, e.g. ordinal 1 reads as 2 of the entry count;
        // with no current stage the all-done text is shown.
        Text(
            simdi?.let { m.asama(it.ordinal + 1, Asama.entries.size, m.asamaAdi(it)) } ?: m.tumAdimlarTamam,
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        )
    }
}

/** Önceki adım düğmesinin içeriği: geri ok ve yazı. */
@Composable
internal fun RowScope.OncekiAdimYazisi(m: Metin) {
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = null)
    Text(m.oncekiAdim)
}

/**
 * Sıradaki adımın kartı: PIN, fotoğraf ve adım düğmesi. Fotoğraf gereken adımda fotoğraf yoksa
 * önce fotoğrafsız devam sorulur. [gonder] girilen PIN'le çağrılır.
 */
@Composable
fun AdimKarti(
    kayitId: String,
    adim: Adim,
    adimSayisi: Int,
    asama: Asama,
    kayit: Kayit?,
    rota: List<RotaNoktasi>?,
    mesgul: Boolean,
    hata: String?,
    gonder: (String) -> Unit,
) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    // Saved across configuration changes and keyed on the step, so a new step starts with an empty
    // PIN.
    val pin = rememberSaveable(adim.id) { mutableStateOf("") }
    // Both dialog flags reset when the step changes, but plain remember loses them on a
    // configuration change, unlike the PIN.
    val fotosuzOnay = remember(adim.id) { mutableStateOf(false) }
    val fotosuzSor = remember(adim.id) { mutableStateOf(false) }
    val odak = remember { FocusRequester() }
    val foto = remember { Foto.al(context) }
    // The shared photo queue is collected, so any change to it recomposes the card, and only
    // entries for this record and this step are kept.
    val ogeler by foto.ogeler.collectAsState()
    val fotolar = ogeler.filter { it.kayitId == kayitId && it.adimId == adim.id }
    // Çekilen ya da seçilen fotoğraflar bu adımın gönderim kuyruğuna girer.
    val cekici = rememberFotoCekici(adimBaglami = kayitId to adim.id) { dosyalar ->
        dosyalar.forEach { foto.adimIcinEkle(it, kayitId, adim.id) }
    }
    // Teslimat aşamalarında hedef teslim yeri, öncesinde yükleme yeri.
    val teslimat = asama == Asama.TESLIMATA_GIT || asama == Asama.TESLIMAT
    // The address follows the stage: delivery fields in the two delivery stages, pickup fields in
    // every other stage.
    val adres = kayit?.metin(if (teslimat) "delivery_address" else "pickup_address")
    // In KABUL no destination is shown; otherwise company then address, with missing fields
    // dropped, so the list can hold zero, one or two lines.
    val hedef = if (asama == Asama.KABUL) emptyList()
        else listOfNotNull(kayit?.metin(if (teslimat) "delivery_company" else "loading_company"), adres)
    // With a PIN required, "12" yields the minimum-digits message and eksik == null below is
    // passed on as false, while "1234" yields null; a step without a PIN always yields null.
    val eksik = if (adim.pinGerekli && pin.value.length < PIN_EN_AZ) metin.pinEnAz(PIN_EN_AZ) else null
    // Runs once per step id and only for PIN steps, asking for focus through odak, which is handed
    // to the card content below.
    LaunchedEffect(adim.id) { if (adim.pinGerekli) odak.requestFocus() }

    Card(
        Modifier.fillMaxWidth().turHedefi("adimKarti"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The trailing lambda reads pin.value when it is called, so it sends the digits entered by
        // then, not those of this composition.
        AdimKartiIcerik(
            adim, adimSayisi, metin, hedef, rota, adres, asama, context, kayit, odak, hata, eksik,
            eksik == null, mesgul, fotolar, pin, cekici, fotosuzOnay, fotosuzSor,
        ) { gonder(pin.value) }
    }

    // Confirming closes the dialog, records consent to go on without a photo for this step and
    // sends the PIN at once; cancelling or dismissing only closes it.
    if (fotosuzSor.value) AlertDialog(
        onDismissRequest = { fotosuzSor.value = false },
        confirmButton = {
            TextButton(onClick = {
                fotosuzSor.value = false
                fotosuzOnay.value = true
                gonder(pin.value)
            }) { Text(metin.fotosuzDevam) }
        },
        dismissButton = { TextButton(onClick = { fotosuzSor.value = false }) { Text(metin.vazgec) } },
        title = { Text(metin.fotosuzBaslik) },
        text = { Text(metin.fotosuzAciklama) },
    )
}

/** Adım kartının başlığı: simge, sıra etiketi ve adımın adı. */
@Composable
fun AdimBasligi(adim: Adim, toplam: Int, etiket: String, renk: Color) {
    val metin = LocalMetin.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(52.dp).background(renk, CircleShape), contentAlignment = Alignment.Center) {
            // Uses the step's icon text, or its sequence number when it has none.
            Text(adim.ikon ?: "${adim.sira}", fontSize = 24.sp)
        }
        Column(Modifier.padding(start = 14.dp)) {
            Text(etiket, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // Shows the localized name when adimMetni has one, otherwise the raw ad.
            Text(metin.adimMetni(adim.ad) ?: adim.ad, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** PIN kutuları: her hane ayrı kutuda, sayı klavyesiyle. */
@Composable
fun PinKutulari(pin: String, onChange: (String) -> Unit, mod: Modifier = Modifier) {
    // The decoration draws its own boxes and does not place the inner field, and every edit goes
    // to onChange as typed, with no filter or length cap in this function.
    BasicTextField(
        value = pin,
        onValueChange = onChange,
        modifier = mod,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Always six boxes: box i shows character i and the box at pin.length gets the
                // primary border, e.g. with "123" the fourth box; at six or more characters none
                // is highlighted.
                repeat(6) { i ->
                    Box(
                        Modifier.size(width = 44.dp, height = 52.dp).border(
                            2.dp,
                            if (i == pin.length) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline,
                            RoundedCornerShape(10.dp),
                        ),
                        contentAlignment = Alignment.Center,
                    ) { Text(pin.getOrNull(i)?.toString() ?: "", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
            }
        },
    )
}

/**
 * Sıradaki olmayan bir adımın salt okunur kartı. Bitmiş adımda ne zaman ve kimin yaptığı, not, ekler
 * ve telefondaki fotoğraflar; [gizle] ise (sırası gelmemiş) yalnız adımın ne isteyeceği yazar.
 */
@Composable
fun BakilanAdimKarti(
    adim: Adim,
    adimSayisi: Int,
    kayitId: String,
    benim: String,
    gizle: Boolean,
    sonrakiVar: Boolean,
    kapat: () -> Unit,
) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    val depo = remember { Depo.al(context) }
    // Sunucudaki ekler; null: yükleniyor.
    val ekler by produceState<List<Ek>?>(null, kayitId, adim.id, gizle) {
        // Steps not yet due skip the request with an empty list, and a failed fetch also ends as
        // an empty list, so no attachments show; the fetch restarts when the record, step or gizle
        // changes.
        value = if (gizle) emptyList() else runCatching { depo.ekler(kayitId, adim.id) }.getOrDefault(emptyList())
    }
    val ogeler by Foto.al(context).ogeler.collectAsState()
    val fotolar = ogeler.filter { it.kayitId == kayitId && it.adimId == adim.id }
    val soluk = MaterialTheme.colorScheme.onSurfaceVariant

    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Finished steps get the past-tense label on a faint green disc, the others the
            // upcoming label on the neutral surface tint.
            AdimBasligi(
                adim, adimSayisi,
                if (adim.bitti) metin.adimGecmis(adim.sira, adimSayisi) else metin.adimGelecek(adim.sira, adimSayisi),
                if (adim.bitti) Yesil.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
            )
            // Nothing is shown when adimMetni returns null for the description.
            metin.adimMetni(adim.aciklama)?.let { Text(it, color = soluk, fontSize = 15.sp) }
            if (gizle) {
                Text(metin.siraGelince, fontWeight = FontWeight.SemiBold)
                // The required or optional line is always listed; the PIN and photo lines are
                // added only when the step needs them, and the nulls from takeIf are dropped.
                listOfNotNull(
                    if (adim.zorunlu) metin.zorunlu else metin.istegeBagli,
                    metin.pinIstenecek.takeIf { adim.pinGerekli },
                    metin.fotoGerekir.takeIf { adim.fotoGerekli },
                ).forEach { Text("• $it", color = soluk, fontSize = 14.sp) }
            } else {
                // Ofisin atladığı, telefonda bekleyen ya da tamamlanan adım: ne zaman, kim.
                when {
                    // Checked in order: an office skip wins over a step queued on the phone, and
                    // only the remaining case shows the completed line, with the time if known and
                    // you or office by comparing tamamlayan with benim.
                    adim.durum == AdimDurumu.ATLANDI -> Text(metin.ofisAtladi, color = Turuncu)
                    adim.kuyrukta -> Text(metin.telefondaKayitli, color = Turuncu)
                    else -> Text(
                        listOfNotNull(
                            "✓ ${metin.tamamlandi}",
                            adim.tamamlanmaAn?.let { tarihSaat(it) },
                            if (adim.tamamlayan == benim) metin.kimSen else metin.kimOfis,
                        ).joinToString(" · "),
                        color = Yesil, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Only for PIN steps marked TAMAM and no longer queued on the phone, so a pending
                // step does not claim a verified PIN.
                if (adim.pinGerekli && adim.durum == AdimDurumu.TAMAM && !adim.kuyrukta) Text(metin.pinDogrulandi, fontSize = 14.sp)
                adim.not?.let { Text(metin.not(it), fontSize = 14.sp) }
                val e = ekler
                // Null while produceState is still loading; an empty list shows nothing, not even
                // the heading.
                if (e == null) Text(metin.eklerYukleniyor, color = soluk, fontSize = 13.sp)
                else if (e.isNotEmpty()) {
                    Text(metin.ekler(e.size), fontWeight = FontWeight.SemiBold)
                    // Each attachment opens its URL in whatever app handles it, through adresiAc.
                    e.forEach { ek -> TextButton(onClick = { adresiAc(context, Uri.parse(ek.url)) }) { Text(ek.ad) } }
                }
                if (fotolar.isNotEmpty()) {
                    Text(metin.telefondakiFotolar(fotolar.size), fontWeight = FontWeight.SemiBold)
                    FotoSeridi(fotolar)
                }
            }
            // Labelled as a return to the next step when one exists, otherwise as close; both only
            // run kapat.
            OutlinedButton(onClick = kapat, modifier = Modifier.fillMaxWidth()) {
                Text(if (sonrakiVar) metin.siradakineDon else metin.kapat)
            }
        }
    }
}

/** Bütün adımlar bitince gösterilen kart; [geri] iş listesine döner. */
@Composable
fun BittiKarti(geri: () -> Unit) {
    val metin = LocalMetin.current
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🎉", fontSize = 48.sp)
            Text(metin.isTamamlandi(), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(metin.isTamamlandiAlt(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            BuyukDugme(metin.islerimeDon) { geri() }
        }
    }
}

/**
 * Yol tarifini haritada açar: rota varsa [haritaAdresi] (Rota.haritaAdresi), yoksa [adres]e
 * Google Haritalar yol tarifi.
 */
internal fun yolTarifiAc(ctx: Context, haritaAdresi: String?, adres: String?) {
    // A route map address wins; otherwise the address is URL-encoded into a driving-directions
    // link, and with neither the function returns without opening anything.
    val url = haritaAdresi
        ?: adres?.let { "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(it) + "&travelmode=driving" }
        ?: return
    adresiAc(ctx, Uri.parse(url))
}

/** Adresi uygun uygulamada açar; açacak uygulama yoksa sessizce geçer. */
private fun adresiAc(ctx: Context, uri: Uri) {
    // Any failure to start, such as no app able to handle the URI, is swallowed by runCatching.
    runCatching {
        // NEW_TASK allows the start from a context that is not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

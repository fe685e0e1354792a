/*
 * One handover document from /saha/driver/handovers/{id}. While it waits for the driver's
 * signature it runs four steps: review the items (and correct them), take photos, prove identity
 * (the ID chip read over NFC with the MRZ typed or read from a photo, or two ID photos), then sign
 * on a pad and send through zimmetGonder. A signed document is shown read-only.
 */
package com.obbelor.driver.saha

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbelor.driver.ui.FotoDugmeleri
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Kirmizi
import com.obbelor.driver.ui.SeciliFotolar
import com.obbelor.driver.ui.Turuncu
import com.obbelor.driver.ui.Yesil
import com.obbelor.driver.ui.rememberFotoCekici
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.str
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Henüz yüklenmemiş fotoğrafları sırayla tutanağa yükler; yükleme sürerken eklenenler de
 * sıraya girer. Tekrar denemede önceki hatalar silinir. Oturum hatası [oturumDustu]'ya gider.
 */
internal suspend fun zimmetFotoYukle(
    fotolar: SnapshotStateList<YuklenenFoto>, api: Api, id: String, oturumDustu: () -> Unit,
    yukleniyor: MutableState<Boolean>,
) {
    // A second call while one is running returns at once; photos added meanwhile are still picked
    // up by the running loop.
    if (yukleniyor.value) return
    yukleniyor.value = true
    try {
        // Clearing every failure mark first makes a retry attempt the photos that failed before.
        fotolar.forEach { it.hata = false }
        while (true) {
            // Each pass takes the first photo with no file id and no failure mark; every attempt
            // sets one of the two, so the loop ends. Example: with three photos where the second
            // fails, it uploads the first, marks the second, uploads the third, then stops.
            val f = fotolar.firstOrNull { it.fileId == null && !it.hata } ?: break
            try {
                // A reply without "file_id" makes getString throw, and that counts as a failed
                // upload.
                f.fileId = api.dosyaYukle("/files?record_id=$id", f.dosya, f.dosya.name, "image/jpeg").getString("file_id")
            } catch (e: OturumHatasi) {
                // Returning from inside the try still runs finally, so the flag is reset; photos
                // not yet sent stay without an id.
                oturumDustu(); return
            } catch (e: Exception) {
                f.hata = true
            }
        }
    } finally {
        // Always reset, so the retry button and the continue button become usable again.
        yukleniyor.value = false
    }
}

/** Düzeltmelerden yalnız tutanaktaki satırdan farklı olanlar, satır sırasıyla. */
internal fun degisenler(orijinal: JSONObject, duzeltmeler: Map<Int, Duzeltme>): List<Pair<Int, Duzeltme>> {
    // A missing "items" array leaves kalemler null, and every correction is then dropped.
    val kalemler = orijinal.optJSONArray("items")
    // toSortedMap orders by row index, so corrections for rows 3 and 1 come out as 1 then 3; rows
    // past the end of the array are skipped, and a row whose qty, state and note all match the
    // document is left out.
    return duzeltmeler.toSortedMap().mapNotNull { (i, d) ->
        val k = kalemler?.optJSONObject(i) ?: return@mapNotNull null
        if (d.adet == k.optInt("qty") && d.durum == k.optString("state") && d.not == k.str("note")) null
        else i to d
    }
}

/** İmza PNG'si ve tutanak fotoğrafları uygulamanın `zimmet/` dizinine taşınır. */
internal fun zimmetDosyalariKaydet(fotolar: List<YuklenenFoto>, imzaPng: File, c: Context) {
    // Each file is copied and then deleted inside its own runCatching, so one failure doesn't stop
    // the rest, and a failed copy leaves its source file in place.
    val dizin = File(c.filesDir, "zimmet").apply { mkdirs() }
    (fotolar.map { it.dosya } + imzaPng).forEach { f ->
        runCatching { f.copyTo(File(dizin, f.name), overwrite = true); f.delete() }
    }
}

/** İmza çizgilerini beyaz zemin üzerine PNG olarak yazar. */
private fun imzaPngYaz(cizgiler: List<List<Offset>>, boyut: IntSize, c: Context): File {
    // Each side is at least 1 because Bitmap.createBitmap rejects a zero size, and boyut is
    // IntSize.Zero until the pad is measured.
    val bmp = Bitmap.createBitmap(boyut.width.coerceAtLeast(1), boyut.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val tuval = android.graphics.Canvas(bmp)
    tuval.drawColor(android.graphics.Color.WHITE)
    // The width of 5 and the round caps match the strokes drawn on the on-screen pad, so the PNG
    // looks like what was signed.
    val kalem = Paint().apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }
    cizgiler.forEach { cizgi ->
        val yol = android.graphics.Path()
        // The first point of a stroke starts the path and each later point extends it with a
        // straight segment.
        cizgi.forEachIndexed { i, o -> if (i == 0) yol.moveTo(o.x, o.y) else yol.lineTo(o.x, o.y) }
        tuval.drawPath(yol, kalem)
    }
    // The PNG goes to the cache directory with a millisecond timestamp in its name;
    // zimmetDosyalariKaydet can later move it into zimmet/.
    val f = File(c.cacheDir, "imza_${System.currentTimeMillis()}.png")
    // The quality value of 100 has no effect for PNG, which is lossless.
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

/** YYMMDD → GG.AA.YY (tarihYYMMDD'nin okuduğu biçim). */
private fun gunAyYil(s: String) = "${s.substring(4, 6)}.${s.substring(2, 4)}.${s.substring(0, 2)}"

/**
 * Loads one handover into detay; a session failure goes to oturumDustu and any other failure sets
 * the retry flag.
 */
private suspend fun zimmetYukle(
    api: Api, id: String, oturumDustu: () -> Unit,
    detay: MutableState<JSONObject?>, yuklenemedi: MutableState<Boolean>,
) {
    try {
        // detay is replaced only on success, so a failed reload keeps an earlier document on
        // screen.
        detay.value = api.istek("GET", "/saha/driver/handovers/$id")
        yuklenemedi.value = false
    } catch (e: OturumHatasi) {
        oturumDustu()
    } catch (e: Exception) {
        yuklenemedi.value = true
    }
}

/**
 * Work moves through adim 1 to 4, with each step's state kept separately; the result from
 * zimmetGonder in sonuc replaces the steps, and non-waiting documents skip straight to the
 * read-only view.
 */
@Composable
fun ZimmetEkrani(ekipmanId: String, onGeri: () -> Unit, onHata: () -> Unit) {
    val context = LocalContext.current
    // When the context is not an Activity this is null, and reader mode is then never turned on.
    val activity = context as? Activity
    val m = sahaM
    val api = remember { Api(context) }
    val scope = rememberCoroutineScope()

    val detay = remember { mutableStateOf<JSONObject?>(null) }
    val yuklenemedi = remember { mutableStateOf(false) }
    var deneme by remember { mutableIntStateOf(0) }
    // Steps 1 to 3 have their own branches, and any other value falls to the signing step.
    var adim by remember { mutableIntStateOf(1) }
    // 1 · Kontrol
    val duzeltmeler = remember { mutableStateMapOf<Int, Duzeltme>() }
    // The index of the row being corrected; non-null opens the correction dialog at the end of the
    // screen.
    var duzeltilen by remember { mutableStateOf<Int?>(null) }
    // 2 · Fotoğraf
    val fotolar = remember { mutableStateListOf<YuklenenFoto>() }
    val fotoYukleniyor = remember { mutableStateOf(false) }
    // 3 · Kimlik
    val adapter = remember { NfcAdapter.getDefaultAdapter(context) }
    var nfcAcik by remember { mutableStateOf(adapter?.isEnabled == true) }
    // Without an NFC adapter the photo path is the only way through the identity step.
    var fotoYolu by remember { mutableStateOf(adapter == null) }
    var nasilAcik by remember { mutableStateOf(false) }
    var belgeNo by remember { mutableStateOf("") }
    var dogum by remember { mutableStateOf("") }
    var gecerlilik by remember { mutableStateOf("") }
    var mrzHata by remember { mutableStateOf<String?>(null) }
    var okunuyor by remember { mutableStateOf(false) }
    // The result of a successful chip read; once set, the identity step counts as done and reader
    // mode turns off.
    var cip by remember { mutableStateOf<Kimlik.Cip?>(null) }
    var kimlikHata by remember { mutableStateOf<String?>(null) }
    // The server file ids of the front and back ID photos; both are needed to continue on the
    // photo path.
    var onId by remember { mutableStateOf<String?>(null) }
    var arkaId by remember { mutableStateOf<String?>(null) }
    var kimlikFotoYukleniyor by remember { mutableStateOf(false) }
    // 4 · İmza
    var onay by remember { mutableStateOf(false) }
    // Each inner list is one stroke, as points in the pad's pixel coordinates.
    val cizgiler = remember { mutableStateListOf<List<Offset>>() }
    // The measured size of the pad, used as the size of the signature image.
    var boyut by remember { mutableStateOf(IntSize.Zero) }
    var imzaBosUyari by remember { mutableStateOf(false) }
    val sonuc = remember { mutableStateOf<JSONObject?>(null) }
    val hata = remember { mutableStateOf<String?>(null) }
    val gonderiliyor = remember { mutableStateOf(false) }

    // Keyed on deneme, so a retry loads the document again.
    LaunchedEffect(deneme) { zimmetYukle(api, ekipmanId, onHata, detay, yuklenemedi) }
    // Ayarlardan dönünce NFC durumu yeniden okunur.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, so turning NFC on in settings and coming back updates the card
        // prompt.
        nfcAcik = adapter?.isEnabled == true
        // Nothing is needed on pause.
        onPauseOrDispose { }
    }

    // Each call launches zimmetFotoYukleBaslat in the screen's scope with the shared photo list
    // and the uploading flag.
    val fotoYukle: () -> Unit = { scope.launch { zimmetFotoYukleBaslat(fotolar, api, ekipmanId, onHata, fotoYukleniyor) } }
    // New photos join the list before the upload starts, so they are counted and shown at once.
    val fotoCekici = rememberFotoCekici(hazir = { dosyalar ->
        fotolar.addAll(dosyalar.map { YuklenenFoto(it) })
        fotoYukle()
    })
    // Kimliğin arka yüzündeki MRZ satırları ML Kit ile okunur; fotoğraf sonra atılır.
    val mrzCekici = rememberFotoCekici(hazir = { dosyalar ->
        scope.launch {
            // Only the first picture is read for the MRZ.
            val f = dosyalar.first()
            // Any exception while reading counts the same as finding no MRZ.
            val bulunan = try { Kimlik.fotograftan(context, Uri.fromFile(f)) } catch (e: Exception) { null }
            // The picture is discarded whether or not the MRZ was found.
            Foto.al(context).dosyayiAt(f)
            if (bulunan == null) mrzHata = m.mrzOkunamadi
            else {
                mrzHata = null
                belgeNo = bulunan.belgeNo
                // For example, a date of "850317" becomes "17.03.85", the form the date fields
                // hold.
                dogum = gunAyYil(bulunan.dogum)
                gecerlilik = gunAyYil(bulunan.gecerlilik)
            }
        }
    })
    // bitti runs only after a successful upload; on failure the earlier id for that side stays as
    // it was.
    fun kimlikFotoYukle(f: File, bitti: (String) -> Unit) {
        kimlikFotoYukleniyor = true
        kimlikHata = null
        scope.launch {
            try {
                // The returned "file_id" goes to the caller's setter, for the front or the back
                // side.
                bitti(api.dosyaYukle("/files?record_id=$ekipmanId", f, f.name, "image/jpeg").getString("file_id"))
            } catch (e: OturumHatasi) {
                onHata()
            } catch (e: Exception) {
                // The error text is shown on the photo path under the buttons.
                kimlikHata = hataMetni(e)
            } finally {
                // The flag is cleared on every outcome, which turns both photo buttons back on.
                kimlikFotoYukleniyor = false
            }
        }
    }
    // Each picker keeps only its first photo and writes its id to its own side.
    val onCekici = rememberFotoCekici(hazir = { kimlikFotoYukle(it.first()) { id -> onId = id } })
    val arkaCekici = rememberFotoCekici(hazir = { kimlikFotoYukle(it.first()) { id -> arkaId = id } })

    // Rebuilt on every composition from the three fields; a date that tarihYYMMDD can't read
    // becomes an empty string.
    val mrz = Kimlik.Mrz(
        belgeNo.trim().uppercase(),
        Kimlik.tarihYYMMDD(dogum) ?: "",
        Kimlik.tarihYYMMDD(gecerlilik) ?: "",
    )
    // Kart beklenirken okuyucu modu açık kalır; okuma sürerken gelen yeni kart yok sayılır.
    val kartOku: (Tag) -> Unit = { tag ->
        if (!okunuyor) {
            okunuyor = true
            kimlikHata = null
            scope.launch {
                try {
                    // The chip read runs on the IO dispatcher, and its result is written back to
                    // cip.
                    cip = withContext(Dispatchers.IO) { Kimlik.oku(tag, mrz) }
                } catch (e: Kimlik.Hata.BilgiYanlis) {
                    kimlikHata = m.bilgiYanlis
                } catch (e: Kimlik.Hata.Koptu) {
                    kimlikHata = m.koptu
                } catch (e: Exception) {
                    kimlikHata = hataMetni(e)
                } finally {
                    // Cleared after each outcome, so the next card tap is accepted again.
                    okunuyor = false
                }
            }
        }
    }
    // All conditions must hold; for example, switching to the photo path, a finished read, NFC
    // turned off or leaving step 3 each makes this false and turns reader mode off.
    val kartBekle = detay.value != null && adim == 3 && !fotoYolu && cip == null && mrz.tamam && nfcAcik && activity != null
    // Keyed on kartBekle and mrz, so editing a field registers reader mode again with a kartOku
    // that holds the new MRZ.
    DisposableEffect(kartBekle, mrz) {
        // NFC-A and NFC-B cards are polled, and the NDEF check is skipped.
        if (kartBekle && activity != null) adapter?.enableReaderMode(
            activity, kartOku,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null,
        )
        // The check uses this effect's own kartBekle, so reader mode is turned off only by an
        // effect that turned it on.
        onDispose {
            // A null adapter skips the call, and any exception from disabling is caught so disposal
            // does not throw.
            if (kartBekle && activity != null) runCatching { adapter?.disableReaderMode(activity) }
        }
    }

    // A local copy so the layout below can use it as non-null after the check.
    val d = detay.value
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onGeri) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = Gorunum.m.geri)
            }
            Column {
                Text(
                    if (d?.optString("type") == "IADE") m.iade else m.teslim,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                )
                d?.str("created_at")?.let { Text(tarihSaat(it), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        // Without a document the screen shows the retry view after a failure and the progress bar
        // otherwise.
        if (d == null) {
            if (yuklenemedi.value) {
                Column(Modifier.padding(24.dp)) {
                    Text(m.yuklenemedi, color = Kirmizi)
                    // Clearing the flag first shows the progress bar while the reload runs.
                    TextButton(onClick = { yuklenemedi.value = false; deneme++ }) { Text(m.tekrarDene) }
                }
            } else LinearProgressIndicator(Modifier.fillMaxWidth())
            return@Column
        }
        val s = sonuc.value
        // Only IMZA_BEKLIYOR opens the signing steps; every other status is read-only.
        val bekliyor = d.optString("status") == "IMZA_BEKLIYOR"
        // The step headers show only while signing is possible and nothing has been sent.
        if (bekliyor && s == null) {
            // Adım başlıkları; önceki adıma dokunarak dönülebilir.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Only headers before the current step respond; for example, at step 3 the headers
                // for steps 1 and 2 go back, and those for 3 and 4 do nothing.
                listOf(m.adim1, m.adim2, m.adim3, m.adim4).forEachIndexed { i, ad ->
                    Text(
                        ad, fontSize = 12.sp,
                        fontWeight = if (adim == i + 1) FontWeight.Bold else FontWeight.Normal,
                        color = if (adim == i + 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable(enabled = i + 1 < adim) { adim = i + 1 },
                    )
                }
            }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // After a send the reply replaces the steps and the read-only document view.
            if (s != null) {
                // İmzalandı: düzeltme ya da kimlik fotoğrafı varsa ofis onayı beklenir.
                val onayda = s.optString("status") == "ONAY_BEKLIYOR"
                // ONAY_BEKLIYOR in the reply switches both lines to the awaiting-approval texts.
                Text(if (onayda) m.onayBekleniyor else m.imzalandiBaslik, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Yesil)
                Text(if (onayda) m.onayBekleniyorAlt else m.imzalandiAlt)
                // Only a Boolean true or false shows a line; an absent or non-Boolean value shows
                // nothing.
                when (s.opt("id_verified")) {
                    true -> Text("✓ ${m.kimlikDogrulandi}", color = Yesil)
                    false -> Text(m.kimlikReddedildi, color = Kirmizi)
                }
                // The content hash is shown in monospace only when the reply carries one.
                s.str("content_hash")?.let { Text("${m.icerikMuhru}: $it", fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
                Button(onClick = onGeri, modifier = Modifier.fillMaxWidth()) { Text(m.kapat) }
                return@Column
            }
            // Documents that are not waiting show their status, any office note and hash, then the
            // items without editing.
            if (!bekliyor) {
                // İmzalanmış tutanak yalnız gösterilir.
                if (d.optString("status") == "ONAY_BEKLIYOR") {
                    Text(m.onayBekleniyor, fontWeight = FontWeight.SemiBold, color = Turuncu)
                    Text(m.onayBekleniyorAlt, fontSize = 13.sp)
                } else {
                    // A missing "signed_at" leaves only the check mark and the label.
                    Text("✓ ${m.imzalandi} ${d.str("signed_at")?.let { tarihSaat(it) } ?: ""}", fontWeight = FontWeight.SemiBold, color = Yesil)
                }
                d.str("office_note")?.let { Text("${m.ofisNotu}: $it") }
                d.str("content_hash")?.let { Text("${m.icerikMuhru}: $it", fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
                // Passing null makes the rows not clickable, so no correction can open.
                Evrak(d, m, duzeltmeler, null)
                return@Column
            }
            when (adim) {
                1 -> {
                    // Tapping a row stores its index, which opens the correction dialog at the end
                    // of the screen.
                    Evrak(d, m, duzeltmeler) { duzeltilen = it }
                    Text(m.duzeltmeIpucu, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Step 1 has no condition, so corrections are optional.
                    Button(onClick = { adim = 2 }, modifier = Modifier.fillMaxWidth()) { Text(m.devam) }
                }
                2 -> {
                    // A missing "min_photos" reads as 0, so the step then needs no photos.
                    val enAz = d.optInt("min_photos")
                    Text(m.fotoAciklama)
                    // The count is orange while below the minimum; for example, 2 of 4 is orange
                    // and 4 of 4 is green.
                    Text(m.fotoSayac(fotolar.size, enAz), fontWeight = FontWeight.SemiBold, color = if (fotolar.size < enAz) Turuncu else Yesil)
                    FotoDugmeleri(fotoCekici)
                    // Removing a photo drops every entry with that file and discards the file
                    // itself.
                    SeciliFotolar(fotolar.map { it.dosya }) { f ->
                        fotolar.removeAll { it.dosya == f }
                        Foto.al(context).dosyayiAt(f)
                    }
                    // The progress row takes priority; the failure line appears only once
                    // uploading has stopped with at least one photo marked failed.
                    if (fotoYukleniyor.value) Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(m.yukleniyor, Modifier.padding(start = 8.dp))
                    } else if (fotolar.any { it.hata }) {
                        Text(m.fotoYuklenemedi, color = Kirmizi)
                        TextButton(onClick = fotoYukle) { Text(m.tekrarDene) }
                    }
                    // Continuing needs the minimum count, no upload running and a file id on every
                    // photo; a single failed photo keeps the button off until it is retried or
                    // removed.
                    Button(
                        onClick = { adim = 3 },
                        enabled = fotolar.size >= enAz && !fotoYukleniyor.value && fotolar.all { it.fileId != null },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(m.devam) }
                }
                3 -> {
                    // A local copy of the chip result, used both for the branch below and for the
                    // continue button.
                    val okundu = cip
                    when {
                        // A finished chip read replaces both the card path and the photo path.
                        okundu != null -> Text("✓ ${m.kimlikDogrulandi}", color = Yesil, fontWeight = FontWeight.SemiBold)
                        fotoYolu -> {
                            // The no-NFC notice is shown only when the device has no adapter,
                            // which is the case where the photo path opens first.
                            if (adapter == null) Text(m.nfcYok, color = Turuncu)
                            Text(m.fotoYoluBaslik, fontWeight = FontWeight.SemiBold)
                            Text(m.fotoYoluAciklama, fontSize = 13.sp)
                            Button(onClick = onCekici.kamera, enabled = !kimlikFotoYukleniyor, modifier = Modifier.fillMaxWidth()) {
                                Text((if (onId != null) "✓ " else "") + m.onYuz)
                            }
                            Button(onClick = arkaCekici.kamera, enabled = !kimlikFotoYukleniyor, modifier = Modifier.fillMaxWidth()) {
                                Text((if (arkaId != null) "✓ " else "") + m.arkaYuz)
                            }
                            if (kimlikFotoYukleniyor) Text(m.yukleniyor)
                            if (onId != null && arkaId != null) Text(m.kimlikFotoAlindi, color = Yesil)
                            // Going back to the card path is offered only when the device has NFC.
                            if (adapter != null) TextButton(onClick = { fotoYolu = false }) { Text(m.kartlaDene) }
                        }
                        else -> {
                            Text(m.kimlikAciklama)
                            Text("ⓘ ${m.nasilOkutulur}", color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.clickable { nasilAcik = !nasilAcik })
                            // The numbered steps are toggled by tapping the hint line above.
                            if (nasilAcik) m.nasilAdimlari.forEachIndexed { i, a -> Text("${i + 1}. $a", fontSize = 13.sp) }
                            OutlinedButton(onClick = mrzCekici.kamera, modifier = Modifier.fillMaxWidth()) { Text(m.arkaYuzuCek) }
                            mrzHata?.let { Text(it, color = Kirmizi, fontSize = 13.sp) }
                            // The document number is trimmed and upper-cased only when the MRZ is
                            // built, not in the field.
                            OutlinedTextField(belgeNo, { belgeNo = it }, Modifier.fillMaxWidth(), label = { Text(m.belgeNo) }, singleLine = true)
                            OutlinedTextField(
                                dogum, { dogum = it }, Modifier.fillMaxWidth(), label = { Text(m.dogumTarihi) },
                                placeholder = { Text(m.tarihOrnek) }, singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            OutlinedTextField(
                                gecerlilik, { gecerlilik = it }, Modifier.fillMaxWidth(), label = { Text(m.gecerlilikTarihi) },
                                placeholder = { Text(m.tarihOrnek) }, singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            // The card prompt appears only once the MRZ is complete, the same
                            // condition that lets reader mode start.
                            if (mrz.tamam) Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    when {
                                        // A disabled adapter is checked first, and the settings
                                        // button is shown instead of the tap prompt.
                                        !nfcAcik -> {
                                            Text(m.nfcKapali, color = Turuncu)
                                            TextButton(onClick = {
                                                runCatching { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
                                            }) { Text(m.nfcAyarlari) }
                                        }
                                        // While a read is running, a progress indicator and the
                                        // hold-still text replace the tap prompt.
                                        okunuyor -> {
                                            CircularProgressIndicator()
                                            Text(m.okunuyor, fontWeight = FontWeight.SemiBold)
                                            Text(m.kartiOynatma, fontSize = 13.sp)
                                        }
                                        else -> {
                                            Text("📇 ${m.kartiDokundur}", fontWeight = FontWeight.SemiBold)
                                            Text(m.kartiDokundurAlt, fontSize = 13.sp)
                                        }
                                    }
                                }
                            }
                            kimlikHata?.let { Text(it, color = Kirmizi) }
                            // Switching to photos sets fotoYolu, which also makes kartBekle false
                            // and turns reader mode off.
                            TextButton(onClick = { fotoYolu = true }) { Text(m.fotoIleDevam) }
                        }
                    }
                    // On the photo path the upload error is shown here, since the card path shows
                    // its own above.
                    if (fotoYolu) kimlikHata?.let { Text(it, color = Kirmizi) }
                    // Step 4 opens after a chip read, or on the photo path once both sides have an
                    // uploaded id.
                    Button(
                        onClick = { adim = 4 },
                        enabled = okundu != null || (fotoYolu && onId != null && arkaId != null),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(m.devam) }
                }
                else -> {
                    // The terms text appears only when the document has "terms".
                    Text(m.taahhut, fontWeight = FontWeight.SemiBold)
                    d.str("terms")?.let { Text(it, fontSize = 13.sp) }
                    // The whole row toggles consent, not only the checkbox.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onay = !onay }) {
                        Checkbox(checked = onay, onCheckedChange = { onay = it })
                        Text(m.okudumOnayliyorum)
                    }
                    Text(m.imzaAt)
                    // Strokes drawn here are also written into the PNG, with the same width and
                    // round caps.
                    Canvas(
                        Modifier.fillMaxWidth().height(200.dp)
                            .background(Color.White, RoundedCornerShape(8.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                            .onSizeChanged { boyut = it }
                            .pointerInput(Unit) {
                                // Each drag opens a new stroke with its start point and clears the
                                // empty-signature warning.
                                detectDragGestures(onDragStart = { cizgiler.add(listOf(it)); imzaBosUyari = false }) { degisim, _ ->
                                    degisim.consume()
                                    // The last stroke is replaced with a new list that has the
                                    // point added, which the snapshot list notices, so the pad
                                    // redraws.
                                    cizgiler[cizgiler.lastIndex] = cizgiler.last() + degisim.position
                                }
                            },
                    ) {
                        // Segments are drawn between neighbouring points, so a stroke with a
                        // single point draws nothing.
                        cizgiler.forEach { cizgi ->
                            for (i in 1 until cizgi.size) drawLine(Color.Black, cizgi[i - 1], cizgi[i], strokeWidth = 5f, cap = StrokeCap.Round)
                        }
                    }
                    // Clearing removes all strokes at once; there is no undo of a single stroke.
                    TextButton(onClick = { cizgiler.clear() }, content = imzaTemizleIcerigi(m))
                    if (imzaBosUyari) Text(m.imzaBos, color = Kirmizi)
                    hata.value?.let { Text(it, color = Kirmizi) }
                    // Sending needs the consent box, at least one stroke and no send already
                    // running.
                    Button(
                        onClick = {
                            if (cizgiler.isEmpty()) { imzaBosUyari = true; return@Button }
                            hata.value = null
                            gonderiliyor.value = true
                            val fotoIdler = if (cip == null) onId?.let { o -> arkaId?.let { a -> o to a } } else null
                            scope.launch {
                                // A copy of the strokes is handed to the IO thread, and the PNG is
                                // written there before zimmetGonder is called.
                                val png = withContext(Dispatchers.IO) { imzaPngYaz(cizgiler.toList(), boyut, context) }
                                // The chip result or the ID photo pair, the handover photos, the
                                // document and its corrections all go to zimmetGonder, which fills
                                // sonuc, hata and gonderiliyor.
                                zimmetGonder(
                                    api, ekipmanId, png, cip, fotoIdler, fotolar, d, duzeltmeler,
                                    onHata, context, sonuc, hata, gonderiliyor,
                                )
                            }
                        },
                        enabled = onay && !gonderiliyor.value,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) { Text(if (gonderiliyor.value) m.yukleniyor else m.imzalaGonder) }
                }
            }
        }
    }

    // Because duzeltilen is set to null on save or close, the dialog leaves the composition, and
    // its fields start fresh the next time it opens.
    duzeltilen?.let { i ->
        val k = d?.optJSONArray("items")?.optJSONObject(i) ?: return@let
        // The dialog starts from the row's existing correction if there is one, otherwise from the
        // row itself.
        DuzeltmeDialog(k, duzeltmeler[i], m,
            kaydet = { yeni ->
                // Tutanaktakiyle aynı değerler düzeltme sayılmaz.
                if (yeni.adet == k.optInt("qty") && yeni.durum == k.optString("state") && yeni.not == k.str("note")) duzeltmeler.remove(i)
                else duzeltmeler[i] = yeni
                duzeltilen = null
            },
            kapat = { duzeltilen = null },
        )
    }
}

/**
 * Tutanak içeriği: araç bilgileri ve teçhizat satırları (adet, durum, not). [duzelt] verilirse
 * satıra dokununca düzeltme açılır; düzeltilen satır işaretlenir.
 */
@Composable
private fun Evrak(d: JSONObject, m: SahaMetin, duzeltmeler: SnapshotStateMap<Int, Duzeltme>, duzelt: ((Int) -> Unit)?) {
    // Vehicle fields are listed first, and each label shows only when str gives a value for its
    // field.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each pair is a label and the JSON field it reads; order here is the display order.
            listOf(m.cekici to "truck_plate", m.treyler to "trailer_plate", m.km to "km", m.yakit to "fuel", m.not to "note")
                .forEach { (etiket, alan) ->
                    d.str(alan)?.let {
                        Row {
                            Text("$etiket: ", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(it, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
        }
    }
    // Without an "items" array only the vehicle card is shown.
    val kalemler = d.optJSONArray("items") ?: return
    // Example: three rows where two have state "YOK" add " · 2" with the missing label to the
    // heading; with none, the heading stands alone.
    val eksikSayisi = (0 until kalemler.length()).count { kalemler.getJSONObject(it).optString("state") == "YOK" }
    Text(
        m.techizat + if (eksikSayisi > 0) " · $eksikSayisi ${m.eksik}" else "",
        fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
    )
    for (i in 0 until kalemler.length()) {
        val k = kalemler.getJSONObject(i)
        // With no duzelt callback the rows are not clickable, which is how the read-only view
        // stays read-only.
        Column(Modifier.fillMaxWidth().clickable(enabled = duzelt != null) { duzelt?.invoke(i) }.padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k.optString("name"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text("× ${k.optInt("qty")}  ")
                // A state code missing from durumAdi is shown as the raw code, and "YOK" is red.
                Text(m.durumAdi[k.optString("state")] ?: k.optString("state"),
                    color = if (k.optString("state") == "YOK") Kirmizi else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            k.str("note")?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // A corrected row shows the new quantity, state and note in orange under the original
            // values.
            duzeltmeler[i]?.let { y ->
                Text(
                    "✎ ${m.duzeltildi}: × ${y.adet} · ${m.durumAdi[y.durum] ?: y.durum}" + (y.not?.let { " · $it" } ?: ""),
                    fontSize = 12.sp, color = Turuncu,
                )
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}

/** Bir teçhizat satırının adedini, durumunu ve notunu düzeltme penceresi. */
@Composable
private fun DuzeltmeDialog(k: JSONObject, mevcut: Duzeltme?, m: SahaMetin, kaydet: (Duzeltme) -> Unit, kapat: () -> Unit) {
    // Each field starts from the earlier correction when there is one, otherwise from the document
    // row.
    var adet by remember { mutableStateOf((mevcut?.adet ?: k.optInt("qty")).toString()) }
    var durum by remember { mutableStateOf(mevcut?.durum ?: k.optString("state")) }
    var not by remember { mutableStateOf(mevcut?.not ?: k.str("note") ?: "") }
    // On confirm a quantity that is not a number becomes 0 (an empty field gives 0), and a blank
    // note becomes null.
    AlertDialog(
        onDismissRequest = kapat,
        confirmButton = {
            TextButton(onClick = { kaydet(Duzeltme(adet.toIntOrNull() ?: 0, durum, not.ifBlank { null })) }) { Text(m.tamam) }
        },
        dismissButton = { TextButton(onClick = kapat) { Text(Gorunum.m.vazgec) } },
        title = { Text(k.optString("name")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only digits are kept, so the quantity can't be negative or fractional.
                OutlinedTextField(
                    adet, { adet = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(),
                    prefix = { Text("× ") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per entry of durumAdi, and exactly one is selected while durum
                    // matches a code.
                    m.durumAdi.forEach { (kod, ad) ->
                        FilterChip(selected = durum == kod, onClick = { durum = kod }, label = { Text(ad, fontSize = 12.sp) })
                    }
                }
                // The note field has no filter and may span several lines.
                OutlinedTextField(not, { not = it }, Modifier.fillMaxWidth(), label = { Text(m.not) })
            }
        },
    )
}

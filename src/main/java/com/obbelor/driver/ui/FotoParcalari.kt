/*
 * Collects photos from the system camera or the system photo picker, keeps them within an optional
 * limit, and shows them as thumbnails, strips and a full-size dialog. rememberFotoCekici wires the
 * activity-result launchers, the permission dialogs and a background preparation step into a
 * FotoCekici holder. FotoDugmeleri binds that holder's kamera and galeri lambdas to buttons. Files
 * prepared from either source reach the caller's hazir callback, while isleniyor and hata drive
 * the progress row and error text. YerelResim decodes a downsampled bitmap off the main thread and
 * is shared by FotoKucukResim, SeciliFotolar and BuyukFoto.
 */
package com.obbelor.driver.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.FotoOgesi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kamera ve galeri için ortak fotoğraf sürücüsü. Galeri sistem seçicisiyle
 * ([PickVisualMediaRequest]) izin istemeden açılır. Kamera yolu
 * [ActivityResultContracts.TakePicture] ile sistem kamerasını kullanır ve CAMERA izni ister.
 *
 * @param adimBaglami kamera hedefinin bağlı olduğu adım; değiştiğinde bu adıma ait
 *                    bekleyen çekim dosyası varsa hazırlanır. null: adım bağlamı yok.
 * @param sinir       üst sınır; null ise sınır yok
 * @param mevcut      [sinir]'a sayılan mevcut fotoğraf sayısı
 * @param tekSeferde  galeriden tek seferde en fazla kaç fotoğraf alınacağı
 * @param hazir       hazırlanmış dosyaları alır
 */
@Composable
fun rememberFotoCekici(
    adimBaglami: Pair<String, String>? = null,
    sinir: Int? = null,
    mevcut: Int = 0,
    tekSeferde: Int? = null,
    hazir: (List<File>) -> Unit,
): FotoCekici {
    val context = LocalContext.current
    val metin = LocalMetin.current
    /**
     * Remembered without keys, so the same Foto instance serves every launcher callback for the
     * life of this composition.
     */
    val foto = remember { Foto.al(context) }
    val scope = rememberCoroutineScope()
    /**
     * Saveable because the camera app runs in front of this screen; the target path must survive
     * activity recreation so the TakePicture result can still find its file.
     */
    val bekleyenYol = rememberSaveable { mutableStateOf<String?>(null) }
    /**
     * Plain remember: the progress flag, the error and both dialog flags reset if the activity is
     * recreated.
     */
    val isleniyor = remember { mutableStateOf(false) }
    val hata = remember { mutableStateOf<String?>(null) }
    val izinAciklama = remember { mutableStateOf(false) }
    val izinReddedildi = remember { mutableStateOf(false) }
    /**
     * The coroutine in isle may finish after the caller has passed a new lambda; reading through
     * this state calls the newest hazir, not the one captured at launch.
     */
    val guncelHazir = rememberUpdatedState(hazir)
    /** Sınıra kadar eklenebilecek fotoğraf sayısı; sınır yoksa null. */
    val kalan = sinir?.let { (it - mevcut).coerceAtLeast(0) }
    /**
     * Launcher callbacks and dialog lambdas were created on earlier compositions, so they read
     * kalan through this state to see the current count. Example: sinir 5, mevcut 7 gives kalan 0,
     * not -2.
     */
    val guncelKalan = rememberUpdatedState(kalan)

    /**
     * Sets the progress flag and clears the error synchronously, then runs uret on the IO
     * dispatcher and returns to the composition scope. An empty result becomes the
     * fotoHazirlanamadi error instead of a call to hazir. The scope is cancelled when this
     * composable leaves composition, so in that case hazir is not called.
     */
    fun isle(uret: () -> List<File>) {
        isleniyor.value = true
        hata.value = null
        scope.launch {
            val dosyalar = withContext(Dispatchers.IO) { guvenliUret(uret) }
            isleniyor.value = false
            if (dosyalar.isEmpty()) hata.value = metin.fotoHazirlanamadi
            else guncelHazir.value(dosyalar)
        }
    }

    /** Seçiciden dönen listeyi kalan hakka göre kırp, hazırla ve fazlayı bildir. */
    fun galeriSonucu(liste: List<Uri>) {
        // An empty list means the picker was cancelled, and any existing error is left as it is.
        if (liste.isEmpty()) return
        val sigar = guncelKalan.value
        // Trims to the remaining allowance first. Example: kalan 3 and 5 picked gives sigan of 3 and
        // fazla true; with no limit the whole list passes.
        val sigan = if (sigar != null) liste.take(sigar) else liste
        // sigan can only be empty here when kalan is 0.
        if (sigan.isEmpty()) {
            hata.value = metin.fotoSiniriDoldu(sinir ?: 0)
            return
        }
        val fazla = sigan.size < liste.size
        // A second cap per pick. Example: tekSeferde 4 and sigan of 6 gives islenecek of 4 and tekFazla
        // true.
        val tekFazla = tekSeferde != null && sigan.size > tekSeferde
        val islenecek = if (tekSeferde != null) sigan.take(tekSeferde) else sigan
        // mapNotNull drops Uris that could not be prepared. If all of them fail, isle reports
        // fotoHazirlanamadi.
        isle { islenecek.mapNotNull { foto.galeridenHazirla(it) } }
        when {
            // isle has already cleared hata, so this warning stays visible unless preparation
            // returns nothing. The when picks one message, and the overall limit wins over the
            // per-pick cap.
            fazla -> hata.value = metin.fotoFazlaSecildi(islenecek.size, sinir ?: 0)
            tekFazla -> hata.value = metin.tekSeferdeEnCok(tekSeferde!!)
        }
    }

    /**
     * TakePicture writes into the Uri handed to launch and returns only a success flag. The file
     * path therefore comes from bekleyenYol.
     */
    val kameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { basarili ->
        val yol = bekleyenYol.value
        // The pending path is cleared before anything else, so a repeated result does not process
        // the same file twice. cekimBitti runs on every result, cancelled ones included.
        bekleyenYol.value = null
        foto.cekimBitti()
        // With no pending path there is no known target file to prepare or delete.
        if (yol == null) return@rememberLauncherForActivityResult
        val file = File(yol)
        // A cancelled or failed shot deletes its target file. runCatching swallows any failure of
        // the delete.
        if (!basarili) { runCatching { file.delete() }; return@rememberLauncherForActivityResult }
        isle { listOfNotNull(foto.kameradanHazirla(file)) }
    }

    // adım bağlamına ait bekleyen çekim dosyası varsa hazırlanır
    LaunchedEffect(adimBaglami) {
        // Keyed on adimBaglami, so this runs on first composition and again whenever the step
        // changes. With no step, there is nothing to look up.
        if (adimBaglami == null) return@LaunchedEffect
        // The step's unfinished capture is looked up on the IO dispatcher. When yarimKalanCekim
        // returns no file, nothing is prepared.
        val dosya = withContext(Dispatchers.IO) {
            yarimKalanCekimBekleyen(foto, adimBaglami, bekleyenYol)
        } ?: return@LaunchedEffect
        isle { listOfNotNull(foto.kameradanHazirla(dosya)) }
    }

    /**
     * Binds kameraAc to this composition's launcher, text and state, so both the permission
     * callback and kameraTikla open the camera the same way.
     */
    fun kamerayiAc() = kameraAc(foto, adimBaglami, kameraLauncher, metin, hata, bekleyenYol)

    /**
     * If permission is granted, the camera opens at once; if refused, the dialog offering settings
     * or the gallery is shown.
     */
    val izinLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { verildi -> if (verildi) kamerayiAc() else izinReddedildi.value = true }

    /** Çoklu galeri seçici; tek seferde seçilebilecek sayı en az 2. */
    val galeriLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(tekSeferde?.coerceAtLeast(2) ?: 10)
    ) { liste ->
        galeriSonucu(liste)
    }
    /** Yalnız bir fotoğraf hakkı kaldığında kullanılan tekli seçici. */
    val tekGaleriLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        galeriSonucu(listOfNotNull(uri))
    }

    /**
     * The explanation is shown before the system permission prompt; only its confirm button
     * launches the CAMERA request.
     */
    if (izinAciklama.value) AlertDialog(
        onDismissRequest = { izinAciklama.value = false },
        confirmButton = {
            TextButton(onClick = {
                izinAciklama.value = false
                izinLauncher.launch(Manifest.permission.CAMERA)
            }) { DevamMetni(metin) }
        },
        dismissButton = {
            TextButton(onClick = { izinAciklama.value = false }) { VazgecMetni(metin) }
        },
        icon = { Icon(Icons.Outlined.PhotoCamera, contentDescription = null) },
        title = { Text(metin.kameraIzniBaslik) },
        text = { Text(metin.kameraIzniAciklama) },
    )

    /**
     * Shown after the permission is refused. Confirm opens this app's details page in system
     * settings.
     */
    if (izinReddedildi.value) AlertDialog(
        onDismissRequest = { izinReddedildi.value = false },
        confirmButton = {
            TextButton(onClick = {
                izinReddedildi.value = false
                runCatching {
                    // NEW_TASK lets startActivity work from a non-Activity context. runCatching
                    // absorbs a failure to start settings.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.packageName),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }) { AyarlariAcMetni(metin) }
        },
        dismissButton = {
            // izin reddedildiğinde kameranın yerine galeri sunulur
            TextButton(onClick = {
                izinReddedildi.value = false
                val istek = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                runCatching<Unit> {
                    // Reads guncelKalan because this lambda may outlive the composition that built
                    // it. No limit (null) falls through to the multi-picker.
                    when {
                        guncelKalan.value == 0 ->
                            hata.value = metin.fotoSiniriDoldu(sinir ?: 0)
                        // Exactly one slot left uses the single picker, since the multi-item
                        // contract needs a maximum of at least 2, the same reason the
                        // multi-picker's count is coerced to 2.
                        guncelKalan.value == 1 ->
                            tekGaleriLauncher.launch(istek)
                        else -> galeriLauncher.launch(istek)
                    }
                }
            }) { GaleridenSecMetni(metin) }
        },
        title = { Text(metin.kameraIzniBaslik) },
        text = { Text(metin.kameraIzniReddedildi) },
    )

    /**
     * Remembered with the values it reads, so a new lambda is built only when one of them changes.
     * The limit check comes first, then the permission check. Without permission, the explanation
     * dialog is shown rather than requesting at once.
     */
    val kameraTikla: () -> Unit = remember(kalan, sinir, metin, context, foto, adimBaglami, kameraLauncher) {
        {
            when {
                // sınır dolmuşsa kamera açılmaz
                kalan != null && kalan <= 0 ->
                    hata.value = metin.fotoSiniriDoldu(sinir ?: 0)
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED -> kamerayiAc()
                else -> izinAciklama.value = true
            }
        }
    }
    /**
     * Clears any old error before opening a picker.
     */
    val galeriTikla: () -> Unit = remember(kalan, sinir, metin, tekGaleriLauncher, galeriLauncher) {
        {
            hata.value = null
            val istek = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            try {
                when {
                    // Example: sinir 5 and mevcut 5 give kalan 0 and only the limit message; kalan
                    // 1 opens the single picker; kalan null or 2 and above opens the multi-picker.
                    kalan != null && kalan <= 0 -> hata.value = metin.fotoSiniriDoldu(sinir ?: 0)
                    kalan == 1 -> tekGaleriLauncher.launch(istek)
                    else -> galeriLauncher.launch(istek)
                }
            } catch (e: Exception) {
                // A picker that cannot be launched, for example when no activity handles the
                // request, is reported with the camera-failure text.
                hata.value = metin.kameraAcilamadi
            }
        }
    }
    /**
     * Reading isleniyor.value and hata.value here subscribes this composable to them. The caller
     * recomposes and receives a fresh snapshot when they change.
     */
    return FotoCekici(kameraTikla, galeriTikla, isleniyor.value, hata.value, kalan, sinir)
}

private fun kameraAc(
    foto: Foto,
    adim: Pair<String, String>?,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    metin: Metin,
    hata: MutableState<String?>,
    bekleyenYol: MutableState<String?>,
) {
    // Clears the previous error before each new camera attempt.
    hata.value = null
    // Without a step, both parts of the step are passed as null. The returned Uri is the output
    // target given to TakePicture, and the file is the same location on disk.
    val (file, uri) = foto.kameraHedefi(adim?.first, adim?.second)
    // sonuç döndüğünde işlenmek üzere hedefin yolu saklanır
    bekleyenYol.value = file.absolutePath
    try {
        // launch can throw when no camera activity is available. The handler below undoes the
        // saved path and the target file.
        launcher.launch(uri)
    } catch (e: Exception) {
        // kamera açılamadı: hedef dosya silinir
        bekleyenYol.value = null
        file.delete()
        hata.value = metin.kameraAcilamadi
    }
}

/**
 * Kamera ve galeri düğmeleri; altında işleniyor göstergesi, kalan hak bilgisi ve hata.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FotoDugmeleri(cekici: FotoCekici, modifier: Modifier = Modifier) {
    val metin = LocalMetin.current
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) makes both buttons share the row equally, and FlowRow wraps them when
            // space runs out. Both are disabled while isleniyor is set, so no new pick starts
            // during preparation.
            Button(
                onClick = cekici.kamera,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                enabled = !cekici.isleniyor,
                shape = MaterialTheme.shapes.large,
            ) { FotoCekDugmesiIcerigi(metin) }
            OutlinedButton(
                onClick = cekici.galeri,
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                enabled = !cekici.isleniyor,
                shape = MaterialTheme.shapes.large,
            ) { GaleridenSecDugmesiIcerigi(metin) }
        }
        if (cekici.isleniyor) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(metin.fotoIsleniyor, Modifier.padding(start = 8.dp), fontSize = 14.sp)
            }
        }
        val kalan = cekici.kalan
        val sinir = cekici.sinir
        // Example with sinir 5: kalan 5 shows nothing, kalan 2 shows fotoKalan(2, 5), and kalan 0
        // shows the limit message. Without a limit, nothing is shown.
        val bilgi = if (kalan != null && sinir != null) {
            when {
                kalan <= 0 -> metin.fotoSiniriDoldu(sinir)
                kalan < sinir -> metin.fotoKalan(kalan, sinir)
                else -> null
            }
        } else null
        // hata aynı metni zaten gösteriyorsa bilgi tekrarlanmaz
        bilgi?.takeIf { it != cekici.hata }?.let {
            // Orange only when kalan is exactly 0.
            Text(
                it,
                color = if (kalan == 0) Turuncu
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        // Errors always come last and use the theme's error colour.
        cekici.hata?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
        }
    }
}

/**
 * Yerel dosyadaki resmi arka planda [enUzun]'a yakın boyuta küçülterek gösterir;
 * yüklenene kadar kamera simgesi görünür.
 */
@Composable
fun YerelResim(yol: String, modifier: Modifier, enUzun: Int = 256, kirp: Boolean = true) {
    // Keyed on yol and enUzun, so the decode restarts when either changes. The value stays null
    // while loading or if decoding throws, and the camera icon remains.
    val bmp by produceState<Bitmap?>(null, yol, enUzun) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // önce boyut okunur, uzun kenar enUzun'a inene kadar örnekleme ikiye katlanır
                val olcu = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The bounds-only pass fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(yol, olcu)
                var ornek = 1
                // Halves until one more halving would drop the long side below enUzun, so the
                // decoded long side ends up between enUzun and about twice enUzun. Example:
                // 4000×3000 with enUzun 256 gives 2000, 1000, 500, then stops at ornek 8. An
                // enUzun of 0 or less decodes at full size.
                while (enUzun > 0 && maxOf(olcu.outWidth, olcu.outHeight) / (ornek * 2) >= enUzun) ornek *= 2
                BitmapFactory.decodeFile(yol, BitmapFactory.Options().apply { inSampleSize = ornek })
            }.getOrNull()
        }
    }
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val so the null check smart-casts.
        val resim = bmp
        if (resim != null) {
            Image(
                resim.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (kirp) ContentScale.Crop else ContentScale.Fit,
            )
        } else {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
        }
    }
}

/**
 * Fotoğraf ögesinin küçük resmi; köşedeki işaret durumu gösterir
 * (hata, gönderildi, bekliyor). Dokununca [tikla] çağrılır.
 */
@Composable
fun FotoKucukResim(o: FotoOgesi, tikla: () -> Unit) {
    Box(
        modifier = Modifier.size(88.dp).clickable(onClick = tikla),
        contentAlignment = Alignment.TopStart,
    ) {
        YerelResim(o.yol, Modifier.fillMaxSize())
        // Error takes precedence over sent, and anything neither failed nor sent is shown as
        // waiting.
        val (isaret, renk) = when {
            o.hata != null -> "⚠" to Kirmizi
            o.gitti != null -> "✓" to Yesil
            else -> "⏳" to Turuncu
        }
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
                .size(26.dp).background(Color.White, CircleShape)
                .border(2.dp, renk, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(isaret, color = renk, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Fotoğraf ögelerini yatay kaydırılan küçük resimler olarak gösterir; altında
 * sayı özeti ve reddedilenlerin nedenleri yer alır. Dokunulan öge büyük açılır.
 */
@Composable
fun FotoSeridi(l: List<FotoOgesi>) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    // Holds the thumbnail opened in the large view; null means no dialog.
    val secili = remember { mutableStateOf<FotoOgesi?>(null) }
    // An empty list draws neither the strip nor the dialog.
    if (l.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            l.forEach { ogesi -> FotoKucukResim(ogesi) { secili.value = ogesi } }
        }
        // The summary turns orange while any item is still waiting.
        val bekleyen = l.count { it.bekliyor }
        Text(
            metin.fotoSayisi(l.size, bekleyen),
            color = if (bekleyen > 0) Turuncu
                else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // reddedilen fotoğrafların nedenleri
        l.filter { it.hata != null }.forEach { ret ->
            Text(
                "⚠ ${metin.fotoReddedildi}: ${metin.hata(ret.hata)}",
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            )
        }
    }
    secili.value?.let { ogesi ->
        val durum = when {
            // The status line uses the same precedence as the thumbnail badge.
            ogesi.hata != null -> "⚠ ${metin.hata(ogesi.hata)}"
            ogesi.gitti != null -> "✓ ${metin.fotoGitti}"
            else -> "⏳ ${metin.fotoBekliyor}"
        }
        // Deleting goes through Foto by id and closes the dialog. Sent items get no delete button
        // because sil is null.
        BuyukFoto(
            ogesi.yol, durum,
            // gönderilmiş fotoğraf silinemez
            sil = if (ogesi.gitti == null) {
                { Foto.al(context).sil(ogesi.id); secili.value = null }
            } else null,
            kapat = { secili.value = null },
        )
    }
}

/**
 * Seçilmiş dosyalar için küçük resim serisi: köşedeki düğme dosyayı kaldırır,
 * resme dokununca büyük görünüm açılır.
 */
@Composable
fun SeciliFotolar(
    l: List<File>,
    kaldir: (File) -> Unit,
) {
    if (l.isEmpty()) return
    val secili = remember { mutableStateOf<File?>(null) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        l.forEach { file ->
            Box(modifier = Modifier.size(88.dp)) {
                // Tapping the image opens the large view for that file.
                YerelResim(
                    file.absolutePath,
                    Modifier.fillMaxSize().clickable { secili.value = file },
                )
                // The corner button only calls the caller's kaldir; what happens to the file is up
                // to the caller.
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).padding(2.dp)
                        .size(30.dp)
                        .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                        .clickable { kaldir(file) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Close, LocalMetin.current.sil,
                        modifier = Modifier.size(18.dp), tint = Color.White,
                    )
                }
            }
        }
    }
    // In the large view, delete removes the file through kaldir and closes the dialog in one step.
    secili.value?.let { file ->
        BuyukFoto(
            file.absolutePath, durum = null,
            sil = { kaldir(file); secili.value = null },
            kapat = { secili.value = null },
        )
    }
}

/**
 * Fotoğrafın büyük hâli, varsa durum metni, isteğe bağlı "sil" ve "kapat" düğmeleri.
 */
@Composable
fun BuyukFoto(yol: String, durum: String?, sil: (() -> Unit)?, kapat: () -> Unit) {
    val metin = LocalMetin.current
    // A tap outside or the back button calls kapat, like the close button.
    Dialog(onDismissRequest = kapat) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Decoded near 1200 px on the long side and fitted rather than cropped, so the whole
            // photo is visible.
            YerelResim(
                yol, Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 480.dp),
                enUzun = 1200, kirp = false,
            )
            if (durum != null) Text(durum, fontSize = 14.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The delete button appears only when the caller supplies sil.
                if (sil != null) TextButton(onClick = sil) { BuyukFotoSilMetni(metin) }
                TextButton(onClick = kapat) { BuyukFotoKapatMetni(metin) }
            }
        }
    }
}

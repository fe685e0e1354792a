/*
 * Builds the driver's entry flow in Compose: a two-stage sign-in screen, a location disclosure
 * screen that reports accept or decline, and a permission wizard. The sign-in screen keeps each
 * field in a state holder and passes the holders, not their values, to the suspend helpers
 * firmaCozumleIslemi and girisYapIslemi, which run in the screen's remembered coroutine scope.
 * Those helpers write results and errors back into the same holders and clear the busy flag in
 * finally. The firm stage ends by setting the firm name, which switches the screen to the driver
 * form; the driver stage needs the firm API address stored by the first stage. The wizard rereads
 * a permission summary on each resume and after each launcher result, and calls onBitti once every
 * permission is granted.
 */
package com.obbelor.driver.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Giriş ekranı + konum açıklaması + izin sihirbazı. Metinler [LocalMetin]
 *  üzerinden seçili dilde gelir. */

/** Büyük, tam-genişlik birincil eylem düğmesi (parmak dostu) — meşgulken ilerleme
 *  göstergesi gösterir. */
@Composable
fun BuyukDugme(metin: String, modifier: Modifier = Modifier, enabled: Boolean = true,
               mesgul: Boolean = false, onClick: () -> Unit) {
    // Disabling the button while mesgul is true keeps a second tap from starting another request
    // while one is running. The full width and the 58 dp minimum height are appended to the
    // caller's modifier, so they apply even when a modifier is passed.
    Button(onClick = onClick, modifier = modifier.fillMaxWidth().heightIn(min = 58.dp),
        enabled = enabled && !mesgul, shape = MaterialTheme.shapes.large) {
        // While busy, the label is swapped for a 22 dp spinner instead of being shown beside it.
        if (mesgul) CircularProgressIndicator(modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp)
        else Text(metin, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the firm form while firmaAdi is null and the driver form otherwise. onGirisBasarili is
 * never called here directly; girisYapIslemi calls it only after a sign-in succeeds.
 */
@Composable
fun GirisEkrani(hata: String?, onGirisBasarili: () -> Unit) {
    val ctx = LocalContext.current
    val metin = LocalMetin.current
    val yerel = remember { Yerel(ctx) }
    val depo = remember { Depo.al(ctx) }
    val kapsam = rememberCoroutineScope()
    // iki aşama: kurulu firma yoksa firma formu, varsa sürücü giriş formu.
    val firmaKoduDurumu = rememberSaveable { mutableStateOf(yerel.alanAdi ?: "") }
    // The field starts from the stored alanAdi, so a domain resolved earlier is prefilled.
    var firmaKodu by firmaKoduDurumu
    // A stored firm name is used only when a firm API address is also stored; otherwise firmaAdi
    // starts as null and the firm form is shown.
    val firmaAdiDurumu = rememberSaveable {
        mutableStateOf(if (yerel.firmaApi != null) yerel.firmaAdi else null)
    }
    var firmaAdi by firmaAdiDurumu
    val kullaniciDurumu = rememberSaveable { mutableStateOf("") }
    var kullanici by kullaniciDurumu
    // Unlike the saveable fields above, the password uses plain remember, so it is not kept in
    // saved instance state and is lost when the activity is recreated.
    val parolaDurumu = remember { mutableStateOf("") }
    var parola by parolaDurumu
    val parolaGoster = remember { mutableStateOf(false) }
    // Both forms share this busy flag. The helpers reset it in finally, so it returns to false on
    // success and on failure alike.
    val mesgulDurumu = remember { mutableStateOf(false) }
    var mesgul by mesgulDurumu
    // hataMetni is cleared on every field edit and on every submit, so an error stays visible only
    // until the user changes something.
    val hataMetni = remember { mutableStateOf<String?>(null) }

    // imePadding together with verticalScroll lets the lower fields and the button be scrolled
    // above the soft keyboard.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(40.dp))
        // başlık: kurulu firma varsa firmanın adı + ürün adı · sürücü; yoksa ürün adı.
        firmaAdi?.let {
            Text(it, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary, lineHeight = 38.sp)
            Text("Rotanet \u00b7 ${metin.surucu}", fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        } ?: run {
            Text("Rotanet", fontSize = 32.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary)
            Text(metin.surucu, fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        DilSecici()

        // This error comes from the caller and is shown in a card. Unlike hataMetni, editing a
        // field does not clear it.
        hata?.let {
            Card {
                Text(it, modifier = Modifier.padding(14.dp), color = Turuncu)
            }
        }
        Spacer(Modifier.height(8.dp))

        // Which form is shown depends only on firmaAdi: firmaCozumleIslemi sets it on success, and
        // the "başka firma" button sets it back to null.
        if (firmaAdi == null) {
            // --- FİRMA FORMU: yalnız firmanın alan adı.
            Text(metin.firmaAlani, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = firmaKodu,
                onValueChange = { firmaKodu = it; hataMetni.value = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(metin.firmaOrnek) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next),
                singleLine = true,
            )
            // The button needs at least two characters after trimming. For example, " a " trims to
            // "a" and keeps the button disabled, while "ab" enables it.
            BuyukDugme(metin = metin.devam, enabled = firmaKodu.trim().length >= 2,
                mesgul = mesgul, onClick = {
                    mesgul = true; hataMetni.value = null
                    kapsam.launch {
                        // The holders themselves are passed, so once the suspend call returns the
                        // helper can write the firm name, the error and the busy flag, and
                        // recomposition picks up the new values.
                        firmaCozumleIslemi(depo, yerel, metin, firmaKoduDurumu, firmaAdiDurumu,
                            hataMetni, mesgulDurumu)
                    }
                })
        } else {
            // --- SÜRÜCÜ FORMU: kullanıcı adı + şifre; "başka firma" firma seçimini
            // sıfırlar.
            OutlinedTextField(value = kullanici,
                onValueChange = { kullanici = it; hataMetni.value = null },
                modifier = Modifier.fillMaxWidth(), label = { Text(metin.kullaniciAdi) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true)
            // The trailing icon toggles parolaGoster. That flag both switches the field between
            // masked and plain text and picks the eye icon drawn by GirisEkraniSifreIkonu.
            OutlinedTextField(value = parola,
                onValueChange = { parola = it; hataMetni.value = null },
                modifier = Modifier.fillMaxWidth(), label = { Text(metin.sifre) },
                trailingIcon = { IconButton(onClick = { parolaGoster.value = !parolaGoster.value }) {
                    GirisEkraniSifreIkonu(metin, parolaGoster) } },
                visualTransformation = if (parolaGoster.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done),
                singleLine = true)

            // The button is enabled when the user name has a non-blank character and the password
            // is non-empty. Only the password's length is checked, so a password of spaces counts.
            BuyukDugme(metin = metin.girisYap,
                enabled = kullanici.isNotBlank() && parola.length > 0,
                mesgul = mesgul, onClick = {
                    mesgul = true; hataMetni.value = null
                    kapsam.launch {
                        // As with the company form, `hataMetni` and `mesgul` are handed over as
                        // states. `onGirisBasarili` is passed along for `girisYapIslemi` to call.
                        girisYapIslemi(yerel, metin, depo, onGirisBasarili, kullaniciDurumu,
                            parolaDurumu, ctx, hataMetni, mesgulDurumu)
                    }
                })

            // Setting firmaAdi to null returns to the firm form. firmaApi is cleared in storage as
            // well, so girisYapIslemi stops at its onceFirma check until a firm is resolved again.
            // firmaKodu keeps its value, so the previous domain stays in the field.
            TextButton(onClick = { firmaAdi = null; yerel.firmaApi = null }) {
                Text(metin.baskaFirma)
            }
        }
        // Errors raised by either form appear here below the buttons.
        hataMetni.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Konum izni istenmeden önce gösterilen açıklama ekranı; sürücü kabul eder ya da
 *  reddeder. */
@Composable
fun KonumAciklamaEkrani(onKarar: (Boolean) -> Unit) {
    val metin = LocalMetin.current
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Icon(Icons.Outlined.LocationOn, contentDescription = null,
            modifier = Modifier.size(52.dp),
            tint = MaterialTheme.colorScheme.primary)
        Text(metin.aciklamaBaslik, modifier = Modifier.padding(top = 12.dp),
            fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
        Card(modifier = Modifier.padding(top = 20.dp)) {
            Column(modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start) {
                Text(metin.aciklama1, fontSize = 15.sp, lineHeight = 22.sp)
                Text(metin.aciklama2, fontSize = 15.sp, lineHeight = 22.sp)
                Text(metin.aciklamaEn,
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic, lineHeight = 19.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
        // `onKarar(true)` means the driver accepted. The outlined button below reports `false`.
        BuyukDugme(metin.kabulEdiyorum, onClick = { onKarar(true) })
        // The decline button spans the full width with a 52 dp minimum height, against 58 dp for
        // the accept button above it.
        OutlinedButton(onClick = { onKarar(false) },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 52.dp)) {
            Text(metin.hayirTesekkurler)
        }
    }
}

/** İzin sihirbazı: her izin için kısa açıklama + "izin ver". */
@Composable
fun IzinlerEkrani(onBitti: () -> Unit) {
    val ctx = LocalContext.current
    val metin = LocalMetin.current
    // ozet is a snapshot from Izinler.oku and is not observed. It changes only where this screen
    // rereads it: on resume and in each launcher's result callback.
    var ozet by remember { mutableStateOf(Izinler.oku(ctx)) }
    LifecycleResumeEffect(Unit) {         // sistem ayarından döndükçe yenile
        // Duraklatma ya da atılma sırasında yapılacak bir iş yoktur.
        ozet = Izinler.oku(ctx); onPauseOrDispose {}
    }
    // Every launcher ignores the result it receives and rereads the whole summary, so the rows
    // show the current grant state whatever the dialog returned.
    val izinIstegi = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { ozet = Izinler.oku(ctx) }
    val tekIstek = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { ozet = Izinler.oku(ctx) }
    // The result code from the opened screen is not used; the summary is simply reread when the
    // user comes back.
    val ayarGit = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { ozet = Izinler.oku(ctx) }
    // Keyed on `tamam`, so `onBitti` runs when every permission becomes granted. It also runs at
    // first composition if they were already granted.
    LaunchedEffect(ozet.tamam) { if (ozet.tamam) onBitti() }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(metin.izinBaslik, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(metin.izinAlt, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Fine and coarse location are requested together in a single dialog.
        IzinSatiri(Icons.Outlined.MyLocation, metin.kesinKonum, metin.kesinKonumAlt,
            ozet.konum) {
            izinIstegi.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        IzinSatiri(Icons.Outlined.LocationOn, metin.herZaman, metin.herZamanAlt,
            ozet.arkaPlan) {
            // Background location is asked for only after foreground location is granted. While
            // konum is false, tapping this row requests fine and coarse location; a later tap
            // requests background. Once konum is true, the tap does nothing below SDK 29.
            if (!ozet.konum) izinIstegi.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            else if (Build.VERSION.SDK_INT >= 29)
                tekIstek.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        IzinSatiri(Icons.Outlined.Notifications, metin.bildirim, metin.bildirimAlt,
            ozet.bildirim) {
            // Below SDK 33 the tap does nothing, since POST_NOTIFICATIONS is a runtime permission
            // only from API 33.
            if (Build.VERSION.SDK_INT >= 33)
                tekIstek.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The battery row launches the intent from Izinler.pilIstegi through ayarGit, and the row
        // is rechecked when control returns.
        IzinSatiri(Icons.Outlined.BatteryFull, metin.pil, metin.pilAlt,
            ozet.pil) { ayarGit.launch(Izinler.pilIstegi(ctx)) }

        // Opens the intent from Izinler.uygulamaAyarlari through ayarGit, so the summary is reread
        // on return as well.
        TextButton(onClick = {
                ayarGit.launch(Izinler.uygulamaAyarlari(ctx))
        }) { Text(metin.pencereAcilmiyor) }

        Spacer(Modifier.height(8.dp))
        // Both labels call `onBitti`, so the user can move on without granting everything.
        BuyukDugme(if (ozet.tamam) metin.devam else metin.sonra, onClick = onBitti)
    }
}

/**
 * Draws one card per permission: an icon, a title and a description, followed by a check mark when
 * tamam is true or an izinVer label otherwise.
 */
@Composable
private fun IzinSatiri(ikon: ImageVector, baslik: String, alt: String,
                       tamam: Boolean, tikla: () -> Unit) {
    val metin = LocalMetin.current
    // Taps on a granted row are ignored: the card stays clickable, but tikla runs only while tamam
    // is false.
    Card(onClick = { if (!tamam) tikla() }, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(ikon, contentDescription = null,
                tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text column the space left between the icon and the status, so
            // long texts wrap instead of pushing the status aside.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
                horizontalAlignment = Alignment.Start) {
                Text(baslik, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(alt, fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (tamam) Icon(Icons.Outlined.CheckCircle, contentDescription = metin.verildi,
                tint = Yesil)
            else Text(metin.izinVer, color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Resolves the entered domain through depo.api.firmaCozumle. On success it stores the domain, the
 * firm name and the API address, then sets firmaDurum, which switches GirisEkrani to the driver
 * form. If firmaCozumle throws, nothing is written, and the exception message goes into hata. The
 * busy flag is cleared in finally on both paths.
 */
private suspend fun firmaCozumleIslemi(
    depo: Depo,
    yerel: Yerel,
    m: Metin,
    alan: MutableState<String>,
    firmaDurum: MutableState<String?>,
    hata: MutableState<String?>,
    mesgul: MutableState<Boolean>
) {
    try {
        val r = depo.api.firmaCozumle(alan.value)
        // Only the stored copy is normalized. An input of " Ornek " is stored as "ornek", while
        // the call above received the text exactly as typed.
        yerel.alanAdi = alan.value.trim().lowercase()
        yerel.firmaAdi = r.ad
        yerel.firmaApi = r.apiUrl
        // The screen state is set last, after storage, so the driver form appears only once
        // firmaApi has been stored for girisYapIslemi.
        firmaDurum.value = r.ad
    } catch (e: Exception) {
        // When the exception has no message, the localized baglanilamadi text is shown instead.
        hata.value = e.message ?: m.baglanilamadi
    } finally {
        mesgul.value = false
    }
}

/**
 * Signs in with the stored firm API address and the entered credentials, and writes the new
 * session on Dispatchers.IO. Back on the calling context it stores the driver name, clears the
 * password and calls girildi. Any exception, including a missing firm, becomes text in hata, and
 * mesgul is cleared in finally.
 */
private suspend fun girisYapIslemi(
    yerel: Yerel,
    m: Metin,
    depo: Depo,
    girildi: () -> Unit,
    kimlik: MutableState<String>,
    sifre: MutableState<String>,
    c: Context,
    hata: MutableState<String?>,
    mesgul: MutableState<Boolean>
) {
    try {
        // Without a stored firm API address, sign-in fails before any network call, and the catch
        // block shows the onceFirma text.
        val api = yerel.firmaApi ?: throw IllegalStateException(m.onceFirma)
        val r = depo.api.girisYap(api, kimlik.value, sifre.value)
        // Kayıtlı oturum başka bir kullanıcıya aitse önbellek temizlenir,
        // ardından yeni oturum ayarları yazılır ve sayaçlar yenilenir.
        withContext(Dispatchers.IO) {
            val eski = Konum.oturumOku(c).kullanici
            // The cache is cleared only when a previous session has a user and that user differs
            // from the new one. With no stored user, or the same user signing in again, the cache
            // is kept.
            if (eski != null && eski != r.kullaniciId) depo.onbellekTemizle()
            Konum.ayarGuncelle(c, Konum.Ayarlar(api, r.token, r.kullaniciId))
            depo.sayaclariYenile()
        }
        yerel.surucuAdi = r.ad
        // Only the password is cleared; the user name stays in kimlik. girildi runs last, after
        // the IO block has finished, so a failure in any earlier step skips it.
        sifre.value = ""
        girildi()
    } catch (e: Exception) {
        hata.value = e.message ?: m.girisBasarisiz
    } finally {
        mesgul.value = false
    }
}

/**
 * The icon follows sifreGoster: a crossed-out eye while the password is visible, an open eye while
 * it is masked. The description text is the same in both states.
 */
@Composable
private fun GirisEkraniSifreIkonu(
    m: Metin,
    sifreGoster: MutableState<Boolean>
) {
    Icon(
        if (sifreGoster.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = m.sifreGoster
    )
}

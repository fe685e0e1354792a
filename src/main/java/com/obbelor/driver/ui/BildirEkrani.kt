/*
 * Fleet report form: the driver picks a kind (fuel, damage, fine, expense, service need), fills in
 * that kind's fields and photos, and FiloBildirimi.gonder queues the report. When the company has
 * no fleet module the screen shows that instead; demo mode still works then.
 */
package com.obbelor.driver.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.FiloTuru
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.Sohbet
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Bildirim türünün görünen adı. */
fun filoTuruAdi(m: Metin, t: FiloTuru): String = when (t) {
    FiloTuru.YAKIT -> m.tYakit
    FiloTuru.HASAR -> m.tHasar
    FiloTuru.CEZA -> m.tCeza
    FiloTuru.GIDER -> m.tGider
    FiloTuru.ARIZA -> m.tAriza
}

private fun filoTuruAlt(m: Metin, t: FiloTuru): String = when (t) {
    FiloTuru.YAKIT -> m.tYakitAlt
    FiloTuru.HASAR -> m.tHasarAlt
    FiloTuru.CEZA -> m.tCezaAlt
    FiloTuru.GIDER -> m.tGiderAlt
    FiloTuru.ARIZA -> m.tArizaAlt
}

/** Formun bir metin alanı: payload anahtarı, etiketi, sayı mı, zorunlu mu. */
private class Alan(val anahtar: String, val etiket: (Metin) -> String, val sayi: Boolean, val zorunlu: Boolean)

private fun alanlar(t: FiloTuru): List<Alan> = when (t) {
    FiloTuru.YAKIT -> listOf(
        Alan("amount", { it.tutar }, true, true), Alan("liters", { it.litre }, true, true),
        Alan("odometer_km", { it.km }, true, false), Alan("station", { it.istasyon }, false, false))
    FiloTuru.HASAR -> listOf(
        Alan("description", { it.hasarAciklama }, false, true), Alan("location", { it.yer }, false, false),
        Alan("other_party", { it.karsiTaraf }, false, false))
    FiloTuru.CEZA -> listOf(
        Alan("amount", { it.tutar }, true, true), Alan("article", { it.madde }, false, false),
        Alan("location", { it.yer }, false, false))
    FiloTuru.GIDER -> listOf(
        Alan("amount", { it.tutar }, true, true), Alan("location", { it.yer }, false, false))
    FiloTuru.ARIZA -> listOf(
        Alan("description", { it.arizaAciklama }, false, true), Alan("odometer_km", { it.km }, true, false),
        Alan("estimated_cost", { it.tahminiMaliyet }, true, false))
} + Alan("note", { it.notEtiket }, false, false)

private fun sayiOku(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

@Composable
fun BildirEkrani(onGeri: () -> Unit, onBildirimler: () -> Unit, onHata: () -> Unit) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    val filo = remember { FiloBildirimi.al(context) }
    val foto = remember { Foto.al(context) }
    val scope = rememberCoroutineScope()
    val destekYok by filo.destekYok.collectAsState()
    val arac by filo.arac.collectAsState()
    val demo = remember { Demo.aktif(context) }

    var tur by remember { mutableStateOf<FiloTuru?>(null) }
    val degerler = remember { mutableStateMapOf<String, String>() }
    val depoFull = remember { mutableStateOf(false) }
    val kategoriDurumu = remember { mutableStateOf("") }
    val acilDurumu = remember { mutableStateOf(false) }
    var ihlalMs by remember { mutableStateOf<Long?>(null) }
    var tebligMs by remember { mutableStateOf<Long?>(null) }
    val fotolar = remember { mutableStateListOf<File>() }
    val gitti = remember { mutableStateOf(false) }
    // Alan hataları ilk gönderme denemesinden sonra gösterilir.
    var denendi by remember { mutableStateOf(false) }
    var mesgul by remember { mutableStateOf(false) }
    var hata by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { filo.tazeleYerel() } }
    // Çekilen ama gönderilmemiş fotoğrafları çöpe atar. Ekran çıkarken çalışır; gönderim
    // yapıldıysa dokunmaz.
    DisposableEffect(Unit) {
        onDispose {
            // Reads gitti only at dispose time, so files are kept if gitti was set true before the
            // screen left.
            if (!gitti.value) fotolar.forEach { foto.dosyayiAt(it) }
        }
    }
    val cekici = rememberFotoCekici(hazir = { fotolar.addAll(it) })

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onGeri) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = metin.geri)
            }
            Text(metin.bildir, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onBildirimler) { Text(metin.bildirimlerim) }
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val t = tur
            when {
                // Filo modülü kapalı: demo değilse form yerine açıklama.
                destekYok && !demo -> Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(metin.filoKapali, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(metin.filoKapaliAlt, fontSize = 14.sp)
                    }
                }
                t == null -> {
                    Text(metin.bildirAlt, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    FiloTuru.entries.forEach { secenek ->
                        Card(onClick = { tur = secenek; denendi = false; hata = null }, modifier = Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(secenek.ikon, fontSize = 28.sp)
                                Column(Modifier.padding(start = 14.dp)) {
                                    Text(filoTuruAdi(metin, secenek), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                    Text(filoTuruAlt(metin, secenek), fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${t.ikon} ${filoTuruAdi(metin, t)}", Modifier.weight(1f),
                            fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        TextButton(onClick = { tur = null }) { Text(metin.degistir) }
                    }
                    if (demo) Text(metin.demoBildirim, color = Turuncu, fontSize = 14.sp)
                    // Araç sunucudaki zimmetten gelir; yoksa ofis seçer.
                    Text(arac?.let { a -> "${metin.arac}: ${listOfNotNull(a.plaka, a.model).joinToString(" · ")}" }
                        ?: metin.aracYok, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

                    if (t == FiloTuru.CEZA) {
                        TarihSatiri(metin.ihlalTarihi, ihlalMs, saatli = true,
                            hata = if (denendi && ihlalMs == null) metin.zorunluAlan else null) { ihlalMs = it }
                        TarihSatiri("${metin.tebligTarihi} ${metin.istegeBagliEk}", tebligMs, saatli = false,
                            hata = if (tebligOnceMi(ihlalMs, tebligMs)) metin.tebligOnce else null) { tebligMs = it }
                    }
                    if (t == FiloTuru.GIDER) {
                        Text(metin.kategori, fontWeight = FontWeight.SemiBold,
                            color = if (denendi && kategoriDurumu.value.isEmpty()) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KategoriChipleri(kategoriDurumu, metin)
                        }
                    }
                    if (t == FiloTuru.ARIZA) {
                        Text(metin.aciliyet, fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            AcilChipleri(acilDurumu, metin)
                        }
                    }
                    alanlar(t).forEach { a ->
                        val deger = degerler[a.anahtar] ?: ""
                        val alanHatasi = when {
                            a.zorunlu && deger.isBlank() -> if (denendi) metin.zorunluAlan else null
                            a.sayi && deger.isNotBlank() && sayiOku(deger) == null -> metin.gecersizSayi
                            else -> null
                        }
                        OutlinedTextField(
                            value = deger,
                            onValueChange = { degerler[a.anahtar] = it; hata = null },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (a.zorunlu) a.etiket(metin) else "${a.etiket(metin)} ${metin.istegeBagliEk}") },
                            isError = alanHatasi != null,
                            supportingText = alanHatasi?.let { { Text(it) } },
                            keyboardOptions = KeyboardOptions(keyboardType = if (a.sayi) KeyboardType.Decimal else KeyboardType.Text),
                            singleLine = a.sayi,
                        )
                    }
                    if (t == FiloTuru.YAKIT) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = depoFull.value, onCheckedChange = { depoFull.value = it })
                            Text(metin.depoFull)
                        }
                    }

                    Text(when (t) {
                        FiloTuru.YAKIT, FiloTuru.GIDER -> metin.fFis
                        FiloTuru.HASAR -> metin.fHasar
                        FiloTuru.CEZA -> metin.fCeza
                        FiloTuru.ARIZA -> metin.fAriza
                    }, fontWeight = FontWeight.SemiBold)
                    FotoDugmeleri(cekici)
                    SeciliFotolar(fotolar) { fotolar.remove(it); foto.dosyayiAt(it) }

                    hata?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    BuyukDugme(metin.gonder, mesgul = mesgul) {
                        denendi = true
                        val eksik = alanlar(t).any { a ->
                            val d = degerler[a.anahtar] ?: ""
                            (a.zorunlu && d.isBlank()) || (a.sayi && d.isNotBlank() && sayiOku(d) == null)
                        } || (t == FiloTuru.CEZA && ihlalMs == null) ||
                            (t == FiloTuru.GIDER && kategoriDurumu.value.isEmpty())
                        if (eksik || tebligOnceMi(ihlalMs, tebligMs)) {
                            hata = if (eksik) metin.eksikAlan else metin.tebligOnce
                            return@BuyukDugme
                        }
                        val payload = JSONObject()
                        alanlar(t).forEach { a ->
                            degerler[a.anahtar]?.trim()?.takeIf { it.isNotEmpty() }?.let { d ->
                                payload.put(a.anahtar, if (a.sayi) sayiOku(d) else d)
                            }
                        }
                        when (t) {
                            FiloTuru.YAKIT -> payload.put("full_tank", depoFull.value)
                            FiloTuru.CEZA -> {
                                payload.put("violation_at", Sohbet.isoYaz(ihlalMs!!))
                                tebligMs?.let { payload.put("notified_at", Sohbet.isoYaz(it)) }
                            }
                            FiloTuru.GIDER -> payload.put("category", kategoriDurumu.value)
                            FiloTuru.ARIZA -> payload.put("urgency", if (acilDurumu.value) "URGENT" else "NORMAL")
                            FiloTuru.HASAR -> {}
                        }
                        mesgul = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { filo.gonder(t, arac, payload, fotolar.toList(), demo) }
                                gitti.value = true
                                onBildirimler()
                            } catch (_: OturumHatasi) {
                                onHata()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                hata = e.message ?: metin.gonderilemedi
                            } finally {
                                mesgul = false
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Tebliğ tarihi ceza gününden önceyse true (tebliğ yalnız gün olarak seçilir). */
private fun tebligOnceMi(ihlal: Long?, teblig: Long?): Boolean {
    if (ihlal == null || teblig == null) return false
    val gun = Calendar.getInstance().apply {
        timeInMillis = ihlal
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return teblig < gun.timeInMillis
}

/** Tarih (isteğe göre saatle) seçimi: "Değiştir" sistem seçicisini açar, "Kaldır" boşaltır. */
@Composable
private fun TarihSatiri(baslik: String, ms: Long?, saatli: Boolean, hata: String?, degisti: (Long?) -> Unit) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    Column {
        Text(baslik, fontWeight = FontWeight.SemiBold,
            color = if (hata != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val bicim = if (saatli) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                else DateFormat.getDateInstance(DateFormat.MEDIUM)
            Text(ms?.let { bicim.format(Date(it)) } ?: metin.tarih, Modifier.weight(1f),
                color = if (ms == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
            TextButton(onClick = {
                val c = Calendar.getInstance().apply { ms?.let { timeInMillis = it } }
                DatePickerDialog(context, { _, y, ay, gun ->
                    c.set(y, ay, gun)
                    if (saatli) {
                        TimePickerDialog(context, { _, saat, dk ->
                            c.set(Calendar.HOUR_OF_DAY, saat); c.set(Calendar.MINUTE, dk)
                            degisti(c.timeInMillis)
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
                    } else {
                        c.set(Calendar.HOUR_OF_DAY, 12); c.set(Calendar.MINUTE, 0)
                        degisti(c.timeInMillis)
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            }) { Text(metin.degistir) }
            if (ms != null) TextButton(onClick = { degisti(null) }) { Text(metin.kaldir) }
        }
        hata?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    }
}

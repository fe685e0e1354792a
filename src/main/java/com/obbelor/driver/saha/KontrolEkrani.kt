/*
 * The pre-trip check: the checklist from /saha/driver/checklist, one card per item (OK or
 * problem, with a note and photos for a problem), the odometer, and the recent checks from
 * /saha/driver/pretrip. Sending goes through kontrolGonderimi; its reply shows the outcome.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Kirmizi
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.str
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Kontrol maddesi için "Tamam" / "Sorun var" seçimi; seçim [secim]'e yazılır. */
@Composable
internal fun SecimSecenekleri(deger: Boolean?, key: String, secim: SnapshotStateMap<String, Boolean>, m: SahaMetin) {
    // Each chip writes its own value for the item's key; tapping a selected chip again writes the
    // same value, so an answered item can't return to unanswered.
    FilterChip(selected = deger == true, onClick = { secim[key] = true }, label = { Text("✓ ${m.tamam}") })
    FilterChip(selected = deger == false, onClick = { secim[key] = false }, label = { Text("✗ ${m.sorun}") })
}

/** Zemin rengi verilebilen kart. */
@Composable
private fun Kutu(zemin: Color?, content: @Composable ColumnScope.() -> Unit) {
    // A null background falls back to the theme's surface colour, which is how unanswered items
    // look.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = zemin ?: MaterialTheme.colorScheme.surface),
    ) {
        // The caller's content is laid out in a padded column with 8 dp between children.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Kontrol listesini ve son kontrolleri okur. Liste alınamazsa [yuklenemedi] kurulur; son
 * kontroller alınamazsa boş kalır.
 */
private suspend fun kontrolYukle(
    api: Api, oturumDustu: () -> Unit,
    kalemler: MutableState<List<JSONObject>?>, plaka: MutableState<String?>,
    gecmis: MutableState<List<JSONObject>>, yuklenemedi: MutableState<Boolean>,
) {
    // The checklist and the plate come from one reply; the history request runs only after this
    // one succeeds.
    try {
        val j = api.istek("GET", "/saha/driver/checklist")
        val a = j.getJSONArray("items")
        // The plate is read with str, and its null result makes the screen show the no-vehicle
        // text.
        plaka.value = j.str("plate")
        kalemler.value = (0 until a.length()).map { a.getJSONObject(it) }
        // A successful load clears any earlier failure flag, which removes the retry view.
        yuklenemedi.value = false
    } catch (e: OturumHatasi) {
        // Returning here skips the history request once the session has ended.
        oturumDustu(); return
    } catch (e: Exception) {
        // kalemler is left unchanged, null on the first load, and with the flag set the screen
        // offers a retry instead of the progress bar.
        yuklenemedi.value = true; return
    }
    // History failures other than a session failure are ignored, and gecmis keeps its previous
    // value.
    try {
        val a = api.istek("GET", "/saha/driver/pretrip").getJSONArray("items")
        gecmis.value = (0 until a.length()).map { a.getJSONObject(it) }
    } catch (e: OturumHatasi) {
        oturumDustu()
    } catch (e: Exception) {
    }
}

/**
 * Loading fills kalemler, plaka and gecmis; answers, notes and photos are kept per item key in
 * three maps; sending passes all of them with the odometer to kontrolGonderimi, whose reply in
 * bitti replaces the form with the outcome.
 */
@Composable
fun KontrolEkrani(onGeri: () -> Unit, onHata: () -> Unit) {
    val c = LocalContext.current
    val m = sahaM
    val api = remember { Api(c) }
    val scope = rememberCoroutineScope()
    // Aynı ekranda yeniden gönderim aynı client_id ile gider.
    val cid = remember { "knt-" + UUID.randomUUID() }
    // null means not loaded yet, which is different from an empty checklist and decides between
    // the progress bar and the list.
    val kalemler = remember { mutableStateOf<List<JSONObject>?>(null) }
    val plaka = remember { mutableStateOf<String?>(null) }
    val gecmis = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val yuklenemedi = remember { mutableStateOf(false) }
    // The three maps are keyed by each item's "key" string; a key absent from secim means the item
    // is unanswered.
    val secim = remember { mutableStateMapOf<String, Boolean>() }
    val notlar = remember { mutableStateMapOf<String, String>() }
    val fotolar = remember { mutableStateMapOf<String, List<File>>() }
    // Holds only digits, because the field's change handler filters everything else out.
    val km = remember { mutableStateOf("") }
    val gonderiliyor = remember { mutableStateOf(false) }
    val hata = remember { mutableStateOf("") }
    // The server's reply to a send; once non-null it takes over the whole screen.
    val bitti = remember { mutableStateOf<JSONObject?>(null) }
    var eksikUyari by remember { mutableStateOf(false) }
    // Incrementing this restarts the load effect, which is how the retry button reloads.
    var deneme by remember { mutableIntStateOf(0) }

    // Keyed on deneme, so it runs on entry and again after each retry.
    LaunchedEffect(deneme) { kontrolYukle(api, onHata, kalemler, plaka, gecmis, yuklenemedi) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row {
            IconButton(onClick = onGeri) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = Gorunum.m.geri)
            }
            Column {
                Text(m.kontrolBaslik, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(m.kontrolAlt, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        val sonuc = bitti.value
        val liste = kalemler.value
        // The outcome view is checked first, so after a send the list is no longer shown even
        // though it is still loaded.
        if (sonuc != null) {
            // Gönderildi: sorunsuz, sorunlu ya da kritik sorunlu.
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The headline comes from the local answers, not the reply: any item marked false
                // shows the problem text, and only "critical" is read from the server.
                Text(
                    if (secim.values.any { !it }) m.kontrolSorunlu else m.kontrolTamam,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
                if (sonuc.optBoolean("critical")) Text(m.kontrolKritik, color = Kirmizi, fontWeight = FontWeight.Bold)
                Button(onClick = onGeri, modifier = Modifier.fillMaxWidth()) { Text(m.tamam) }
            }
            return@Column
        }
        // Without a checklist, the failure flag decides between the retry view and the progress
        // bar.
        if (liste == null) {
            if (yuklenemedi.value) {
                Column(Modifier.padding(24.dp)) {
                    Text(m.yuklenemedi, color = Kirmizi)
                    // Clearing the flag before bumping deneme makes the progress bar show while
                    // the reload runs.
                    TextButton(onClick = { yuklenemedi.value = false; deneme++ }) { Text(m.tekrarDene) }
                }
            } else LinearProgressIndicator(Modifier.fillMaxWidth())
            return@Column
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                val p = plaka.value
                // A null plate means no vehicle came with the checklist, and a notice is shown
                // instead.
                if (p != null) Text("🚛 $p", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                else Text(m.aracYok, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item {
                // Non-digit characters are dropped as they are typed; for example, pasting "12.345
                // km" stores "12345".
                OutlinedTextField(
                    km.value, { km.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(m.km) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
            // Item keys come from "key" and have to be unique, since LazyColumn rejects duplicate
            // keys.
            items(liste, key = { it.optString("key") }) {
                val key = it.optString("key")
                // durum stays null until the key has an entry in secim, and reading the snapshot map here
                // recomposes the card when its answer changes.
                val durum = secim[key]
                // Light green when marked OK, light red when marked faulty, no background when unanswered
                Kutu(
                    zemin = when (durum) { true -> Color(0xFFECFDF5); false -> Color(0xFFFEF2F2); null -> null },
                ) {
                    // The card gets the shared maps and writes answers, notes and photos straight
                    // into them under this item's key.
                    KontrolSatiri(kontrol = it, deger = durum, notlar = notlar, key = key, m = m, fotolar = fotolar, secim = secim)
                }
            }
            // The warnings and the send button sit in one list item, so they scroll with the
            // checklist.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (eksikUyari) Text(m.kontrolEksik, color = Kirmizi)
                    if (hata.value.isNotEmpty()) Text(hata.value, color = Kirmizi)
                    // The button stays disabled while gonderiliyor is true, which blocks a second
                    // send while one is running.
                    Button(
                        onClick = {
                            // Her madde işaretlenmeden gönderilmez.
                            eksikUyari = liste.any { k -> secim[k.optString("key")] == null }
                            if (eksikUyari) return@Button
                            hata.value = ""
                            gonderiliyor.value = true
                            scope.launch {
                                // The send runs in the screen's coroutine scope with the same
                                // client id every time, together with all per-item maps and the
                                // reply and error states it fills.
                                kontrolGonderimi(api, cid, liste, secim, notlar, fotolar, km, gonderiliyor, hata, bitti, onHata, c)
                            }
                        },
                        enabled = !gonderiliyor.value,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) { Text(if (gonderiliyor.value) m.yukleniyor else m.kontrolGonder) }
                }
            }
            // The history heading and rows appear only when at least one earlier check came back.
            if (gecmis.value.isNotEmpty()) {
                item { SonKontrollerMetni(m) }
                items(gecmis.value) {
                    // A missing or zero issue_count reads as 0 and shows m.sorunsuz, while a count of 3 shows
                    // m.sorunSayisi(3).
                    Text(
                        "${tarihSaat(it.str("at"))} · ${if (it.optInt("issue_count") == 0) m.sorunsuz else m.sorunSayisi(it.optInt("issue_count"))}",
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

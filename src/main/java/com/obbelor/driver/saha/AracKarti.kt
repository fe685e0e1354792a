/*
 * Shows the driver's current truck and trailer on a card and lets them pick different ones.
 * AracKarti fetches the current pair from /saha/driver/vehicles whenever anahtar changes, and
 * hides itself until that succeeds. Tapping the card opens AracSecDialog, which loads the option
 * lists, filters them by a normalized plate search and holds the picks in two MutableState
 * objects. Saving hands those states to kaydet, which posts only the changed ids and, on success,
 * calls back so the card adopts the new pair and sends notification keys again. All server JSON
 * becomes AracSecenek through secenek.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Kirmizi
import com.obbelor.driver.ui.Yesil
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.OturumHatasi
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Turns one vehicle object from the server into an AracSecenek, or null when the object is null or
 * its id is missing or JSON null. A blank holder is also turned into null, and available defaults
 * to true when the key is absent.
 */
private fun secenek(j: JSONObject?): AracSecenek? {
    if (j == null || j.isNull("id")) return null
    return AracSecenek(
        id = j.getString("id"),
        plaka = j.optString("plate"),
        model = if (j.isNull("brand_model")) null else j.optString("brand_model"),
        sahip = if (j.isNull("holder")) null else j.optString("holder").ifBlank { null },
        musait = j.optBoolean("available", true),
    )
}

/** Mobilde aktif çekici + treyleri gösterir; dokununca değiştirme diyaloğu açar. */
@Composable
fun AracKarti(anahtar: Int, oturumDustu: () -> Unit) {
    val ctx = LocalContext.current
    val m = sahaM
    // Remembered so the same Api instance serves the card, the dialog and the post-save call
    // across recompositions.
    val api = remember { Api(ctx) }
    val scope = rememberCoroutineScope()
    var cekici by remember { mutableStateOf<AracSecenek?>(null) }
    var treyler by remember { mutableStateOf<AracSecenek?>(null) }
    var acik by remember { mutableStateOf(false) }
    // null = hâlâ sorgulanıyor; false = özellik kapalı (404/403) → karttan komple gizle
    var yuklendi by remember { mutableStateOf<Boolean?>(null) }
    var bilgi by remember { mutableStateOf<String?>(null) }

    // A session error logs the driver out and 404 or 403 marks the feature off. Any other failure
    // leaves yuklendi null, so the card stays hidden until anahtar changes and the load runs
    // again.
    suspend fun yukle() {
        try {
            val j = api.istek("GET", "/saha/driver/vehicles")
            cekici = secenek(j.optJSONObject("truck"))
            treyler = secenek(j.optJSONObject("trailer"))
            yuklendi = true
        } catch (e: OturumHatasi) { oturumDustu()
        } catch (e: ApiHatasi) { if (e.kod == 404 || e.kod == 403) yuklendi = false
        } catch (e: Exception) {}
    }

    // Reruns yukle each time the caller passes a new anahtar, so bumping that value refreshes the
    // card.
    LaunchedEffect(anahtar) { yukle() }

    // Placed after every remember and LaunchedEffect call, so those run on each composition even
    // while the card is hidden.
    if (yuklendi != true) return

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable { acik = true },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(m.uzerimdekiArac, fontSize = 12.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
                // A missing truck shows its placeholder in red, while a missing trailer below
                // keeps the normal color.
                Text("🚛 ${cekici?.plaka ?: m.cekiciSecilmedi}", fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    color = if (cekici == null) Kirmizi else MaterialTheme.colorScheme.onPrimaryContainer)
                Text("🚚 ${treyler?.plaka ?: m.treylerYok}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            TextButton(onClick = { acik = true }) { Text(m.degistir, fontWeight = FontWeight.Bold) }
        }
    }
    // Set only after a successful save and never cleared here, so the confirmation stays for as
    // long as the card is composed.
    bilgi?.let { Text(it, fontSize = 12.sp, color = Yesil, modifier = Modifier.padding(horizontal = 20.dp)) }

    if (acik) {
        // On save the card adopts the chosen pair directly instead of refetching it. It then
        // closes the dialog and re-sends notification keys in the card's own scope, which outlives
        // the dialog's scope.
        AracSecDialog(
            api = api, cekici = cekici, treyler = treyler, oturumDustu = oturumDustu,
            kapat = { acik = false },
            kaydedildi = { c, t ->
                cekici = c; treyler = t; acik = false
                bilgi = m.aracGuncellendi
                scope.launch { api.bildirimAnahtarlariniGonder(ctx) }
            },
        )
    }
}

/**
 * Picker dialog seeded with the current pair. cekici and treyler stay the baseline for deciding
 * whether anything changed, while secC and secT hold the edits.
 */
@Composable
private fun AracSecDialog(
    api: Api, cekici: AracSecenek?, treyler: AracSecenek?, oturumDustu: () -> Unit,
    kapat: () -> Unit, kaydedildi: (AracSecenek?, AracSecenek?) -> Unit,
) {
    val m = sahaM
    val kapsam = rememberCoroutineScope()
    // null = seçenekler hâlâ yükleniyor
    var cekiciler by remember { mutableStateOf<List<AracSecenek>?>(null) }
    // Starts empty rather than null, so only the truck tab can show the loading spinner.
    var treylerler by remember { mutableStateOf<List<AracSecenek>>(emptyList()) }
    // Kept as MutableState objects rather than delegates so they can be handed to kaydet, which
    // reads the picks inside the coroutine.
    val secC = remember { mutableStateOf(cekici) }
    val secT = remember { mutableStateOf(treyler) }
    // 0 = çekiciler, 1 = treylerler
    val sekme = remember { mutableStateOf(0) }
    val ara = remember { mutableStateOf("") }
    val hata = remember { mutableStateOf<String?>(null) }
    val kaydediliyor = remember { mutableStateOf(false) }

    // Fetches both option lists once per opening of the dialog. On failure cekiciler stays null,
    // so the truck tab keeps its spinner while the message shows below.
    LaunchedEffect(Unit) {
        try {
            val j = api.istek("GET", "/saha/driver/vehicles/options")
            val t = j.getJSONArray("trucks")
            val r = j.getJSONArray("trailers")
            cekiciler = (0 until t.length()).mapNotNull { secenek(t.getJSONObject(it)) }
            treylerler = (0 until r.length()).mapNotNull { secenek(r.getJSONObject(it)) }
        } catch (e: OturumHatasi) { oturumDustu()
        } catch (e: Exception) { hata.value = e.message }
    }

    // Plaka araması için: büyük harfe çevir, yalnızca harf ve rakamları bırak
    val norm = remember { { s: String -> s.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() } } }

    // Save is enabled only while no save is running and at least one id differs from the baseline.
    // For example, changing the truck from a to b gives true, but picking b and then a again gives
    // false. Dismissing only calls kapat.
    AlertDialog(
        onDismissRequest = kapat,
        confirmButton = {
            val degisti = !kaydediliyor.value &&
                (secC.value?.id != cekici?.id || secT.value?.id != treyler?.id)
            TextButton(
                onClick = {
                    kaydediliyor.value = true
                    hata.value = null
                    kapsam.launch {
                        kaydet(cekici, treyler, api, kaydedildi, oturumDustu, secC, secT, hata, kaydediliyor)
                    }
                },
                enabled = degisti,
            ) { Text(m.kaydet) }
        },
        dismissButton = {
            TextButton(onClick = kapat) { Text(Gorunum.m.vazgec) }
        },
        title = { Text(m.aracSec) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(m.aracUyari, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With nothing picked, the truck chip shows just the icon, whereas the trailer
                    // chip falls back to treylerYok.
                    FilterChip(
                        selected = sekme.value == 0,
                        onClick = { sekme.value = 0 },
                        label = { Text("🚛 ${secC.value?.plaka ?: ""}") },
                    )
                    FilterChip(
                        selected = sekme.value == 1,
                        onClick = { sekme.value = 1 },
                        label = { Text("🚚 ${secT.value?.plaka ?: m.treylerYok}") },
                    )
                }
                OutlinedTextField(
                    value = ara.value,
                    onValueChange = { ara.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(m.plakaAra) },
                    singleLine = true,
                )
                // liste is null only on the truck tab before the options arrive. Both sides go
                // through norm, which uppercases with Locale.ROOT so the device language does not
                // change casing, then keeps only letters and digits. For example, plate 34 abc 12
                // becomes 34ABC12, and a search of 34 Ab becomes 34AB, so they match.
                val liste = (if (sekme.value == 0) cekiciler else treylerler)
                    ?.filter { ara.value.isBlank() || norm(it.plaka).contains(norm(ara.value)) }
                if (liste == null) {
                    CircularProgressIndicator()
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Only the trailer tab has an explicit no-trailer row, which clears secT.
                        // A truck cannot be deselected from the list.
                        if (sekme.value == 1) {
                            item { TreylerYokSatiri(secT, m) }
                        }
                        // Ids are used as LazyColumn keys, so they must be unique within each
                        // list. A vehicle held by another driver is shown but cannot be picked.
                        items(liste, key = { it.id }) { a ->
                            AracSecenekSatiri(a, sekme, secC, secT, ara, m)
                        }
                    }
                }
                // Errors from loading and from saving share this single line.
                hata.value?.let { Text(it, color = Kirmizi, fontSize = 13.sp) }
            }
        },
    )
}

/**
 * Sends only the fields whose id changed, using JSON null to clear a selection. For example, with
 * the truck unchanged and the trailer moved from one to none, the body is {"trailer_id": null}.
 */
private suspend fun kaydet(
    cekici: AracSecenek?, treyler: AracSecenek?, api: Api,
    kaydedildi: (AracSecenek?, AracSecenek?) -> Unit, oturumDustu: () -> Unit,
    secC: MutableState<AracSecenek?>, secT: MutableState<AracSecenek?>,
    hata: MutableState<String?>, kaydediliyor: MutableState<Boolean>,
) {
    try {
        val govde = JSONObject()
        if (secC.value?.id != cekici?.id) govde.put("truck_id", secC.value?.id ?: JSONObject.NULL)
        if (secT.value?.id != treyler?.id) govde.put("trailer_id", secT.value?.id ?: JSONObject.NULL)
        api.istek("POST", "/saha/driver/vehicles", govde)
        // Reached only if the POST did not throw, and reports the current picks so the card
        // updates.
        kaydedildi(secC.value, secT.value)
    } catch (e: OturumHatasi) {
        // Caught before the generic Exception, so an expired session logs the driver out instead
        // of appearing as error text.
        oturumDustu()
    } catch (e: Exception) {
        hata.value = e.message
    } finally {
        // Runs after both success and failure, so the save button can be enabled again.
        kaydediliyor.value = false
    }
}

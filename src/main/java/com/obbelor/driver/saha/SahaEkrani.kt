/*
 * The field hub: the handovers waiting for the driver's signature and those already signed (from
 * /saha/driver/handovers), and the entries of the pre-trip check and the training. Each module
 * shows only while Ozellikler has it enabled.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Kirmizi
import com.obbelor.driver.ui.Yesil
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.ApiHatasi
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.Ozellikler
import com.obbelor.driver.veri.str
import org.json.JSONObject

/**
 * Tutanakları yükler. 404/403 modülün bu filoda kapalı olduğunu söyler: liste boş kalır.
 * Oturum hatası [oturumDustu]'ya, diğer hatalar [hata]'ya gider.
 */
internal suspend fun sahaEkraniYukle(
    api: Api, oturumDustu: () -> Unit, hata: MutableState<String?>, liste: MutableState<List<JSONObject>?>,
) {
    // The list is replaced only on a full successful read, and that also clears any error text.
    try {
        val a = api.istek("GET", "/saha/driver/handovers").getJSONArray("items")
        liste.value = (0 until a.length()).map { a.getJSONObject(it) }
        hata.value = null
    } catch (e: OturumHatasi) {
        oturumDustu()
    } catch (e: ApiHatasi) {
        // Any other API status shows its error text; on 404 or 403 the empty list also stops the
        // progress bar, while hata keeps what it held before.
        if (e.kod == 404 || e.kod == 403) liste.value = emptyList() else hata.value = hataMetni(e)
    } catch (e: Exception) {
        // Failures other than the session and API errors are shown as text too, and the list is
        // left as it was.
        hata.value = hataMetni(e)
    }
}

/*
 * Suspending wrapper that passes the API, the session-drop callback, and the error and list states
 * unchanged to sahaEkraniYukle.
 */
private suspend fun sahaEkraniYukleBaslat(api: Api, oturumDustu: () -> Unit, hata: MutableState<String?>, liste: MutableState<List<JSONObject>?>) = sahaEkraniYukle(api, oturumDustu, hata, liste)

/**
 * Modules come from Ozellikler; the handover list is loaded only when that module is on and is
 * split by status into waiting and signed sections, with the check and training entries above
 * them.
 */
@Composable
fun SahaEkrani(
    onGeri: () -> Unit,
    onZimmet: (String) -> Unit,
    onKontrol: () -> Unit,
    onEgitim: () -> Unit,
    onHata: () -> Unit,
) {
    val context = LocalContext.current
    val m = sahaM
    val api = remember { Api(context) }
    // acik is null until the features are known; it is treated as an empty set, so no module shows
    // yet.
    val acik by Ozellikler.acik.collectAsState()
    val moduller = acik ?: emptySet()
    val zimmetVar = Ozellikler.ZIMMET in moduller
    // null = tutanaklar henüz yüklenmedi
    val liste = remember { mutableStateOf<List<JSONObject>?>(null) }
    val hata = remember { mutableStateOf<String?>(null) }

    // Runs once per entry into the screen and asks Ozellikler to refresh, which may turn modules
    // on or off through acik.
    LaunchedEffect(Unit) { Ozellikler.yenile(context) }
    // Ekrana her girişte (imzadan dönüşte de) tutanaklar yeniden okunur.
    LaunchedEffect(zimmetVar) { if (zimmetVar) sahaEkraniYukleBaslat(api, onHata, hata, liste) }

    // Before the first load this is an empty list, so both sections start empty.
    val tutanaklar = liste.value.orEmpty()
    // Example: statuses IMZA_BEKLIYOR, ONAY_BEKLIYOR and a missing one put the first in the
    // waiting list and the other two in the signed list; every handover lands in exactly one.
    val bekleyenler = tutanaklar.filter { it.optString("status") == "IMZA_BEKLIYOR" }
    val imzalananlar = tutanaklar.filter { it.optString("status") != "IMZA_BEKLIYOR" }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onGeri) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = Gorunum.m.geri)
            }
            Text(m.baslik, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The bar shows only while the module is on, nothing is loaded and no error is shown; an
        // error hides it.
        if (zimmetVar && liste.value == null && hata.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each module entry is added only when its flag is in the set, so with an empty set no
            // entries appear.
            if (Ozellikler.KONTROL in moduller) item {
                SahaGiris("✅ ${m.kontrolBaslik}", m.kontrolAlt, onKontrol)
            }
            if (Ozellikler.EGITIM in moduller) item {
                SahaGiris("🎓 ${m.egitimBaslik}", m.egitimAlt, onEgitim)
            }
            if (zimmetVar) {
                // Yükleme hatası kırmızı satırda gösterilir.
                hata.value?.let { mesaj -> item { Text(text = mesaj, color = Kirmizi) } }
                item { Text(m.imzaBekleyen, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
                // The "none waiting" line waits for a completed load, so it doesn't flash while
                // loading.
                if (liste.value != null && bekleyenler.isEmpty()) item {
                    Text(
                        m.imzaBekleyenYok,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Rows are keyed by "id"; the two sections are disjoint, so a repeated key can
                // only come from a repeated id in the reply.
                items(bekleyenler, key = { it.optString("id") }) { TutanakSatiri(it, m, onZimmet) }
                if (imzalananlar.isNotEmpty()) {
                    item { Text(m.imzaladiklarim, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
                    // The signed section and its heading appear only when there is at least one
                    // signed handover.
                    items(imzalananlar, key = { it.optString("id") }) { TutanakSatiri(it, m, onZimmet) }
                }
            }
        }
    }
}

/** Modül girişi: başlık ve alt metinli kart. */
@Composable
private fun SahaGiris(baslik: String, alt: String, tikla: () -> Unit) {
    // The card uses the theme's primary container colours so module entries stand apart from
    // handover rows.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = tikla),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(baslik, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text(alt, fontSize = 13.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** Tek tutanak: tür, plaka, tarih; imzalanmışsa işaretli. Dokununca tutanak açılır. */
@Composable
private fun TutanakSatiri(t: JSONObject, m: SahaMetin, zimmetAc: (String) -> Unit) {
    // Only IMZA_BEKLIYOR counts as waiting; any other or missing status gets the signed mark.
    val bekliyor = t.optString("status") == "IMZA_BEKLIYOR"
    Card(
        // getString throws if "id" is missing.
        modifier = Modifier.fillMaxWidth().clickable { zimmetAc(t.getString("id")) },
    ) {
        Column(Modifier.padding(14.dp)) {
            // listOfNotNull drops the plate when str gives null; for example, type "IADE" with a
            // plate joins the return label and the plate with " · ", and without a plate only the
            // label remains.
            Text(
                listOfNotNull(if (t.optString("type") == "IADE") m.iade else m.teslim, t.str("plate")).joinToString(" · "),
                fontWeight = FontWeight.SemiBold,
            )
            // The date line appears only when "created_at" is present and is formatted by
            // tarihSaat.
            t.str("created_at")?.let { Text(tarihSaat(it), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The check mark is shown for every non-waiting status, including ones still awaiting
            // office approval.
            if (!bekliyor) Text("✓ ${m.imzalandi}", fontSize = 12.sp, color = Yesil)
        }
    }
}

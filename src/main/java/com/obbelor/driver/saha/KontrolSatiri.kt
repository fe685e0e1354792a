/*
 * Shows one check from a JSON object as its label, hint and answer choices. Only when the answer
 * is false does it add a note field and photo capture, storing their results under key in the
 * shared notlar and fotolar maps.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbelor.driver.ui.FotoDugmeleri
import com.obbelor.driver.ui.SeciliFotolar
import com.obbelor.driver.ui.rememberFotoCekici

import java.io.File

import org.json.JSONObject

@Composable
fun KontrolSatiri(
    kontrol: JSONObject,
    deger: Boolean?,
    notlar: SnapshotStateMap<String, String>,
    key: String,
    m: SahaMetin,
    fotolar: SnapshotStateMap<String, List<File>>,
    secim: SnapshotStateMap<String, Boolean>
) {
    // optString returns an empty string when the field is absent, so a missing label or hint shows
    // blank text instead of throwing.
    Text(kontrol.optString("label"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(
        kontrol.optString("ipucu"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecimSecenekleri(deger, key, secim, m)
    }
    // A failed check asks for a note and photos
    if (deger == false) {
        // Both null and true hide this block, but nothing here clears notlar or fotolar, so
        // earlier input reappears if the answer returns to false.
        OutlinedTextField(
            notlar[key] ?: "",
            remember(key) { { yeni: String -> notlar[key] = yeni } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(m.sorunNotu) }
        )
        // Each callback builds a new list with + or - and writes it back, so the snapshot map
        // registers a change and recomposes; remember(key) rebuilds the callbacks only when key
        // changes.
        val ck = rememberFotoCekici(
            hazir = remember(key) {
                { dosyalar: List<File> -> fotolar[key] = (fotolar[key] ?: emptyList()) + dosyalar }
            }
        )
        Text(m.fotoEkle, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        FotoDugmeleri(ck)
        SeciliFotolar(
            fotolar[key] ?: emptyList(),
            remember(key) {
                { dosya: File -> fotolar[key] = (fotolar[key] ?: emptyList()) - dosya }
            }
        )
    }
}

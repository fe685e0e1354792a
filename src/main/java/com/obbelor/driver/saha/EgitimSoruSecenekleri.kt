/*
 * Shows one training question: a 1-based position counter, the question text and one radio row per
 * option. Tapping a row or its button writes that option index into cevaplar under soruIndex, and
 * the selected state is read back from the same map, so recomposition shows the choice.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun SoruSecenekleri(
    metin: SahaMetin,
    soruIndex: Int,
    sorular: List<JSONObject>,
    q: JSONObject,
    cevaplar: SnapshotStateMap<Int, Int>,
) {
    Text(
        text = metin.soruSayac(soruIndex + 1, sorular.size),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
    Text(text = q.optString("question"), fontWeight = FontWeight.SemiBold)
    val options = q.optJSONArray("options")
    // A missing options array gives zero rows, so the options!! below is never reached when it is
    // null.
    for (idx in 0 until (options?.length() ?: 0)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { cevaplar[soruIndex] = idx },
        ) {
            RadioButton(
                selected = cevaplar[soruIndex] == idx,
                onClick = { cevaplar[soruIndex] = idx },
            )
            Text(options!!.getString(idx))
        }
    }
}

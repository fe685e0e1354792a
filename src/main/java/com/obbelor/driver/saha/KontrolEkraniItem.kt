/*
 * Draws one checklist card. It reads the item's key, looks up the stored answer for that key in
 * secim, tints the container by that answer, and hands the same shared state maps to the card
 * content so edits there update this card.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

import org.json.JSONObject

private class KontrolEkraniItem(private val items: List<Any?>, private val secim: SnapshotStateMap<String, Boolean>, private val notlar: SnapshotStateMap<String, String>, private val m: SahaMetin, private val fotolar: SnapshotStateMap<String, Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, p2: Int) {
        val it = items[p2] as JSONObject
        val key = it.optString("key")
        // durum stays null until the key has an entry in secim, and reading the snapshot map here
        // recomposes the card when its answer changes.
        val durum = secim[key]
        // Light green when marked OK, light red when marked faulty, no background when unanswered
        Kutu(
        zemin = when (durum) { true -> Color(0xFFECFDF5); false -> Color(0xFFFEF2F2); null -> null },
    ) {
            KontrolEkraniKartIcerik(it = it, durum = durum, notlar = notlar, key = key, m = m, fotolar = fotolar, secim = secim)
        }
    }
}

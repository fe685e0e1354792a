/*
 * Renders one history row as a formatted timestamp from the "at" field, followed by either the
 * no-issue label or an issue count.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import org.json.JSONObject

private class KontrolEkraniListeItem(private val items: List<Any?>, private val m: SahaMetin) {
    @Composable
    operator fun invoke(scope: LazyItemScope, p2: Int) {
        // The cast throws if an item is not a JSONObject.
        val it = items[p2] as JSONObject
        // A missing or zero issue_count reads as 0 and shows m.sorunsuz, while a count of 3 shows
        // m.sorunSayisi(3).
        Text(
        "${tarihSaat(yazi(it, "at"))} · ${if (it.optInt("issue_count") == 0) m.sorunsuz else m.sorunSayisi(it.optInt("issue_count"))}",
        fontSize = 13.sp
    )
    }
}

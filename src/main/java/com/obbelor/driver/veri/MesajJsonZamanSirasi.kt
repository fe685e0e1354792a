package com.obbelor.driver.veri

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Mesaj JSON’larını "created_at" zamanına göre sıralar.
internal class MesajJsonZamanSirasi : Comparator<JSONObject> {
    /**
     * Null objects throw; order follows the millisecond values isoMs returns.
     */
    override fun compare(o: JSONObject?, o1: JSONObject?) = compareValues(Sohbet.isoMs(o!!.optString("created_at")), Sohbet.isoMs(o1!!.optString("created_at")));
}

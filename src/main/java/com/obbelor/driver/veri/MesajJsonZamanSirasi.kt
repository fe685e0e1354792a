/*
 * Compares message JSON objects by the millisecond values Sohbet.isoMs parses from their
 * timestamps.
 */
package com.obbelor.driver.veri

import org.json.JSONObject

// Mesaj JSON’larını "created_at" zamanına göre sıralar.
internal class MesajJsonZamanSirasi : Comparator<JSONObject> {
    /**
     * A null argument throws NullPointerException, so callers must pass only non-null objects.
     */
    override fun compare(a: JSONObject?, b: JSONObject?) = compareValues(Sohbet.isoMs(a!!.optString("created_at")), Sohbet.isoMs(b!!.optString("created_at")));
}

/*
 * Click handler that passes the item's "id" to zimmetAc.
 */
package com.obbelor.driver.saha

import org.json.JSONObject

private class SahaEkraniZimmetTikla(private val zimmetAc: (String) -> Unit, private val json: JSONObject) : () -> Unit {
    override fun invoke() {
        // getString throws if "id" is missing.
        zimmetAc(json.getString("id"))
    }
}

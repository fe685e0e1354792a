/*
 * Suspending wrapper that passes the API, the session-drop callback, and the error and list states
 * unchanged to sahaEkraniYukle.
 */
package com.obbelor.driver.saha

import androidx.compose.runtime.MutableState

import com.obbelor.driver.veri.Api

import org.json.JSONObject

private suspend fun sahaEkraniYukleBaslat(api: Api, oturumDustu: () -> Unit, hata: MutableState<String?>, liste: MutableState<List<JSONObject>?>) = sahaEkraniYukle(api, oturumDustu, hata, liste)

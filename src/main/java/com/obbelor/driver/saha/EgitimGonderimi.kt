/*
 * Sends a driver's answers for one training course and routes the outcome into Compose state: the
 * server reply into sonuc, a session failure to oturumDustu, any other failure as a message in
 * hata, and gonderiliyor back to false in every case.
 */
package com.obbelor.driver.saha

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.OturumHatasi
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun egitimSonucAyarla(sonuc: MutableState<JSONObject?>, yanit: JSONObject) {
    sonuc.value = yanit
}

internal fun egitimGonderiliyorAyarla(gonderiliyor: MutableState<Boolean>, yeniDeger: Boolean) {
    gonderiliyor.value = yeniDeger
}

internal fun egitimHataAyarla(hata: MutableState<String?>, mesaj: String) {
    hata.value = mesaj
}

/** Cevapları gönderir ve yanıtı sonuca yazar; cevapsız sorular -1 olarak gider. */
internal suspend fun egitimGonder(
    api: Api,
    k: JSONObject,
    sorular: List<JSONObject>,
    oturumDustu: () -> Unit,
    cevaplar: SnapshotStateMap<Int, Int>,
    sonuc: MutableState<JSONObject?>,
    hata: MutableState<String?>,
    gonderiliyor: MutableState<Boolean>,
) {
    try {
        val istek = JSONObject()
            .put("client_id", "egt-" + UUID.randomUUID())
            .put("course_key", k.optString("key"))
        // answers holds one entry per question index in order, -1 where unanswered: three
        // questions with only index 1 set to 2 give [-1, 2, -1]. A reply that is not JSON
        // throws and lands in the generic catch.
        egitimSonucAyarla(
            sonuc,
            api.istek(
                "POST",
                "/saha/driver/training",
                istek
                    .put("answers", JSONArray(sorular.indices.map { cevaplar[it] ?: -1 }))
                    .put("completed_at", simdiIso()),
            ),
        )
    } catch (_: OturumHatasi) {
        oturumDustu()
    } catch (e: Exception) {
        egitimHataAyarla(hata, hataMetni(e))
    } finally {
        egitimGonderiliyorAyarla(gonderiliyor, false)
    }
}

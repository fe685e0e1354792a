/*
 * Uploads the signature PNG, then posts a signing request for the handover record with identity
 * evidence, signature id, photo ids, changed item rows, acceptance, device name and optional
 * location. The server reply goes into sonucState, and local copies are saved on the IO
 * dispatcher. Session loss calls oturumDustu, other errors fill hataState, and gonderiliyorState
 * always ends false.
 */
package com.obbelor.driver.saha

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.OturumHatasi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Açık handover'ı imzala: id varligi + imza + taze foto + degismis satırlar (delta). */
internal suspend fun zimmetGonder(
    api: Api, kayitId: String, imzaPng: File, kimlik: Kimlik.Cip?,
    fotoIdler: Pair<String, String>?,
    fotolar: SnapshotStateList<YuklenenFoto>,
    orijinal: JSONObject,
    duzeltmeler: SnapshotStateMap<Int, Duzeltme>,
    oturumDustu: () -> Unit, context: Context,
    sonucState: MutableState<JSONObject?>,
    hataState: MutableState<String?>,
    gonderiliyorState: MutableState<Boolean>,
) {
    try {
        // The signature is uploaded first because its returned file_id goes into the body; if the
        // upload throws, nothing is posted.
        val yukleme = api.dosyaYukle("/files?record_id=$kayitId", imzaPng, "imza.png", "image/png")
        val imzaFileId = yukleme.getString("file_id")
        val body = JSONObject()
        when {
            // Chip data wins over ID photos; if both are null, neither identity field is sent.
            kimlik != null -> body.put("id_chip", JSONObject()
                .put("dg1", kimlik.dg1).put("sod", kimlik.sod)
                .put("read_at", kimlik.okunduAn).put("access", kimlik.erisim))
            fotoIdler != null -> body.put("id_photos", JSONArray(listOf(fotoIdler.first, fotoIdler.second)
                .map { JSONObject().put("file_id", it) }))
        }
        // Photos with a null fileId are skipped by mapNotNull.
        body.put("signature_file_id", imzaFileId)
        // Foto listesi koklu `photos:[{file_id}]` alaninda gider.
        body.put("photos", JSONArray(fotolar.mapNotNull { it.fileId }.map { JSONObject().put("file_id", it) }))
        // items: yalniz orijinalle FARKLI satirlar (delta).
        val items = degisenler(orijinal, duzeltmeler).map { (i, d) ->
            JSONObject().put("index", i).put("qty", d.adet).put("state", d.durum)
                .put("note", d.not ?: JSONObject.NULL)
        }
        // The device label is cut to 200 characters.
        body.put("items", JSONArray(items)).put("accept", true)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(200))
        // geo is added only when SonKonum returns a value.
        SonKonum.al(context)?.let { body.put("geo", it) }
        sonucState.value = api.istek("POST", "/saha/driver/handovers/$kayitId/sign", body)
        // Yerel kopya: imza PNG + foto dosyalari.
        withContext(Dispatchers.IO) { zimmetDosyalariKaydet(fotolar, imzaPng, context) }
    } catch (e: OturumHatasi) {
        // Session loss leaves hataState unchanged.
        oturumDustu()
    } catch (e: Exception) {
        hataState.value = hataMetni(e)
    } finally {
        // This runs on success and on every failure, so the sending flag is always cleared.
        gonderiliyorState.value = false
    }
}

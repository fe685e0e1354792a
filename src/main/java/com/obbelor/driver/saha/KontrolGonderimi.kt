/*
 * Builds a pre-trip check from the per-item Compose state, posts it, then uploads photos of failed
 * items against the returned record id and deletes them locally. Outcomes go back through the
 * state holders: bitti on success, hata with a message on other errors, oturumDustu on a session
 * error, and gonderiliyor is reset on every path.
 */
package com.obbelor.driver.saha

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.OturumHatasi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun kontrolGonderimi(
  api: Api, cid: String, kalemler: List<JSONObject>,
  secim: SnapshotStateMap<String, Boolean>,
  notlar: SnapshotStateMap<String, String>,
  fotolar: SnapshotStateMap<String, List<File>>,
  km: MutableState<String>,
  gonderiliyor: MutableState<Boolean>,
  hata: MutableState<String>,
  bitti: MutableState<JSONObject?>,
  oturumDustu: () -> Unit,
  c: Context,
) {
  try {
    val res = JSONArray(kalemler.map { k ->
      val key = k.optString("key")
      // An unanswered item (null) is sent as not ok, but its note is sent only when explicitly
      // marked false and non-blank.
      val ok = secim[key] == true
      JSONObject().put("key", key).put("ok", ok)
        .put("note", if (secim[key] == false && !notlar[key].isNullOrBlank()) notlar[key] else JSONObject.NULL)
    })
    // A km text that is not an integer, such as "12a" or empty, is sent as JSON null.
    val body = JSONObject().put("client_id", cid).put("at", simdiIso())
      .put("km", km.value.toIntOrNull() ?: JSONObject.NULL).put("results", res)
    // geo — konum yoksa alan hiç yazılmaz.
    SonKonum.al(c)?.let { body.put("geo", it) }
    val yanit = api.istek("POST", "/saha/driver/pretrip", body)
    // A missing id throws here, so no photos are uploaded and hata is set.
    val id = yanit.getString("id")
    // FOTOĞRAFLAR — arızalı kalemlerin fotoğrafı varsa yükle; biri gitmezse hiçbiri silinmez,
    // hata gösterilir ve kontrol yeniden gönderilebilir.
    var yuklenemedi: Throwable? = null
    fotolar.forEach { (key, liste) ->
      if (secim[key] == false) liste.forEach { f ->
        runCatching { api.dosyaYukle("/files?record_id=$id&field_key=$key", f, f.name, "image/jpeg") }
          .onFailure { yuklenemedi = it }
      }
    }
    yuklenemedi?.let { throw it }
    // Yükleme sonrası fotoğraflar IO üzerinde temizlenir.
    withContext(Dispatchers.IO) { fotolariTemizle(fotolar, c) }
    bitti.value = yanit
  } catch (_: OturumHatasi) { oturumDustu() } catch (e: Exception) { hata.value = hataMetni(e) } finally { gonderiliyor.value = false }
}

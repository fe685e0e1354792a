/*
 * Holds one photo upload job as an immutable record and converts it to and from a JSONObject so
 * the queue can be saved as JSON. json() writes absent optional fields as JSONObject.NULL, and the
 * companion json(o) reads them back, with defaults for name and mime type.
 */
package com.obbelor.driver.veri

import java.io.File

import org.json.JSONObject

/**
 * Fotoğraf kuyruğundaki tek iş. `gitti` ve `hata` ikisi de null ise iş hâlâ bekliyor.
 */
data class FotoOgesi(
    val id: String,
    val yol: String,
    val ad: String,
    val mime: String,
    val kayitId: String?,
    val adimId: String?,
    val bildirimCid: String?,
    val kullanici: String,
    val apiUrl: String,
    val an: Long,
    val gitti: Long? = null,
    val hata: String? = null,
    val eski: Boolean = false,
) {
    /**
     * A job stays pending until either a sent time or an error text is set.
     */
    val bekliyor: Boolean get() = gitti == null && hata == null
    val dosya: File get() = File(yol)

    /**
     * Writing nulls as JSONObject.NULL keeps every key present, so a round trip restores them as
     * null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("yol", yol).put("ad", ad).put("mime", mime)
        .put("kayitId", kayitId ?: JSONObject.NULL)
        .put("adimId", adimId ?: JSONObject.NULL)
        .put("bildirimCid", bildirimCid ?: JSONObject.NULL)
        .put("kullanici", kullanici).put("apiUrl", apiUrl).put("an", an)
        .put("gitti", gitti ?: JSONObject.NULL)
        .put("hata", hata ?: JSONObject.NULL)
        .put("eski", eski)

    companion object {
        // Missing id, yol, kullanici or apiUrl makes getString throw JSONException, while a
        // missing an becomes 0 and a missing eski becomes false.
        fun json(o: JSONObject) = FotoOgesi(
            id = o.getString("id"),
            yol = o.getString("yol"),
            ad = o.optString("ad", "foto.jpg"),
            mime = o.optString("mime", "image/jpeg"),
            kayitId = o.str("kayitId"),
            adimId = o.str("adimId"),
            bildirimCid = o.str("bildirimCid"),
            kullanici = o.getString("kullanici"),
            apiUrl = o.getString("apiUrl"),
            an = o.optLong("an"),
            gitti = if (o.isNull("gitti") || !o.has("gitti")) null else o.optLong("gitti"),
            hata = o.str("hata"),
            eski = o.optBoolean("eski"),
        )
    }
}

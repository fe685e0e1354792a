/*
 * Models one driver step read from a server JSON object and picks the label for its button. json
 * maps status to AdimDurumu, counting any unknown status as pending, and bitti reads that state.
 * dugmeMetni chooses a Metin string by step type, using the icon to tell apart two steps that
 * share a type. json never sets kuyrukta, so parsed steps start with it false.
 */
package com.obbelor.driver.veri

import com.obbelor.driver.ui.Metin
import org.json.JSONObject

/**
 * Sürücünün yapacağı bir işlem adımı.
 */
data class Adim(
    val id: String,
    val sira: Int,
    val ad: String,
    val ikon: String?,
    val tur: String?,
    val aciklama: String?,
    val zorunlu: Boolean,
    val pinGerekli: Boolean,
    val fotoGerekli: Boolean,
    val durum: AdimDurumu,
    val tamamlanmaAn: String? = null,
    val tamamlayan: String? = null,
    val not: String? = null,
    /** Cihazda sıraya alındı; henüz sunucuya gitmedi. */
    val kuyrukta: Boolean = false
) {
    /**
     * Skipped steps count as finished too; only BEKLIYOR leaves a step open.
     */
    val bitti: Boolean get() = durum != AdimDurumu.BEKLIYOR

    /**
     * Adım düğmesinin yazısı, adımın türünden. Aynı türde iki adım olan yerlerde (yola çıkış ve
     * varış, bekleme ve yükleme) simge ayırır: 📍 varış, ⏳ bekleme.
     */
    fun dugmeMetni(m: Metin): String = when (tur) {
        "ACTION_ASSIGNED", "ACTION_ACCEPTED" -> m.dIsiKabulEt
        "TASK_PICKUP", "TASK_DELIVERY" -> if (ikon == "📍") m.dVardim else m.dYolaCiktim
        "TASK_LOADING" -> if (ikon == "⏳") m.dBeklemeBitti else m.dTamamlandi
        "TASK_UNLOADING" -> m.dBitti
        "ACTION_VERIFY_PIN" -> m.dOnayla
        "ACTION_LOADING_DOCS", "ACTION_DELIVERY_DOCS" -> m.dKaydetDevam
        "ACTION_COMPLETED" -> m.dIsiBitir
        else -> m.dOnayla
    }

    companion object {
        /**
         * id uses getString, so a missing id throws JSONException. is_required defaults to true
         * when absent, while requires_pin and requires_photo default to false.
         */
        fun json(o: JSONObject) = Adim(
            id = o.getString("id"),
            sira = o.optInt("sequence"),
            ad = o.optString("name"),
            ikon = o.str("icon"),
            tur = o.str("step_type"),
            aciklama = o.str("description"),
            zorunlu = o.optBoolean("is_required", true),
            pinGerekli = o.optBoolean("requires_pin"),
            fotoGerekli = o.optBoolean("requires_photo"),
            durum = when (o.optString("status")) {
                "COMPLETED" -> AdimDurumu.TAMAM
                "SKIPPED" -> AdimDurumu.ATLANDI
                else -> AdimDurumu.BEKLIYOR
            },
            tamamlanmaAn = o.str("completed_at"),
            tamamlayan = o.str("completed_by"),
            not = o.str("notes")
        )
    }
}

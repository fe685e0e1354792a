/*
 * Routes incoming push data by its "type" field to the fleet, chat or handover notifier. Any other
 * type reloads the job list and checks it for new jobs. runCatching swallows every failure.
 */
package com.obbelor.driver.veri

import android.content.Context
import com.obbelor.driver.saha.SahaBildirimi

/**
 * Gelen push verisini `type` alanina gore isler; taninmayan turlerde is listesini
 * tazeleyip yeni isleri kontrol eder. Hatalar yutulur.
 */
internal suspend fun pushGeldiIslem(veri: Map<String, String>, c: Context) {
    runCatching {
        when (veri["type"]) {
            "fleet_submission" ->
                FiloBildirimi.al(c).pushGeldi(veri["id"], veri["status"])
            "chat" -> MesajBildirimi.pushGeldi(c)
            "handover" -> SahaBildirimi.goster(c, veri["title"], veri["body"])
            else -> {
                val sonuc = Depo.al(c).isler()
                if (!sonuc.bayat) YeniIs.kontrol(c, sonuc.veri)  // bayat veride bildirim yapilmaz
            }
        }
    }
}

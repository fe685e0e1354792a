package com.obbelor.driver

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.Sohbet

internal suspend fun kaldir(depo: Depo, c: Context, tazele: MutableIntState) {
    // Each clear runs in its own runCatching, so one failing store never stops the rest.
    runCatching { depo.kuyruguBosalt() }
    runCatching { Sohbet.al(c).kuyruguBosalt() }
    runCatching { FiloBildirimi.al(c).bosalt() }
    runCatching { Foto.al(c).bosalt() }
    tazele.intValue++
}

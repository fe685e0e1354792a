package com.obbelor.driver.saha

import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Şoförün eğitim kurslarını yükleyen iş; yüklemeyi verilen yukle fonksiyonu yapar. */
internal fun egitimYuklemeIsi(
    api: Api,
    oturumDustu: () -> Unit,
    kurslar: MutableState<List<JSONObject>>,
    hata: MutableState<String?>,
    yukle: suspend (Api, () -> Unit, MutableState<List<JSONObject>>, MutableState<String?>) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    yukle(api, oturumDustu, kurslar, hata)
}

package com.obbelor.driver.ui

import androidx.compose.runtime.MutableState

import com.obbelor.driver.veri.FiloBildirimi

/** Bildirim listesini yükler. */
internal suspend fun bildirimlerimYukle(
    filo: FiloBildirimi,
    oturumDustu: () -> Unit,
    yukleniyor: MutableState<Boolean>,
) {
    // Passes all three arguments unchanged to yukle and adds nothing else.
    yukle(filo, oturumDustu, yukleniyor)
}

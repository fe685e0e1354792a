package com.obbelor.driver.saha

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obbelor.driver.veri.Api

/** Zimmet ekraninin foto yuklemesini baslatir. */
internal suspend fun zimmetFotoYukleBaslat(
    fotolar: SnapshotStateList<YuklenenFoto>, api: Api, id: String, oturumDustu: () -> Unit,
    yukleniyor: MutableState<Boolean>,
) = zimmetFotoYukle(fotolar, api, id, oturumDustu, yukleniyor)

package com.obbelor.driver.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obbelor.driver.veri.Foto

import java.io.File

/**
 * Çekilen ama gönderilmemiş fotoğrafları çöpe atar. Ekran çıkarken çalışır; gönderim
 * yapıldıysa dokunmaz.
 */
internal class BildirimFormuTemizleyici(
    private val fotolar: SnapshotStateList<File>,
    private val gitti: MutableState<Boolean>,
    private val foto: Foto,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads gitti only at dispose time, so files are kept if gitti was set true before the
        // screen left.
        if (!gitti.value) fotolar.forEach { foto.dosyayiAt(it) }
    }
}

/*
 * Flattens all per-check photo lists and passes each file to dosyayiAt in turn; the fotolar map
 * itself is not emptied.
 */
package com.obbelor.driver.saha

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.obbelor.driver.veri.Foto

import java.io.File

// Discards every photo file collected for the checks
suspend fun fotolariTemizle(
    fotolar: SnapshotStateMap<String, List<File>>,
    c: Context
) {
    fotolar.values.flatten().forEach { Foto.al(c).dosyayiAt(it) }
}

/*
 * Forwards to foto.yarimKalanCekim with both parts of b and the path currently held in
 * bekleyenYol.
 */
package com.obbelor.driver.ui

import androidx.compose.runtime.MutableState
import com.obbelor.driver.veri.Foto
import java.io.File
import kotlin.Pair

internal suspend fun yarimKalanCekimBekleyen(
    foto: Foto,
    b: Pair<String, String>,
    bekleyenYol: MutableState<String?>
): File? = foto.yarimKalanCekim(b.first, b.second, bekleyenYol.value)

package com.obbelor.driver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.IsOzeti

internal class IsListesiItemContent(
    private val items: List<IsOzeti>,
    private val vurgu: IsOzeti?,
    private val kartHedef: Boolean,
    private val ac: (IsOzeti) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ozeti = items[i]
        // Only the "demo" record becomes the tour target, and only when kartHedef is set.
        val modifier = if (kartHedef && ozeti.kayitId == "demo") Modifier.turHedefi("isiAc") else Modifier
        // Keyed on both callback and item so the click lambda keeps its identity across
        // recompositions until either changes.
        val tiklayici = remember(ac, ozeti) { { ac(ozeti) } }
        IsKarti(ozeti, ozeti == vurgu, modifier, tiklayici)
    }
}

/*
 * Renders one filter chip per category code in a flow row, all sharing one string state that holds
 * the chosen code. The codes come from splitting a comma-separated constant, and kategoriAdi turns
 * each code into its label.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.veri.FiloBildirimi

/** Kategori seçim şeridi. */
@Composable
internal fun FlowRowScope.KategoriChipleri(kategoriDurumu: MutableState<String>, metin: Metin) {
    // A chip is selected only when the state equals its code, so a state value that is not in the
    // list leaves no chip selected.
    KATEGORILER.forEach { item ->
        FilterChip(
            selected = kategoriDurumu.value == item,
            onClick = { kategoriDurumu.value = item },
            label = { Text(kategoriAdi(metin, item), modifier = Modifier.padding(vertical = 8.dp), fontSize = 16.sp) },
        )
    }
}

/** Gider kategorilerinin sunucu kodları. */
internal val KATEGORILER = FiloBildirimi.EXPENSE_KATEGORILERI.split(",")

/**
 * Any code not matched below, including a blank or unexpected entry from the split, falls back to
 * the kDiger label.
 */
internal fun kategoriAdi(m: Metin, k: String): String = when (k) {
    "HGS_OTOYOL" -> m.kHgs
    "KOPRU" -> m.kKopru
    "OTOPARK" -> m.kOtopark
    "YIKAMA" -> m.kYikama
    "LASTIK" -> m.kLastik
    else -> m.kDiger
}

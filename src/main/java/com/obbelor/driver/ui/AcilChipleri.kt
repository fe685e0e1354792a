/*
 * Draws two filter chips in a flow row that share one boolean state. The first chip is selected
 * when the state is false and the second when it is true, so exactly one shows as selected.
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

/** Normal / Acil seçimi. */
@Composable
internal fun FlowRowScope.AcilChipleri(acilDurumu: MutableState<Boolean>, metin: Metin) {
    // Clicking always writes false, even when the value is already false, so tapping the selected
    // chip never clears the choice.
    FilterChip(
        selected = !acilDurumu.value,
        onClick = { acilDurumu.value = false },
        label = { Text(metin.normal, modifier = Modifier.padding(vertical = 8.dp), fontSize = 16.sp) },
    )
    FilterChip(
        selected = acilDurumu.value,
        onClick = { acilDurumu.value = true },
        label = { Text("⚠ ${metin.acil}", modifier = Modifier.padding(vertical = 8.dp), fontSize = 16.sp) },
    )
}

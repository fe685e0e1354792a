/*
 * Draws a full-width list row with a radio button and the no-trailer text, followed by a divider.
 * Tapping anywhere on the row, or on the button itself, sets the shared trailer choice to null.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// "Treyler yok" satırı
@Composable
internal fun LazyItemScope.TreylerYokSatiri(
    secT: MutableState<AracSecenek?>,
    m: SahaMetin
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { secT.value = null },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The button is selected whenever no trailer is chosen, so a null choice stands for this
        // no-trailer option.
        RadioButton(
            selected = secT.value == null,
            onClick = { secT.value = null }
        )
        Text(m.treylerYok)
    }
    // The divider sits outside the Row, below it, so it separates this row from the next list
    // item.
    HorizontalDivider()
}

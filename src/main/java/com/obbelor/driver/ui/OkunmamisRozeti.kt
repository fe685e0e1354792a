/*
 * Draws a badge only when the unread count is positive, and shortens large counts.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Okunmamış sohbet mesajı rozeti. */
@Composable
private fun BoxScope.OkunmamisRozeti(okunmamis: State<Int>) {
    if (okunmamis.value > 0)
        // Counts above 99 show as 99+, so 150 reads 99+ while 42 reads 42.
        Badge { Text(if (okunmamis.value > 99) "99+" else okunmamis.value.toString()) }
}

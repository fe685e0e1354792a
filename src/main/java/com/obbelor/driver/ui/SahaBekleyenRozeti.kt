/*
 * Draws a numeric badge from a nullable State, and recomposes when the count changes.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Sahada bekleyenlerin sayısını gösteren rozet. */
@Composable
private fun BoxScope.SahaBekleyenRozeti(sahaBekleyen: State<Int?>) {
    // Null is treated as zero, so null, zero or negative values draw nothing; large counts are
    // shown in full, not capped.
    if ((sahaBekleyen.value ?: 0) > 0)
        Badge { Text(sahaBekleyen.value.toString()) }
}

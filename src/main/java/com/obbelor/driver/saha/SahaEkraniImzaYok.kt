/*
 * Lazy-list item that draws m.imzaBekleyenYok in the theme's muted onSurfaceVariant colour, so it
 * reads as secondary text rather than content.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SahaEkraniImzaYok(private val m: SahaMetin) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
        m.imzaBekleyenYok,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    }
}

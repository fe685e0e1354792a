/*
 * Lazy-list item that shows the error message fixed when the item was built, in the shared red
 * colour.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obbelor.driver.ui.Kirmizi

private class SahaEkraniHataItem(private val mesaj: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(text = mesaj, color = Kirmizi)
    }
}

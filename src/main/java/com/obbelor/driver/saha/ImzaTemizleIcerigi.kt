/*
 * Builds Row-scoped composable content that shows the temizle text of the given SahaMetin.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun imzaTemizleIcerigi(m: SahaMetin): @Composable RowScope.() -> Unit = @Composable {
    Text(m.temizle)
}

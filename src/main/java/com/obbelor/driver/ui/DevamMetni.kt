/*
 * Shows m.devam as plain text; it extends RowScope, so it only runs inside RowScope content.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DevamMetni(m: Metin) {
    Text(m.devam)
}

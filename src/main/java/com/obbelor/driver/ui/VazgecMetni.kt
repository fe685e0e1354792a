/*
 * Shows m.vazgec as plain text; it extends RowScope, so callers need a RowScope receiver.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VazgecMetni(m: Metin) {
    Text(m.vazgec)
}

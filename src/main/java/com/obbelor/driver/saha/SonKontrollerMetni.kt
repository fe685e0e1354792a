/*
 * Shows the sonKontroller heading in bold with 8dp top padding; the LazyItemScope receiver limits
 * it to use inside a lazy list item.
 */
package com.obbelor.driver.saha

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SonKontrollerMetni(m: SahaMetin) {
    Text(m.sonKontroller, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
}

package com.obbelor.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Demo silme butonunun metni. */
internal fun demoSilMetni(metin: Metin): @Composable RowScope.() -> Unit = {
    Text(metin.demoSil)
}

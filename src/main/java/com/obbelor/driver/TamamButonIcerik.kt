/*
 * Shows Metin's tamam string; the RowScope receiver limits calls to a row scope.
 */
package com.obbelor.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obbelor.driver.ui.Metin

/** Onay butonunun içeriği: "tamam" metni. */
@Composable
fun RowScope.TamamButonIcerik(m: Metin) {
    Text(m.tamam)
}

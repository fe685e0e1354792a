/*
 * Provides a check-list icon as a BoxScope extension lambda, so it can only be invoked from inside
 * a Box content block.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obbelor.driver.saha.sahaM

internal object IsListesiEkraniIkonlari {

    /**
     * This icon has a spoken description, read from sahaM.baslik each time the lambda composes.
     */
    val kontrolIkonu: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.FactCheck,
            contentDescription = sahaM.baslik
        )
    }
}

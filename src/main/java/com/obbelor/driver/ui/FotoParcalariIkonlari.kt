/*
 * Holds a reusable composable camera icon with no content description, so accessibility services
 * treat it as decorative.
 */
package com.obbelor.driver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FotoParcalariIkonlari {

    val kameraIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null
        )
    }
}

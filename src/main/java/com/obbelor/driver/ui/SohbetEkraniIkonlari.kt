/*
 * Supplies camera, truck and gallery icons as no-argument composable lambdas for screens that take
 * icon slots. None sets a content description, so accessibility services skip all three.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SohbetEkraniIkonlari {

    val kameraIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null
        )
    }

    /**
     * Only this icon fixes its size, at 18 dp. The camera and gallery icons take the default Icon
     * size.
     */
    val kamyonIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.LocalShipping,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val galeriIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhotoLibrary,
            contentDescription = null
        )
    }
}

/*
 * Supplies speed and camera icons as no-argument composable lambdas for slot parameters. Neither
 * sets a content description, and both keep the default icon size.
 */
package com.obbelor.driver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object IsEkraniIkonlari {

    val hizIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Speed,
            contentDescription = null
        )
    }

    val kameraIkonu: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null
        )
    }
}

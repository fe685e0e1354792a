package com.obbelor.driver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** İş ekranındaki kamera simgesi. */
internal val isEkraniIkonu: @Composable () -> Unit = {
    Icon(Icons.Outlined.PhotoCamera, null)
}

package com.obbelor.driver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Fotoğraf parçalarındaki kamera simgesi. */
internal val fotoKamerasiIkonu: @Composable () -> Unit = {
    Icon(Icons.Outlined.PhotoCamera, null)
}

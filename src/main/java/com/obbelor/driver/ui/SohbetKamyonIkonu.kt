package com.obbelor.driver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Sohbet ekranındaki kamyon simgesi. */
internal val sohbetKamyonIkonu: @Composable () -> Unit = {
    Icon(Icons.Outlined.LocalShipping, null, Modifier.size(18.dp))
}

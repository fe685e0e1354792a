package com.obbelor.driver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun GirisEkraniSifreIkonu(
    m: Metin,
    sifreGoster: MutableState<Boolean>
) {
    Icon(
        if (sifreGoster.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = m.sifreGoster
    )
}

/*
 * Defines the shared app colors and a light and a dark Material 3 scheme. KolayTema wraps content
 * in MaterialTheme and picks the scheme from the system dark-mode setting; it also provides the
 * chosen language (LocalMetin) and text size (font scale) from Gorunum.
 */
package com.obbelor.driver.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * These are public so screens can use them directly outside the scheme.
 */
val Mavi = Color(0xFF1E40AF)
val Yesil = Color(0xFF059669)
val Turuncu = Color(0xFFB45309)
val Kirmizi = Color(0xFFDC2626)

private val Acik = lightColorScheme(
    primary = Mavi, onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE), onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Yesil,
    background = Color(0xFFF3F4F6),
    surface = Color.White,
    surfaceVariant = Color(0xFFF3F4F6),
    error = Kirmizi,
)

/**
 * Only the roles listed here are overridden, and every other role keeps the darkColorScheme
 * defaults.
 */
private val Koyu = darkColorScheme(
    primary = Color(0xFF93C5FD), onPrimary = Color(0xFF0B1F4D),
    primaryContainer = Color(0xFF1E3A8A), onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF34D399),
    error = Color(0xFFF87171),
)

@Composable
fun KolayTema(icerik: @Composable () -> Unit) {
    // The scheme is chosen on each composition, so it follows the system setting.
    val metin by Gorunum.metin.collectAsState()
    val olcek by Gorunum.olcek.collectAsState()
    val d = LocalDensity.current
    CompositionLocalProvider(LocalMetin provides metin, LocalDensity provides Density(d.density, d.fontScale * olcek)) {
        MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Koyu else Acik, content = icerik)
    }
}

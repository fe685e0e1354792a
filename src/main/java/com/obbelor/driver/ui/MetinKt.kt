@file:JvmName("MetinKt")

package com.obbelor.driver.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Uygulama genelinde etkin metin paketi. */
val LocalMetin: ProvidableCompositionLocal<Metin> = staticCompositionLocalOf<Metin> { Tr }

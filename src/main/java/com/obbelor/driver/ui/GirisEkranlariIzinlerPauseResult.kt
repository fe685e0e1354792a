package com.obbelor.driver.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Duraklatma ya da atılma sırasında yapılacak bir iş yoktur. */
private fun LifecycleResumePauseEffectScope.GirisEkranlariIzinlerPauseResult(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }

package com.obbelor.driver

import androidx.compose.runtime.DisposableEffectResult

private class KokDisposeResult(
    private val kaldir: () -> Unit,
) : DisposableEffectResult {

    /**
     * Dispose only runs the supplied callback; nothing else is released here.
     */
    override fun dispose() = kaldir()
}

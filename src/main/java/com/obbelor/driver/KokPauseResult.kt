package com.obbelor.driver

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * The same empty step serves both pause and dispose, so neither does cleanup.
 */
private class KokPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    // Duraklamada yapılacak iş yok.
    override fun runPauseOrOnDisposeEffect() {}
}

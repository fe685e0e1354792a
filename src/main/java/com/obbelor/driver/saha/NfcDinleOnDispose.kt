/*
 * Cleanup for an NFC listening effect that turns reader mode off for the activity when the effect
 * leaves composition.
 */
package com.obbelor.driver.saha

import android.app.Activity
import android.nfc.NfcAdapter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class NfcDinleOnDispose(private val scope: DisposableEffectScope, private val adapter: NfcAdapter?, private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        // A null adapter skips the call, and any exception from disabling is caught so disposal
        // does not throw.
        runCatching { adapter?.disableReaderMode(activity) }
    }
}

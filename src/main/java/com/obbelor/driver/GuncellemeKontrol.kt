package com.obbelor.driver

import android.content.Context

import com.obbelor.driver.veri.Guncelleme

internal suspend fun guncellemeKontrol(c: Context) {
    // Any failure in the update check is swallowed, and nothing is returned.
    runCatching { Guncelleme.kontrol(c) }
}

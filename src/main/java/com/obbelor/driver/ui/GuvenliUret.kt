/*
 * Runs islem, returning an empty list if it throws anything.
 */
package com.obbelor.driver.ui

import java.io.File

internal suspend fun guvenliUret(
    islem: () -> List<File>
): List<File> = try {
    islem()
} catch (t: Throwable) {
    emptyList()
}

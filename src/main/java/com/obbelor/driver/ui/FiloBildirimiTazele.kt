/*
 * Thin suspending wrapper that hands the refresh straight to FiloBildirimi.tazeleYerel.
 */
package com.obbelor.driver.ui

import com.obbelor.driver.veri.FiloBildirimi

/** Filo bildirimlerini yerelden yeniler. */
private suspend fun tazeleFiloBildirimi(filo: FiloBildirimi) {
    filo.tazeleYerel()
}

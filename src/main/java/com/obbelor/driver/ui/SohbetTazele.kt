/*
 * Thin suspending wrapper that hands the refresh straight to Sohbet.tazeleYerel.
 */
package com.obbelor.driver.ui

import com.obbelor.driver.veri.Sohbet

/** Sohbet deposunu yerelden yeniler. */
private suspend fun tazeleSohbet(sohbetDepo: Sohbet) {
    sohbetDepo.tazeleYerel()
}

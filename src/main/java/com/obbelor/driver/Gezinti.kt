/*
 * Process-wide flows that MainActivity sets from intents; sohbetIstegi carries a key, the others
 * flags.
 */
package com.obbelor.driver

import kotlinx.coroutines.flow.MutableStateFlow

/** MainActivity'nin gelen intent'lerden ilettiği gezinti istekleri. */
object Gezinti {
    val sohbetIstegi = MutableStateFlow<String?>(null)
    /**
     * A StateFlow ignores a value equal to its current one, so a second true registers only after
     * a reset to false.
     */
    val bildirimlerIstegi = MutableStateFlow(false)
    val sahaIstegi = MutableStateFlow(false)
}

/*
 * Content-type function that returns null for every item.
 */
package com.obbelor.driver.saha

internal object ItemContentTypeNone : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}

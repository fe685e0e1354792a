/*
 * Looks up the item at a list index and returns that item's content-type value.
 */
package com.obbelor.driver.saha

private class KontrolEkraniListeContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

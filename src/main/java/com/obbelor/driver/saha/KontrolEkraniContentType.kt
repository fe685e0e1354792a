/*
 * Returns the content type of the item at a given list index.
 */
package com.obbelor.driver.saha

private class KontrolEkraniContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

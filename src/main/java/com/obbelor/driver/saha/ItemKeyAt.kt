/*
 * Gives the key of items[index]; an out-of-range index throws.
 */
package com.obbelor.driver.saha

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}

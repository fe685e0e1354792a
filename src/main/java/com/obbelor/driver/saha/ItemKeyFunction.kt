/*
 * Turns a key function for each item into one that takes an index, by reading items[index].
 */
package com.obbelor.driver.saha

private fun ItemKeyFunction(key: (Any?) -> Any?, items: List<Any?>) =
    { index: Int -> key(items[index]) }

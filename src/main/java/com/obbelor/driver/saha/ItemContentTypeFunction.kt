/*
 * Maps an index to its item's content type by calling contentType on items[index].
 */
package com.obbelor.driver.saha

private fun ItemContentTypeFunction(contentType: (Any?) -> Any?, items: List<Any?>) =
    { index: Int -> contentType(items[index]) }

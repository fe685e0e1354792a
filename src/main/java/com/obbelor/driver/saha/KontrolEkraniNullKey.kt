/*
 * Key selector that ignores its item and always returns null.
 */
package com.obbelor.driver.saha

private object KontrolEkraniNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

/*
 * Immutable value holding a count, a status string and an optional note.
 */
package com.obbelor.driver.saha

data class Duzeltme(val adet: Int, val durum: String, val not: String?)

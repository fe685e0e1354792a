package com.obbelor.driver.veri

/** Bir değer; bayatsa işaretli.
 *  [an]: değerin ait olduğu an. */
data class Veri<T>(val veri: T, val bayat: Boolean, val an: Long)

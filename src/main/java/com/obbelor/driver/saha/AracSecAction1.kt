/*
 * Wraps the given callback in a new lambda that only calls it.
 */
package com.obbelor.driver.saha

private fun AracSecAction1(sec: () -> Unit): () -> Unit = { sec() }

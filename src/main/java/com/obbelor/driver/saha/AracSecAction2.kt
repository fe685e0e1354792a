/*
 * Returns a fresh lambda that forwards every call to the given callback.
 */
package com.obbelor.driver.saha

private fun AracSecAction2(sec: () -> Unit): () -> Unit = { sec() }

package com.obbelor.driver.saha

// Varsayilan liste anahtari: her oge icin null
private fun NullItemKey() = { _: Any? -> null }

package com.obbelor.driver.veri

import org.json.JSONObject

// JSON null ya da boş/boşluk metni null olarak okur.
fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }

@JvmName("strOf")
fun str(o: JSONObject, k: String): String? = o.str(k)

/*
 * Last kept point: Suzgec measures elapsed time from kayitAn and distance from lat/lng.
 */
package com.obbelor.konum

data class Son(val t: Long, val kayitAn: Long, val lat: Double, val lng: Double)

/*
 * Three step states that Adim.json maps from COMPLETED, SKIPPED and other statuses.
 */
package com.obbelor.driver.veri

enum class AdimDurumu { BEKLIYOR, TAMAM, ATLANDI }

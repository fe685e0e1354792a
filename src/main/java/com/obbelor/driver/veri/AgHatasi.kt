package com.obbelor.driver.veri

/** Ağa ulaşılamadı. */
class AgHatasi(neden: String) : Exception(neden)

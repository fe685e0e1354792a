package com.obbelor.driver.veri

/** Filo onay durumu. */
enum class FiloDurumu { GONDERILIYOR, BEKLIYOR, ONAYLANDI, REDDEDILDI, HATA }

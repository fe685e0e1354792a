package com.obbelor.driver.veri

// Mesaj gönderim durumu
enum class MesajDurumu { BEKLIYOR, GITTI, OKUNDU, HATA }

package com.obbelor.driver.ui.tur

/**
 * Adımın gösterildiği ekran.
 */
enum class TurEkrani { LISTE, IS, SOHBET }

/*
 * Exception whose message is the oturumHatasi text read at construction.
 */
package com.obbelor.driver.veri

import com.obbelor.driver.ui.Gorunum

class OturumHatasi : Exception(Gorunum.m.oturumHatasi)

/*
 * Registers an unchanged androidx FileProvider subclass under the app's own class name.
 */
package com.obbelor.konum

import androidx.core.content.FileProvider

class DosyaSaglayici : FileProvider()

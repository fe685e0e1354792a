/*
 * Hands out content URIs for app files through the AndroidX FileProvider.
 */
package com.obbelor.driver.veri

import androidx.core.content.FileProvider

class FotoSaglayici : FileProvider()

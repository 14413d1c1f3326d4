/*
 * Decodes a given screenshot file into a bitmap through the shared loader.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader
import java.io.File

internal fun loadScreenshotFile(first: File): Bitmap? {
    return BitmapLoader.instance.loadFromFile(first, 1400)
}

/*
 * Loads the design's background image from its stored file path, or returns null when that path is
 * blank.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader
import java.io.File

internal fun loadBackground(activity: FeatureGraphicActivity): Bitmap? {
    val p = activity.design.imageUri.takeIf { it.isNotBlank() } ?: return null
    return BitmapLoader.instance.loadFromFile(File(p), 2048)
}

/*
 * Loads the first source file listed for the activity's package as a bitmap, or returns null when
 * none exist.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader
import java.io.File

internal fun loadScreenshot(activity: FeatureGraphicActivity): Bitmap? {
    val first: File = activity.store.listSourceFiles(activity.pkg).firstOrNull() ?: return null
    return BitmapLoader.instance.loadFromFile(first, 1400)
}

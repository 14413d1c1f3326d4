/*
 * Loads the background image at the given path as a preview bitmap, passing 1400 to the loader, or
 * returns null.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader
import java.io.File

internal suspend fun ScreenshotStudioActivity.schedulePreviewBackground(path: String): Bitmap? =
    BitmapLoader.load(File(path), 1400)

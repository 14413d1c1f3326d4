/*
 * Loads the package's feature graphic as a preview bitmap, passing 1024 to the loader, or returns
 * null.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader

internal suspend fun ScreenshotStudioActivity.schedulePreviewFeature(): Bitmap? =
    BitmapLoader.load(store.getPackageFile(pkg, "feature_graphic.png"), 1024)

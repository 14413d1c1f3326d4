/*
 * Maps each screen's name to its bitmap, loaded with 900 passed to the loader, or to null; when
 * two screens share a name, the last one wins.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import app.core.BitmapLoader

internal suspend fun ScreenshotStudioActivity.loadScreensLoaded(): Map<String, Bitmap?> =
    screens
        .associate { it.name to BitmapLoader.load(it, 900) }

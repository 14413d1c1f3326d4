/*
 * Saves only the first picked URI to dest as a PNG, passing 2400 to the loader; an empty list
 * throws.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BitmapLoader
import java.io.File

internal suspend fun ScreenshotStudioActivity.pickBackgroundOk(uris: List<Uri>, dest: File): Boolean =
    BitmapLoader.saveAsPng(this, uris.first(), dest, 2400)

/*
 * Writes the first picked image to dest as a PNG and returns the loader's success flag; uris must
 * not be empty.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BitmapLoader
import java.io.File

internal fun saveScreenshot(activity: FeatureGraphicActivity, uris: List<Uri>, dest: File): Boolean {
    return BitmapLoader.instance.saveAsPng(activity, uris.first(), dest, 2400)
}

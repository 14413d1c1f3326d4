/*
 * Saves each URI as a PNG of at most 2400 px in dir and returns how many could not be saved.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.BitmapLoader
import java.io.File

/** Конвертация + подгонка до 2400px; возвращает число файлов, которые не удалось сохранить. */
internal class AddScreensFailed(
    private val uris: List<Uri>,
    private val activity: ScreenshotStudioActivity,
    private val dir: File,
    private val base: Long,
) : suspend () -> Int {
    override suspend fun invoke(): Int {
        var failed = 0
        uris.forEachIndexed { i, uri ->
            val target = java.io.File(dir, "screen_${base}_${String.format(java.util.Locale.US, "%02d", i)}.png")
            // A failed save only increases the count, and the remaining URIs are still processed.
            if (!BitmapLoader.instance.saveAsPng(activity, uri, target, 2400)) failed++
        }
        return failed
    }
}

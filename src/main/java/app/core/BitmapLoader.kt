/*
 * Decodes a picture in two passes: a bounds-only pass picks a power-of-two sample size, then the
 * real decode runs at that size and is scaled so its longest side is at most maxPx. Any exception
 * while decoding gives null. saveAsPng reuses loadFromUri and writes the result as PNG.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Decodes pictures sampled down toward a longest side, and stores picks as PNG files. */
object BitmapLoader {
    val instance: BitmapLoader get() = this

    /**
     * Largest power of two that keeps the sampled longest side at or above maxPx, e.g. 4000 px at
     * maxPx 1000 gives 4 (1000 px).
     */
    private fun sampleFor(w: Int, h: Int, maxPx: Int): Int {
        var s = 1
        while (maxOf(w, h) / (s * 2) >= maxPx) s *= 2
        return s
    }

    /**
     * Keeps the aspect ratio; each side stays at least 1 px.
     */
    private fun scaled(b: Bitmap?, maxPx: Int): Bitmap? {
        if (b == null) return null
        val longest = maxOf(b.width, b.height)
        if (longest <= maxPx) return b
        val f = maxPx.toFloat() / longest
        return Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true)
    }

    /**
     * open is called twice because the bounds pass consumes its stream, so it must return a fresh
     * stream each call.
     */
    private fun decode(maxPx: Int, open: () -> java.io.InputStream?): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply {
            // Unreadable bounds leave the default sample size (full resolution).
            if (bounds.outWidth > 0 && bounds.outHeight > 0) inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxPx)
        }
        scaled(open()?.use { BitmapFactory.decodeStream(it, null, opts) }, maxPx)
    }.getOrNull()

    fun loadFromFile(file: File, maxPx: Int): Bitmap? =
        if (!file.isFile) null else decode(maxPx) { file.inputStream() }

    fun load(file: File, maxPx: Int): Bitmap? = loadFromFile(file, maxPx)

    fun loadFromUri(ctx: Context, uri: Uri, maxPx: Int): Bitmap? =
        decode(maxPx) { ctx.contentResolver.openInputStream(uri) }

    /** [value] is a content/file URI or a plain path; null or blank gives null. */
    fun loadFromUriOrPath(ctx: Context, value: String?, maxPx: Int): Bitmap? {
        if (value.isNullOrBlank()) return null
        return if (value.contains("://")) loadFromUri(ctx, Uri.parse(value), maxPx) else loadFromFile(File(value), maxPx)
    }

    /** Stores the picture at [uri] as a PNG in [dest]; false when it can't be read. */
    fun saveAsPng(ctx: Context, uri: Uri, dest: File, maxPx: Int): Boolean {
        val bmp = loadFromUri(ctx, uri, maxPx) ?: return false
        // Runs only after a successful decode, so an unreadable picture leaves dest untouched.
        dest.parentFile?.mkdirs()
        FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return true
    }
}

package app.core

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.max
import kotlin.math.roundToInt

/** Decodes a picture behind a URI at a bounded size. */
object ImageLoader {

    /**
     * The image at [uri] scaled so that its longer side is at most [maxPx]; null when it cannot
     * be opened or decoded. Large images are subsampled while decoding, so they never load whole.
     */
    fun loadBitmap(resolver: ContentResolver, uri: Uri, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit } ?: return null
        val longest = max(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (longest / (sample * 2) >= maxPx) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val side = max(bmp.width, bmp.height)
        if (side <= maxPx) return bmp
        val scale = maxPx.toFloat() / side
        return Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).roundToInt().coerceAtLeast(1), (bmp.height * scale).roundToInt().coerceAtLeast(1), true,
        )
    }
}

package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Renders app icons as PNG bytes.
 * If a custom icon URI is provided it is loaded and scaled; a custom icon that cannot be
 * read fails the build with [IconDecodeException].
 * Otherwise, a letter-based icon is generated with a color based on the app name.
 */
class IconGenerator {

    /**
     * The message carries the URI and the cause's message, and the cause is chained for the stack
     * trace.
     */
    class IconDecodeException(uri: String, cause: Exception) : RuntimeException(
        "Your custom app icon could not be read, so this build was stopped rather than publishing a different " +
            "icon than you chose.\n\nOpen the app in the stepper, pick the icon again, and rebuild.\n\n(source: " +
            "$uri — ${cause.message})",
    cause,
    )

    /**
     * The index is the name hash modulo this list's size. Reordering or resizing the list changes
     * every generated color.
     */
    private val palette = listOf(
        0xFF6200EE.toInt(), // purple
        0xFF3700B3.toInt(), // dark purple
        0xFF03DAC6.toInt(), // teal
        0xFF018786.toInt(), // dark teal
        0xFFBB86FC.toInt(), // light purple
        0xFFFF5722.toInt(), // deep orange
        0xFF4CAF50.toInt(), // green
        0xFF2196F3.toInt(), // blue
        0xFFE91E63.toInt(), // pink
        0xFF9C27B0.toInt(), // purple
        0xFF00BCD4.toInt(), // cyan
        0xFFFF9800.toInt(), // orange
        0xFF607D8B.toInt(), // blue grey
        0xFF795548.toInt(), // brown
        0xFF673AB7.toInt(), // deep purple
    )

    /**
     * Average the colors of the custom icon's one-pixel border frame. Falls back to
     * [pickAccentColor] when there's no custom icon, it can't be decoded, or no border
     * pixel is opaque enough to count.
     */
    fun averageBorderColor(context: Context, customIconUri: String?, appName: String, accentColor: String?): Int {
        /**
         * With no custom icon there is no border to sample.
         */
        if (customIconUri.isNullOrEmpty()) return pickAccentColor(appName, accentColor)
        val bitmap = try {
            loadBitmap(context, Uri.parse(customIconUri))
        } catch (e: Exception) {
            // An unreadable icon only changes the color here; it never fails the build the way the
            // render paths do.
            return pickAccentColor(appName, accentColor)
        }

        // Sample a frame 1 pixel wide around the entire perimeter. Average red/green/blue
        // across the border, ignoring pixels with alpha below 128 so a transparent-border
        // PNG doesn't drag the average toward black.
        var r = 0L; var g = 0L; var b = 0L; var count = 0L

        /**
         * Pixels with alpha below 128 are skipped. Sums are Long so that large borders cannot
         * overflow.
         */
        fun accumulate(x: Int, y: Int) {
            val c = bitmap.getPixel(x, y)
            if (Color.alpha(c) < 128) return
            r += Color.red(c); g += Color.green(c); b += Color.blue(c); count++
        }

        val w = bitmap.width
        val h = bitmap.height
        /**
         * Corners are visited by both loops, so each is counted twice in the average.
         */
        for (x in 0 until w) { accumulate(x, 0); accumulate(x, h - 1) }
        for (y in 0 until h) { accumulate(0, y); accumulate(w - 1, y) }

        /**
         * An all-transparent border has nothing to average.
         */
        if (count == 0L) {
            return pickAccentColor(appName, accentColor)
        }
        return Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
    }

    /**
     * Render a `size`×`size` PNG with the custom icon (or the generated letter icon)
     * fitted, aspect ratio preserved, into the central [iconScale] of a transparent canvas.
     */
    fun renderScaledIcon(context: Context, customIconUri: String?, appName: String, size: Int, accentColor: String?): ByteArray {
        val src = if (!customIconUri.isNullOrEmpty()) {
            try { loadBitmap(context, Uri.parse(customIconUri)) } catch (e: Exception) { throw IconDecodeException(customIconUri, e) }
        } else {
            val gen = generateLetterIcon(appName, size, accentColor)
            // The letter icon is produced as PNG bytes and decoded back so it goes through the
            // same fit-and-center path as a custom icon.
            BitmapFactory.decodeByteArray(gen, 0, gen.size)!!
        }
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // coerceAtLeast(1) keeps tiny sizes from producing a zero-sized bitmap. At size 192 this
        // gives 117.
        val inner = (size * iconScale).toInt().coerceAtLeast(1)
        // Fits the whole image inside inner×inner, so one side may be shorter. For a 512×256
        // source at size 192, inner is 117 and scale is 117/512. That gives 117×58, drawn at
        // offset (37, 67) using integer division.
        val scale = minOf(inner.toFloat() / src.width, inner.toFloat() / src.height)
        val sw = (src.width * scale).toInt().coerceAtLeast(1)
        val sh = (src.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
        canvas.drawBitmap(scaled, ((size - sw) / 2).toFloat(), ((size - sh) / 2).toFloat(), Paint(Paint.FILTER_BITMAP_FLAG))
        // createScaledBitmap can return src unchanged; recycling it here would leave nothing to
        // compare against below.
        if (scaled !== src) scaled.recycle()
        val baos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.PNG, 100, baos)
        out.recycle()
        return baos.toByteArray()
    }

    // Fraction of the canvas side that a scaled icon is fitted into.
    private val iconScale = 0.6111111f

    fun buildIconPng(context: Context, customIconUri: String?, appName: String, size: Int, accentColor: String?): ByteArray {
        if (!customIconUri.isNullOrEmpty()) {
            try {
                // An encode failure after a successful load is also reported as
                // IconDecodeException.
                return encodeUriIcon(context, Uri.parse(customIconUri), size)
            } catch (e: Exception) {
                // Fail loudly on a present-but-undecodable custom icon. Silently generating a
                // letter icon instead would ship a DIFFERENT icon than the one the user picked.
                throw IconDecodeException(customIconUri, e)
            }
        }
        return generateLetterIcon(appName, size, accentColor)
    }

    /**
     * Render a white-on-transparent themed icon: the custom icon scaled to fit 20/24 of
     * the canvas, its alpha kept and its color flattened to white. Without a custom icon,
     * or when the icon is almost entirely opaque, a white initial letter is drawn instead.
     */
    fun buildThemedIcon(context: Context, customIconUri: String?, appName: String, size: Int): ByteArray {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // At size 96 this gives 80, leaving an 8 px transparent margin on each side.
        val target = (20f * size / 24f).toInt().coerceAtLeast(1)
        var drewIcon = false
        if (!customIconUri.isNullOrEmpty()) {
            val src = try {
                loadBitmap(context, Uri.parse(customIconUri))
            } catch (e: Exception) {
                throw IconDecodeException(customIconUri, e)
            }
            val scale = minOf(target.toFloat() / src.width, target.toFloat() / src.height)
            val sw = (src.width * scale).toInt().coerceAtLeast(1)
            val sh = (src.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
            val sample = sw * sh
            val srcPixels = IntArray(sample)
            scaled.getPixels(srcPixels, 0, sw, 0, 0, sw, sh)
            // Count pixels above a small alpha tolerance (>40/255) so faint anti-aliased
            // edges don't count as opaque.
            val opaqueCount = srcPixels.count { (it ushr 24) > 40 }
            // An icon where at least 92% of pixels are visible has no usable silhouette, so the
            // letter is drawn instead. At size 96 the target is 80, giving 6400 pixels; 5888 or
            // more visible pixels means the letter is used.
            if (opaqueCount.toFloat() / sample < 0.92f) {
                // Keep the alpha mask and flatten the color to WHITE.
                for (i in srcPixels.indices) {
                    // Use ushr, not shr, so the alpha comes out as 0..255 rather than
                    // sign-extended to a negative value.
                    val alpha = srcPixels[i] ushr 24
                    srcPixels[i] = (alpha shl 24) or 0x00FFFFFF
                }
                val white = Bitmap.createBitmap(srcPixels, sw, sh, Bitmap.Config.ARGB_8888)
                canvas.drawBitmap(white, ((size - sw) / 2f), ((size - sh) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
                white.recycle()
                drewIcon = true
            }
            scaled.recycle()
        }
        if (!drewIcon) {
            val glyphSize = size * 0.72f
            val textPaint = Paint().apply {
                color = Color.WHITE
                isAntiAlias = true
                textSize = glyphSize
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            // An empty app name still gets a letter.
            val initial = appName.firstOrNull()?.uppercaseChar() ?: 'A'
            val cx = size / 2f
            // ascent is negative, so subtracting half of ascent+descent moves the baseline down.
            // That centers the glyph's body vertically on cx.
            val cy = cx - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial.toString(), cx, cy, textPaint)
        }
        val baos = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.PNG, 100, baos)
        out.recycle()
        return baos.toByteArray()
    }

    private fun generateLetterIcon(appName: String, size: Int, accentColor: String?): ByteArray {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val color = pickAccentColor(appName, accentColor)
        val bgPaint = Paint().apply {
            this.color = color
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        // Fills the whole square with the accent color; unlike the circle variant, no corner stays
        // transparent.
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bgPaint)

        // An empty app name falls back to 'A', matching the other letter icons.
        val initial = appName.firstOrNull()?.uppercaseChar() ?: 'A'
        val glyphSize = size * 0.50f
        val textPaint = Paint().apply {
            this.color = Color.WHITE
            isAntiAlias = true
            textSize = glyphSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val textY = (size / 2f) - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial.toString(), size / 2f, textY, textPaint)

        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        bitmap.recycle()
        return baos.toByteArray()
    }

    /**
     * Render a decoded [Bitmap] center-cropped into a circular mask as a
     * size × size PNG. Takes ownership of originalBitmap.
     */
    fun encodeCircleIcon(originalBitmap: Bitmap, size: Int): ByteArray {
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }

        // Draw into a circular clip path.
        val path = Path()
        val r = size / 2f
        path.addCircle(r, r, r, Path.Direction.CW)
        // The clip must be set before drawBitmap, or the image is drawn unmasked.
        canvas.clipPath(path)

        // Scale to fill, center-cropped into the target bitmap dimensions.
        val srcW = originalBitmap.width
        val srcH = originalBitmap.height
        val scaleX = size.toFloat() / srcW
        val scaleY = size.toFloat() / srcH
        // maxOf covers the whole circle and crops the overflow. For a 400×300 source at size 100,
        // scale is 1/3, giving 133×100 drawn at dx −16.5.
        val scale = maxOf(scaleX, scaleY)
        val scaledW = (srcW * scale).toInt()
        val scaledH = (srcH * scale).toInt()

        val scaled = Bitmap.createScaledBitmap(originalBitmap, scaledW, scaledH, /* filter= */ true)
        val dx = (size - scaledW) / 2f
        val dy = (size - scaledH) / 2f
        canvas.drawBitmap(scaled, dx, dy, paint)
        // createScaledBitmap can return the source itself when the size is unchanged. Recycling it
        // here and again below would recycle one bitmap twice.
        if (scaled !== originalBitmap) scaled.recycle()
        // Recycled whether or not it was the scaled one, so the caller's reference is dead after
        // return.
        originalBitmap.recycle() // transfer ownership — caller must not use bitmap after this call

        val baos = ByteArrayOutputStream()
        output.compress(Bitmap.CompressFormat.PNG, 100, baos)
        output.recycle()
        return baos.toByteArray()
    }

    /**
     * Scale [originalBitmap] to exactly [size]×[size] and encode as PNG bytes.
     * No mask applied — this is the rectangular raw variant. Takes ownership of
     * originalBitmap.
     */
    fun encodeScaledPng(originalBitmap: Bitmap, size: Int): ByteArray {
        // Already the right size, so it is encoded directly without an extra copy.
        if (originalBitmap.width == size && originalBitmap.height == size) {
            val baos = ByteArrayOutputStream()
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            originalBitmap.recycle()
            return baos.toByteArray()
        }

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
        // Both sides are forced to size, so a non-square source is stretched. For example, 200×100
        // at size 48 becomes 48×48.
        val scaled = Bitmap.createScaledBitmap(originalBitmap, size, size, true)
        canvas.drawBitmap(scaled, 0f, 0f, paint)
        if (scaled !== originalBitmap) scaled.recycle()
        originalBitmap.recycle()

        val baos = ByteArrayOutputStream()
        output.compress(Bitmap.CompressFormat.PNG, 100, baos)
        output.recycle()
        return baos.toByteArray()
    }

    /**
     * Generate a letter-initial icon as a PNG: a filled circle of radius size/2 in the
     * accent color, transparent outside it, with the initial letter drawn on top at
     * size * 0.45f, centered horizontally and vertically.
     */
    fun generateCircleLetterIcon(appName: String, size: Int, accentColor: String?): ByteArray {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Filled circle background.
        val color = pickAccentColor(appName, accentColor)
        val bgPaint = Paint().apply {
            this.color = color
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        // Corners outside the circle stay transparent because the bitmap starts fully transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)

        // Initial letter at 45% of size.
        val initial = appName.firstOrNull()?.uppercaseChar() ?: 'A'
        val glyphSize = size * 0.45f
        val textPaint = Paint().apply {
            this.color = Color.WHITE
            isAntiAlias = true
            textSize = glyphSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val textY = (size / 2f) - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial.toString(), size / 2f, textY, textPaint)

        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        bitmap.recycle()
        return baos.toByteArray()
    }

    /**
     * Circle-masked counterpart of [buildIconPng]: a custom icon goes through
     * [encodeCircleIcon], otherwise a circular letter icon is generated.
     */
    fun buildCircleIconPng(context: Context, customIconUri: String?, appName: String, size: Int, accentColor: String?): ByteArray {
        if (!customIconUri.isNullOrEmpty()) {
            try {
                // Any failure, including in masking or encoding, surfaces as IconDecodeException,
                // matching buildIconPng.
                return encodeCircleUriIcon(context, Uri.parse(customIconUri), size)
            } catch (e: Exception) {
                throw IconDecodeException(customIconUri, e)
            }
        }
        return generateCircleLetterIcon(appName, size, accentColor)
    }

    private fun encodeUriIcon(context: Context, uri: Uri, size: Int): ByteArray {
        val originalBitmap = loadBitmap(context, uri)
        return encodeScaledPng(originalBitmap, size)
    }

    private fun encodeCircleUriIcon(context: Context, uri: Uri, size: Int): ByteArray {
        val originalBitmap = loadBitmap(context, uri)
        return encodeCircleIcon(originalBitmap, size)
    }

    // Tries the content stream, then a file descriptor, then a plain file path for
    // file:// URIs.
    private fun loadBitmap(context: Context, uri: Uri): Bitmap {
        var bitmap: Bitmap? = null
        try {
            // openInputStream may return null, and decodeStream returns null for data it cannot
            // decode. Both leave bitmap null so the next source is tried.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                bitmap = BitmapFactory.decodeStream(stream)
            }
        } catch (e: Exception) {
            // Try the next source.
        }
        if (bitmap == null) {
            try {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                    bitmap = BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor)
                }
            } catch (e: Exception) {
                // Try the next source.
            }
        }
        if (bitmap == null && uri.scheme == "file") {
            try {
                val path = uri.path
                if (path != null) {
                    bitmap = BitmapFactory.decodeFile(path)
                }
            } catch (e: Exception) {
                // No source left; handled below.
            }
        }
        // A URI that none of the three sources can decode throws, so callers never receive a
        // different icon than the one chosen.
        return bitmap
            ?: throw IllegalArgumentException("Unable to decode icon from uri")
    }

    private fun pickAccentColor(appName: String, accentColor: String?): Int {
        // A blank or unparseable accent color falls through to the name-based palette color
        // instead of failing.
        if (!accentColor.isNullOrBlank()) {
            try {
                return Color.parseColor(accentColor)
            } catch (_: Exception) {
                // Fall through to deterministic color based on app name
            }
        }

        // The same app name always maps to the same palette entry. For example, a hash of 37 gives
        // 37 % 15 = 7, the blue entry.
        val hash = kotlin.math.abs(appName.hashCode())
        return palette[kotlin.math.abs(hash % palette.size)]
    }
}

package com.dorletec.generator

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream

/**
 * Splash-video helpers: poster colour averaging, poster frame extraction and video staging.
 */
internal object SplashVideoTools {

    /**
     * Decode the JPEG poster and return its average colour as opaque ARGB (alpha forced to 0xFF),
     * or null if it can't be decoded or has no pixels.
     *
     * @param posterJpeg JPEG bytes of the poster frame.
     */
    fun averageColorOf(posterJpeg: ByteArray): Int? {
        val bitmap = BitmapFactory.decodeByteArray(posterJpeg, 0, posterJpeg.size) ?: return null
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Bitmap alpha does NOT leak into the average.
        return averageArgb(pixels)
    }

    /**
     * Pure per-channel average of ARGB pixels → opaque ARGB (alpha forced to 0xFF).
     */
    fun averageArgb(pixels: IntArray): Int? {
        if (pixels.isEmpty()) return null
        // Long sums cannot overflow here; Int sums would pass Int.MAX_VALUE after about 8.4
        // million white pixels (8,421,505 × 255).
        var r = 0L; var g = 0L; var b = 0L
        for (p in pixels) {
            r += (p ushr 16 and 0xFF)
            g += (p ushr 8 and 0xFF)
            b += (p and 0xFF)
        }
        val n = pixels.size.toLong()
        // Integer division truncates, so two pixels with red 255 and 0 average to 127, not 128.
        val ar = (r / n).toInt() and 0xFF
        val ag = (g / n).toInt() and 0xFF
        val ab = (b / n).toInt() and 0xFF
        // ALWAYS force opaque (0xFF).
        return (0xFF shl 24) or (ar shl 16) or (ag shl 8) or ab
    }

    fun extractFrameJpeg(context: Context, uriString: String): ByteArray {
        val frameRetriever = MediaMetadataRetriever()
        var frame: android.graphics.Bitmap?
        try {
            frameRetriever.setDataSource(context, android.net.Uri.parse(uriString))
            // Try the closest sync frame first; if that comes back null, fall back to the next sync frame.
            frame = frameRetriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: frameRetriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_NEXT_SYNC)
            if (frame == null) {
                throw SplashException(
                    uriString,
                    null,
                )
            }
        } catch (e: SplashException) {
            // This must come before the general Exception handler, which would otherwise wrap this
            // SplashException in a second one.
            throw e // preserve the null-frame diagnosis
        } catch (e: Exception) {
            throw SplashException(uriString, e)
        } finally {
            // Errors from release are swallowed so they never replace the frame result or the
            // exception already in flight.
            try { frameRetriever.release() } catch (_: Exception) {}
        }
        // Downscale the raw frame ourselves, capping the long edge at 1280px.
        run {
            val srcW = frame.width
            val srcH = frame.height
            val longEdge = maxOf(srcW, srcH)
            val maxEdge = 1280
            if (longEdge > maxEdge && longEdge > 0) {
                val ratio = maxEdge.toFloat() / longEdge
                // A 1920×1080 frame becomes 1280×720. The maxOf(1, …) keeps a thin side from
                // reaching 0 (4000×2 would give 1280×0), which createScaledBitmap rejects.
                val dstW = maxOf(1, (srcW * ratio).toInt())
                val dstH = maxOf(1, (srcH * ratio).toInt())
                frame = android.graphics.Bitmap.createScaledBitmap(frame, dstW, dstH, true)
            }
        }
        // Encode the poster as JPEG at quality 90.
        val jpegFrameBytes = run {
            val bos = ByteArrayOutputStream()
            frame!!.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, bos)
            bos.toByteArray()
        }
        return jpegFrameBytes
    }

    /**
     * Copy the user's video straight from the picker Uri into a temp file in [stagingDir].
     *
     * @return the staged file.
     * @throws SplashException if the video is too large, can't be read, or is smaller than 1 KB.
     */
    fun stageVideo(context: Context, uriString: String, stagingDir: java.io.File): app.core.StagedFile {
        // Pre-flight: refuse anything over 64 MB before copying, when the size is known.
        val videoUri = android.net.Uri.parse(uriString)
        val sizeBytes = app.core.ContentSizeReader.readSize(context.contentResolver, videoUri)
        // 67,108,864 bytes is 64 × 1024 × 1024. An unknown size skips this check and relies on the
        // copy cap below.
        if (sizeBytes != null && sizeBytes > 67_108_864L) {
            throw SplashException(
                uriString,
                null,
                reason = "That video is too large for a splash screen (over 64 MB). Pick a short clip — under 3 MB looks identical and downloads faster.",
            )
        }
        stagingDir.mkdirs()
        // The temp file exists from here on, so every failure path below deletes it before
        // throwing.
        val out = java.io.File.createTempFile("splash_video", ".mp4", stagingDir)
        // Stream the video into the temp file, capped at 64 MB; a null stream leaves staged null.
        val staged: app.core.StagedFile? = try {
            context.contentResolver.openInputStream(videoUri)?.use { input ->
                StreamUtils.copyToFile(
                    input,
                    out,
                    67_108_864L,
                )
            }
        } catch (e: StreamUtils.SizeLimitException) {
            out.delete()
            // The copy hit the size cap.
            throw SplashException(
                uriString,
                null,
                reason = "That video is too large for a splash screen (over 64 MB). Pick a short clip — under 3 MB looks identical and downloads faster.",
            )
        } catch (e: Exception) {
            out.delete()
            throw SplashException(uriString, e)
        }
        if (staged == null) {
            out.delete()
            throw SplashException(uriString, null)
        }
        // Anything under 1024 bytes is rejected with the generic unreadable-video message.
        if (staged.size < 1024) {
            out.delete()
            throw SplashException(uriString, null)
        }
        // Size in MB of a video over 8 MB; not used further.
        if (staged.size > 8_388_608L) {
            val megs = staged.size / 1_048_576
        }
        return staged
    }

    class SplashException(uri: String, cause: Exception?, reason: String? = null) : RuntimeException(
        buildString {
            /**
             * The message is the reason (or the default text), a blank line, then "(source: uri)",
             * with the cause's message added inside the parentheses when there is one.
             */
            append(reason ?: "Your splash video could not be read, so this build was stopped rather than quietly shipping without it.\n\nOpen the app in the stepper, pick the video again, and rebuild.")
            append("\n\n(source: $uri")
            if (cause != null) append(" — ${cause.message}")
            append(")")
        },
        cause,
    )
}

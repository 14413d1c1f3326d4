/*
 * Renders a clip to MP4 in three steps. The whole audio track is encoded into memory first. Then
 * one loop feeds drawn video frames into an H.264 encoder and drains its output. The muxer can
 * only start after the video encoder reports its output format, so the audio and video tracks are
 * added at that point, and the buffered audio samples are written right after the muxer starts.
 * Both codecs and the muxer are released in finally blocks, even when cancelled or failing.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/**
 * Encodes drawn frames to an MP4 (H.264 video at [FPS] frames per second, optional AAC stereo
 * audio at 44.1 kHz) with Android's MediaCodec and MediaMuxer. Frames are drawn into a bitmap and
 * fed to the encoder as YUV 4:2:0 semi-planar buffers.
 */
class VideoEncoder(private val width: Int, private val height: Int) {

    /**
     * Writes [totalMs] of video to [out]: [render] draws the frame at each time, [generateAudio]
     * (null for a silent video) fills stereo frames from a start frame. [isCancelled] stops it with
     * a CancellationException; [onProgress] gets 0–100.
     */
    fun render(
        out: File,
        totalMs: Int,
        render: (Canvas, Int) -> Unit,
        generateAudio: ((Long, Int, ShortArray) -> Unit)?,
        isCancelled: () -> Boolean,
        onProgress: (Int) -> Unit,
    ) {
        // The outer finally releases the muxer, and it calls stop only if start was reached.
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var started = false
        try {
            // Audio is encoded first and held, since the muxer starts only once every track is added.
            val audio = generateAudio?.let { encodeAudio(totalMs, it, isCancelled) }
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                // Bit rate is four bits per pixel. For example, 1280×720 gives 3,686,400 bits per
                // second.
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                // Asks for a key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                // The multiplication is done in Long. For example, 2500 ms gives 75 frames, and a
                // 10 ms clip gives 0, raised to 1.
                val frames = (totalMs.toLong() * FPS / 1000).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                val argb = IntArray(width * height)
                // NV12 uses a full-size luma plane plus half as many bytes again for chroma. For
                // example, 640×480 needs 460,800 bytes.
                val yuv = ByteArray(width * height * 3 / 2)
                val info = MediaCodec.BufferInfo()
                var videoTrack = -1
                var frame = 0
                var inputDone = false
                while (true) {
                    if (isCancelled()) throw CancellationException()
                    if (!inputDone) {
                        // The wait is 10 ms. A negative index means no input buffer is free yet,
                        // and the loop goes on to drain output.
                        val ix = codec.dequeueInputBuffer(10_000)
                        if (ix >= 0) {
                            // Timestamps are in microseconds. For example, frame 45 at 30 fps is
                            // 1,500,000 µs.
                            val pts = frame * 1_000_000L / FPS
                            // After the last frame, an empty buffer flagged end-of-stream tells
                            // the encoder that input is finished.
                            if (frame >= frames) {
                                codec.queueInputBuffer(ix, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // Opaque black is filled first, so nothing from the previous frame
                                // stays under transparent drawing.
                                bmp.eraseColor(0xFF000000.toInt())
                                render(canvas, (frame * 1000L / FPS).toInt())
                                bmp.getPixels(argb, 0, width, 0, 0, width, height)
                                toNv12(argb, yuv)
                                val buf = codec.getInputBuffer(ix)!!
                                buf.clear()
                                // If the codec's buffer is smaller than the frame, the frame is
                                // cut to fit.
                                val n = minOf(yuv.size, buf.remaining())
                                buf.put(yuv, 0, n)
                                codec.queueInputBuffer(ix, 0, n, pts, 0)
                                frame++
                                onProgress(frame * 100 / frames)
                            }
                        }
                    }
                    // Output is drained on every pass, so the encoder does not stall waiting for
                    // its buffers to be freed.
                    val ox = codec.dequeueOutputBuffer(info, 10_000)
                    if (ox == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The video track gets its real output format only here, after the encoder
                        // has seen its first input.
                        videoTrack = muxer.addTrack(codec.outputFormat)
                        val audioTrack = audio?.let { muxer.addTrack(it.first) }
                        muxer.start()
                        started = true
                        if (audio != null && audioTrack != null) audio.second.forEach { (data, i) -> muxer.writeSampleData(audioTrack, data, i) }
                    } else if (ox >= 0) {
                        val data = codec.getOutputBuffer(ox)!!
                        // Codec-config buffers are dropped, since the track format added to the
                        // muxer already carries that data.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0 && started) {
                            data.position(info.offset)
                            data.limit(info.offset + info.size)
                            muxer.writeSampleData(videoTrack, data, info)
                        }
                        codec.releaseOutputBuffer(ox, false)
                        // The loop ends only when the encoder itself returns the end-of-stream
                        // buffer.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                bmp.recycle()
            } finally {
                // stop is wrapped, so release still runs if stop throws.
                runCatching { codec.stop() }
                codec.release()
            }
        } finally {
            if (started) runCatching { muxer.stop() }
            muxer.release()
        }
    }

    /** The whole audio track encoded to AAC: its output format and the encoded samples. */
    private fun encodeAudio(
        totalMs: Int, generate: (Long, Int, ShortArray) -> Unit, isCancelled: () -> Boolean,
    ): Pair<MediaFormat, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>> {
        // AAC-LC, stereo, at 128 kbit/s.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, MusicTrack.SAMPLE_RATE, 2).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val samples = mutableListOf<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
        var outFormat: MediaFormat? = null
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // The total is counted in stereo frames. At 44,100 Hz, 2000 ms gives 88,200 frames.
            val total = totalMs.toLong() * MusicTrack.SAMPLE_RATE / 1000
            val chunk = ShortArray(AUDIO_CHUNK * 2)
            var pos = 0L
            var inputDone = false
            val info = MediaCodec.BufferInfo()
            while (true) {
                if (isCancelled()) throw CancellationException()
                if (!inputDone) {
                    val ix = codec.dequeueInputBuffer(10_000)
                    if (ix >= 0) {
                        // For example, frame position 44,100 maps to 1,000,000 µs.
                        val pts = pos * 1_000_000L / MusicTrack.SAMPLE_RATE
                        if (pos >= total) {
                            codec.queueInputBuffer(ix, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // The 16-bit PCM samples are written in the device's native byte
                            // order.
                            val buf = codec.getInputBuffer(ix)!!.order(ByteOrder.nativeOrder())
                            buf.clear()
                            // Each stereo frame takes 4 bytes. An 8192-byte buffer fits 2048
                            // frames, so the chunk limit of 1024 decides, and the last chunk is
                            // cut to the frames left.
                            val count = minOf(AUDIO_CHUNK.toLong(), total - pos, buf.remaining() / 4L).toInt()
                            generate(pos, count, chunk)
                            // The chunk holds interleaved left/right samples, so count*2 shorts
                            // are copied.
                            buf.asShortBuffer().put(chunk, 0, count * 2)
                            codec.queueInputBuffer(ix, 0, count * 4, pts, 0)
                            pos += count
                        }
                    }
                }
                val ox = codec.dequeueOutputBuffer(info, 10_000)
                if (ox == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // If this format is never reported, the configured input format is returned
                    // instead.
                    outFormat = codec.outputFormat
                } else if (ox >= 0) {
                    val data = codec.getOutputBuffer(ox)!!
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        // The data is copied, because the codec reuses this buffer once it is
                        // released. The copied BufferInfo therefore starts at offset 0.
                        val copy = ByteBuffer.allocate(info.size).put(data).also { it.flip() }
                        samples += copy to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                    }
                    codec.releaseOutputBuffer(ox, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
        return (outFormat ?: format) to samples
    }

    /** ARGB pixels to NV12 (Y plane, then interleaved U/V at quarter resolution), BT.601. */
    private fun toNv12(argb: IntArray, out: ByteArray) {
        val frameSize = width * height
        // Chroma bytes start right after the full luma plane.
        var uv = frameSize
        for (j in 0 until height) {
            for (i in 0 until width) {
                val c = argb[j * width + i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // This is BT.601 limited range with integer coefficients. White (255, 255, 255)
                // gives (56,100 + 128) >> 8 = 219, plus 16 = 235, and black gives 16.
                out[j * width + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                // One U/V pair is written per 2×2 block, taken from its top-left pixel. The size
                // check keeps the writes inside out.
                if (j % 2 == 0 && i % 2 == 0 && uv + 1 < out.size) {
                    // U comes before V, as NV12 orders them. White gives 0 + 128 = 128 for both.
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
    }

    companion object {
        /**
         * The same rate sets the frame count, the timestamps and the time passed to render.
         */
        const val FPS = 30
        /**
         * The largest number of stereo frames queued per audio input buffer.
         */
        private const val AUDIO_CHUNK = 1024
    }
}

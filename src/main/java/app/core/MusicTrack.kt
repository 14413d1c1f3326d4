package app.core

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Promo-video music: a synthesized backing track per style (16-bit stereo PCM at 44.1 kHz, chords
 * and a bass line at the style's tempo, faded in and out), or the user's own audio file decoded to
 * the same PCM.
 */
object MusicTrack {
    const val SAMPLE_RATE = 44100

    /** [bpm] tempo; [chords] root notes (MIDI) of the four-bar loop; [bright] how much upper harmonic the chords carry. */
    enum class MusicStyle(val key: String, val bpm: Int, val chords: IntArray, val bright: Float) {
        NONE("none", 0, intArrayOf(), 0f),
        UPBEAT("upbeat", 124, intArrayOf(60, 67, 69, 65), 0.5f),
        CHILL("chill", 90, intArrayOf(62, 57, 59, 55), 0.2f),
        CORPORATE("corporate", 110, intArrayOf(60, 65, 67, 60), 0.35f),
        INSPIRING("inspiring", 100, intArrayOf(65, 67, 69, 72), 0.4f),
        EPIC("epic", 80, intArrayOf(57, 53, 60, 55), 0.6f),
        LOFI("lofi", 75, intArrayOf(62, 60, 57, 59), 0.1f),
        RETRO("retro", 118, intArrayOf(57, 60, 55, 62), 0.8f),
        CUSTOM("custom", 0, intArrayOf(), 0f);

        companion object {
            /** An unknown key gives [UPBEAT]. */
            fun of(key: String?): MusicStyle = values().firstOrNull { it.key == key } ?: UPBEAT
        }
    }

    private fun freq(midi: Int): Double = 440.0 * Math.pow(2.0, (midi - 69) / 12.0)

    /**
     * Writes [count] stereo frames of [style] starting at frame [sampleStart] into [out]
     * (interleaved, 2 × [count] shorts). [total] is the track's length in frames: the first and
     * last two seconds fade.
     */
    fun render(style: MusicStyle, sampleStart: Long, count: Int, total: Long, out: ShortArray) {
        if (style.bpm == 0 || style.chords.isEmpty()) { out.fill(0, 0, count * 2); return }
        val beat = SAMPLE_RATE * 60.0 / style.bpm
        val fade = SAMPLE_RATE * 2.0
        for (i in 0 until count) {
            val n = sampleStart + i
            val t = n / SAMPLE_RATE.toDouble()
            val beatPos = n / beat
            val bar = (beatPos / 4).toInt()
            val root = style.chords[bar % style.chords.size]
            // Chord: root, third, fifth; a soft pluck on every beat.
            val inBeat = (beatPos - beatPos.toInt()) * beat / SAMPLE_RATE
            val pluck = exp(-inBeat * 4)
            var v = 0.0
            for (interval in intArrayOf(0, 4, 7)) {
                val f = freq(root + interval)
                v += sin(2 * PI * f * t) + style.bright * 0.3 * sin(4 * PI * f * t)
            }
            v *= 0.08 * (0.5 + 0.5 * pluck)
            // Bass on the root an octave down, on the beat.
            v += 0.18 * sin(2 * PI * freq(root - 24) * t) * exp(-inBeat * 6)
            val env = minOf(1.0, n / fade, (total - n) / fade).coerceAtLeast(0.0)
            val s = (v * env * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            out[2 * i] = s
            out[2 * i + 1] = s
        }
    }

    /**
     * The audio at [uri] as interleaved stereo 16-bit PCM at 44.1 kHz, at most [totalMs] long;
     * null when it can't be decoded or [cancelled] says stop.
     */
    fun decode(context: Context, uri: Uri, totalMs: Int, cancelled: () -> Boolean): ShortArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
            } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val dec = MediaCodec.createDecoderByType(mime).also { codec = it }
            dec.configure(format, null, null, 0)
            dec.start()
            val wanted = totalMs.toLong() * SAMPLE_RATE / 1000
            val out = ShortArray((wanted * 2).toInt())
            var written = 0L
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (written < wanted) {
                if (cancelled()) return null
                if (!inputDone) {
                    val inIx = dec.dequeueInputBuffer(10_000)
                    if (inIx >= 0) {
                        val size = extractor.readSampleData(dec.getInputBuffer(inIx)!!, 0)
                        if (size < 0) {
                            dec.queueInputBuffer(inIx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(inIx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIx = dec.dequeueOutputBuffer(info, 10_000)
                if (outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIx >= 0) {
                    val pcm = dec.getOutputBuffer(outIx)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                    val frames = pcm.remaining() / channels.coerceAtLeast(1)
                    val src = ShortArray(pcm.remaining()).also { pcm.get(it) }
                    // Nearest-sample resampling to 44.1 kHz; mono is copied to both channels.
                    val outFrames = frames.toLong() * SAMPLE_RATE / rate
                    for (k in 0 until outFrames) {
                        if (written >= wanted) break
                        val from = (k * rate / SAMPLE_RATE).toInt().coerceAtMost(frames - 1) * channels
                        out[(2 * written).toInt()] = src[from]
                        out[(2 * written + 1).toInt()] = src[from + if (channels > 1) 1 else 0]
                        written++
                    }
                    dec.releaseOutputBuffer(outIx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return out
        } catch (_: Exception) {
            return null
        } finally {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }
}

package com.dorletec.generator.ui.game

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * The game's sound effects, synthesized once by [prepare]: three pop variants (a short noise
 * burst) and an eight-step chime scale that rises with the pop streak.
 */
object BalloonAudio {
    private const val RATE = 22_050
    @Volatile private var pops: List<ShortArray> = emptyList()
    @Volatile private var chimes: List<ShortArray> = emptyList()

    /** Builds the sounds; safe to call from any thread, more than once. */
    fun prepare() {
        if (pops.isNotEmpty()) return
        val noise = Random(7)
        pops = List(3) { v -> tone(0.07 + v * 0.02) { t -> (noise.nextDouble() * 2 - 1) * exp(-t * 60) } }
        // C major scale from C5.
        val steps = intArrayOf(0, 2, 4, 5, 7, 9, 11, 12)
        chimes = steps.map { s ->
            val f = 523.25 * Math.pow(2.0, s / 12.0)
            tone(0.25) { t -> sin(2 * PI * f * t) * exp(-t * 12) * 0.5 }
        }
    }

    fun playPop(rnd: Random) {
        val p = pops
        if (p.isNotEmpty()) play(p[rnd.nextInt(p.size)])
    }

    /** [step] 0–7 picks the chime's pitch. */
    fun playChime(step: Int) {
        val c = chimes
        if (c.isNotEmpty()) play(c[Math.floorMod(step, c.size)])
    }

    private fun tone(seconds: Double, wave: (Double) -> Double): ShortArray =
        ShortArray((RATE * seconds).toInt()) { i -> (wave(i.toDouble() / RATE).coerceIn(-1.0, 1.0) * Short.MAX_VALUE * 0.6).toInt().toShort() }

    private fun play(pcm: ShortArray) {
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            track.write(pcm, 0, pcm.size)
            track.setNotificationMarkerPosition(pcm.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) = t.release()
                override fun onPeriodicNotification(t: AudioTrack) = Unit
            })
            track.play()
        } catch (_: Exception) {
            // No audio output: the game plays on silently.
        }
    }
}

package com.dorletec.generator

import android.content.Context
import android.net.Uri
import app.core.ContentSizeReader
import app.core.StagedFile
import java.io.File

/**
 * Reads and stages media files used by a build: duration and audio probes, and copying the background music.
 */
object MediaFiles {

    /** Duration of the media at [uriString] in seconds via [android.media.MediaMetadataRetriever], or 0.0 when it can't be read. */
    fun readDurationSeconds(context: Context, uriString: String): Double {
        // Any failure, including an unreadable uri, gives 0.0. A missing or non-numeric duration
        // also gives 0.0. The value is in milliseconds, so "90500" becomes 90.5.
        return try {
            android.media.MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, Uri.parse(uriString))
                (retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
            }
        } catch (_: Exception) { 0.0 }
    }

    /**
     * Whether the media at [uriString] has audio: it reports an audio track, or it has a positive duration.
     * False when it can't be read.
     */
    fun hasAudioTrack(context: Context, uriString: String): Boolean {
        return try {
            android.media.MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, Uri.parse(uriString))
                // A positive duration alone is enough, even when the has-audio key is missing or
                // not "yes".
                retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes" ||
                    (retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) > 0L
            }
        } catch (_: Exception) { false }
    }

    /**
     * Copies the background music at [uriString] into a temp file in [stagingDir]. On failure, deletes the
     * partial file before throwing.
     */
    fun stageBackgroundMusic(context: Context, uriString: String, stagingDir: File): StagedFile {
        val uri = Uri.parse(uriString)
        // Check the size the provider reports before opening the stream.
        val declared = ContentSizeReader.readSize(context.contentResolver, uri) ?: 0L
        // 33554432 is 32 × 1024 × 1024 bytes, the 32 MB in the message. A missing reported size
        // counts as 0 and passes this check.
        if (declared > 33554432L) {
            throw MusicReadException(
                uriString, reason = "That music file is too large (over 32 MB). Background music is a short loop — a track under 2 MB sounds the same and keeps the download small."
            )
        }
        // The staging directory must exist before createTempFile can create a file inside it.
        stagingDir.mkdirs()
        val tmp = File.createTempFile("background_music", ".mp3", stagingDir)
        // staged stays null when openInputStream returns null instead of throwing.
        var staged: StagedFile? = null
        var oversized = false
        try {
            context.contentResolver.openInputStream(uri)?.use { inStream ->
                staged = StreamUtils.copyToFile(inStream, tmp, 33554432L)
            }
        } catch (_: StreamUtils.SizeLimitException) {
            // Only the flag is set here; the partial file is deleted and the error thrown below.
            oversized = true
        } catch (e: Exception) {
            // Other read failures delete the temp file and keep the original exception as the
            // cause.
            tmp.delete()
            throw MusicReadException(uriString, cause = e)
        }
        if (oversized) {
            // The copy itself is capped too, in case the reported size was missing or wrong.
            tmp.delete()
            throw MusicReadException(
                uriString, reason = "That music file is too large (over 32 MB). Background music is a short loop — a track under 2 MB sounds the same and keeps the download small."
            )
        }
        // A null here means the provider gave no stream, so the empty temp file is removed.
        val stagedFile = staged ?: run { tmp.delete(); throw MusicReadException(uriString) }
        // Anything under 1 KB is not accepted as a track.
        if (stagedFile.size < 1024) {
            tmp.delete()
            throw MusicReadException(uriString)
        }
        if (stagedFile.size > 5242880L) {
            val mb = stagedFile.size / (1024 * 1024)
        }
        // On success the temp file stays in stagingDir for the caller.
        return stagedFile
    }

    /**
     * Thrown when the selected background music cannot be read or is too large. The message is [reason] (or a default
     * one) followed by the source uri and the cause's message.
     */
    class MusicReadException(uri: String, cause: Exception? = null, reason: String? = null) : RuntimeException(
        "${reason ?: "Your background music could not be read, so this build was stopped rather than quietly shipping without it.\n\nOpen the app in the stepper, pick the track again, and rebuild."}\n\n(source: $uri${cause?.let { " — ${it.message}" }.orEmpty()})", cause
    )
}

/*
 * Imports a user-picked sound into a new timestamped folder under filesDir/push_sounds, rejecting
 * files over 1 MiB, with no audio track or longer than 30 seconds. It then shows a preview on the
 * main thread. On any failure the folder is deleted and the error is reported on the main thread.
 */
package com.dorletec.generator

import android.net.Uri
import android.provider.OpenableColumns
import app.core.ContentSizeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class ImportSoundTask(
  private val sourceUri: Uri,
  private val activity: MainActivity
) {
  suspend fun run() {
    var dir: File? = null
    try {
      // Lookup failures become null, so the extension falls back to the Uri path or the MIME type.
      val name = try { activity.contentResolver.query(sourceUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } } catch (_: Throwable) { null }
      val mime = try { activity.contentResolver.getType(sourceUri) } catch (_: Throwable) { null }
      // The extension comes first from the display name, then from the last path segment, then
      // from the MIME type; if none gives one, the sound is unsupported.
      val ext = PushSoundLoader.extensionFromName(name) ?: PushSoundLoader.extensionFromName(sourceUri.lastPathSegment) ?: PushSoundLoader.extensionForMime(mime) ?: throw IOException(activity.getString(R.string.push_sound_unsupported))
      // For example "My Song!.mp3" becomes "My Song_"; a missing or blank name becomes "sound".
      val base = (name ?: "").substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().take(60).ifBlank { "sound" }
      val tooBigMsg = activity.getString(R.string.media_too_large, 1)
      val declared = ContentSizeReader.readSize(activity.contentResolver, sourceUri) ?: 0L
      // An unknown declared size counts as 0, so the byte limit during the copy is the binding
      // check.
      if (declared > 1_048_576L) throw IOException(tooBigMsg)
      dir = File(activity.filesDir, "push_sounds/${System.currentTimeMillis()}")
      dir.mkdirs()
      val target = File(dir, "$base.$ext")
      // The copy aborts with SizeLimitExceededException once the limit is passed
      try {
        activity.contentResolver.openInputStream(sourceUri)?.use { StreamUtils.copyToFile(it, target, 1_048_576L) } ?: throw IOException(activity.getString(R.string.push_preview_error))
      } catch (_: StreamUtils.SizeLimitException) {
        throw IOException(tooBigMsg)
      }
      // Copies under 64 bytes are treated as unreadable.
      if (target.length() < 64) throw IOException(activity.getString(R.string.push_preview_error))
      val uri = Uri.fromFile(target)
      if (!MediaFiles.hasAudioTrack(activity, uri.toString())) throw IOException(activity.getString(R.string.push_preview_error))
      val dur = MediaFiles.readDurationSeconds(activity, uri.toString())
      if (dur > 30.0) throw IOException(activity.getString(R.string.push_sound_too_long, activity.formatDurationLabel(dur), 30))
      withContext(Dispatchers.Main) { activity.showSoundPreview(uri, target, dur) }
    } catch (e: Exception) {
      // dir is still null if the failure came before it was created, so there is nothing to
      // delete.
      dir?.deleteRecursively()
      e.message
      withContext(Dispatchers.Main) { activity.showError(e) }
    }
  }
}

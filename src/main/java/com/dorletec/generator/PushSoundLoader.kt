package com.dorletec.generator

import java.util.Locale

/** File naming of custom push-notification sounds. */
object PushSoundLoader {
    /** Sound formats Android's notification player reads. */
    private val EXTENSIONS = setOf("mp3", "ogg", "wav", "m4a", "aac")

    private val MIME_EXTENSIONS = mapOf(
        "audio/mpeg" to "mp3", "audio/mp3" to "mp3",
        "audio/ogg" to "ogg", "application/ogg" to "ogg",
        "audio/wav" to "wav", "audio/x-wav" to "wav", "audio/wave" to "wav",
        "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/m4a" to "m4a",
        "audio/aac" to "aac",
    )

    /** The supported extension of a file name, or null. */
    fun extensionFromName(name: String?): String? =
        name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)?.takeIf { it in EXTENSIONS }

    /** The extension for a supported audio MIME type, or null. */
    fun extensionForMime(mime: String?): String? = mime?.lowercase(Locale.ROOT)?.let { MIME_EXTENSIONS[it] }

    /** The asset name the sound is packaged under in a generated app: res/raw-safe "push_sound.<ext>". */
    fun soundFileName(uri: String): String = "push_sound." + (extensionFromName(uri.substringBefore('?')) ?: "mp3")
}

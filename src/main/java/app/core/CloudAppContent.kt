package app.core

import com.google.gson.JsonElement

/** A cloud app's content: its summary, saved settings and the files with their blob URLs. */
data class CloudAppContent(
    val manifest: CloudApp?,
    val settings: JsonElement?,
    val files: List<CloudFile>,
)

data class CloudFile(val path: String, val sha256: String, val size: Long, val url: String)

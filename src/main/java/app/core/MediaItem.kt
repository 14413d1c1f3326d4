package app.core

/** An imported audio or video file with its optional title, caption and category. */
data class MediaItem(
    val uri: String,
    val title: String? = null,
    val caption: String? = null,
    val category: String? = null,
)

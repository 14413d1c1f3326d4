package app.core

/**
 * One remote-config announcement. [message], [url] and [buttonText] are the names the prompts read
 * for [body], [ctaUrl] and [ctaLabel]; a "banner"-style announcement reads as [seen], so the
 * prompts show it as a banner rather than as a dialog.
 */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val style: String,
    val ctaLabel: String,
    val ctaUrl: String,
    val startAt: Long,
    val endAt: Long,
    val once: Boolean,
) {
    val message: String get() = body
    val url: String get() = ctaUrl
    val buttonText: String get() = ctaLabel
    val seen: Boolean get() = style == "banner"
}

package app.core

import java.net.URI
import java.net.URLEncoder

/** Store links and names for a promoted app. */
object DeviceSpec {
    val instance: DeviceSpec get() = this

    /** A file-name slug of a package: "com.Shop.App" → "com-shop-app". */
    fun slugOf(packageName: String): String =
        packageName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "app" }

    /**
     * The app's Play listing URL. Non-blank UTM values travel in Play's `referrer` parameter
     * (URL-encoded), which Play hands to the installed app.
     */
    fun buildUrl(packageName: String, source: String, medium: String, campaign: String): String {
        val base = "https://play.google.com/store/apps/details?id=$packageName"
        val utm = listOf("utm_source" to source, "utm_medium" to medium, "utm_campaign" to campaign)
            .filter { it.second.isNotBlank() }
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.trim(), "UTF-8") }
        return if (utm.isEmpty()) base else base + "&referrer=" + URLEncoder.encode(utm, "UTF-8")
    }

    /** Play screenshot canvases: [id] keys the checklist counts and names the export folders. */
    enum class CanvasSpec(val id: String, val width: Int, val height: Int) {
        PHONE("phone", 1080, 1920), TABLET_7("tablet7", 1200, 1920), TABLET_10("tablet10", 1600, 2560);

        val slug: String get() = id
    }

    /** Social post sizes of the social pack. */
    enum class AspectRatio(val key: String, val width: Int, val height: Int) {
        SQUARE("square", 1080, 1080), PORTRAIT("portrait", 1080, 1350), STORY("story", 1080, 1920),
        LANDSCAPE("landscape", 1200, 628);
    }

    /**
     * Whether a [w]×[h] screenshot meets Play's rules: each side 320–3840 px and the long side at
     * most twice the short one. [spec] is the canvas it was made for.
     */
    @Suppress("UNUSED_PARAMETER")
    fun fits(spec: CanvasSpec, w: Int, h: Int): Boolean =
        w in 320..3840 && h in 320..3840 && maxOf(w, h) <= 2 * minOf(w, h)

    /** Whether [url] is a YouTube video link, the only kind Play accepts as a promo video. */
    fun isVideoUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.scheme != "https" && uri.scheme != "http") return false
        val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return false
        val path = uri.path.orEmpty()
        return when (host) {
            "youtu.be" -> path.trim('/').isNotEmpty()
            "youtube.com" -> (path == "/watch" && uri.query.orEmpty().split('&').any { it.startsWith("v=") && it.length > 2 }) ||
                path.startsWith("/shorts/") || path.startsWith("/embed/")
            else -> false
        }
    }
}

package app.core

import kotlin.math.pow

object ThemeColorResolver {

    @JvmStatic
    fun linearChannel(c: Int): Double {
        // Converts an 8-bit sRGB channel to linear light: 0 gives 0.0 and 255 gives 1.0.
        val v = c / 255.0
        // At or below 0.04045 the curve is linear. Above it, the gamma formula applies.
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Relative luminance from linear channels. The alpha byte is ignored, so white gives 1.0 at
     * any alpha.
     */
    fun luminance(argb: Int): Double =
        0.2126 * linearChannel((argb shr 16) and 0xFF) +
        0.7152 * linearChannel((argb shr 8) and 0xFF) +
        0.0722 * linearChannel(argb and 0xFF)

    /**
     * The threshold is on linear luminance, so mid grey 0x808080 (about 0.216) counts as dark.
     */
    fun isLightColor(argb: Int): Boolean = luminance(argb) > 0.5

    fun contrastColor(bg: Int): Int =
        if (isLightColor(bg)) 0xFF111827.toInt() else 0xFFFFFFFF.toInt()

    fun darkenIfLight(base: Int): Int =
        if (isLightColor(base)) 0xFF1F2430.toInt() else base

    /**
     * Any whitespace inside the trimmed name means two lines. Single words and blank names take
     * one.
     */
    fun countLines(name: String): Int =
        if (Regex("\\s").containsMatchIn(name.trim())) 2 else 1

    // font size by length of the longest word
    fun fontSizeForTitle(name: String): Float =
        when (name.trim().split(Regex("\\s+")).maxOf { it.length }) {
            in 0..7 -> 20f
            in 8..10 -> 17f
            in 11..13 -> 15f
            else -> 13f
        }

    // trimmed, lowercased mode if it is a known one; "" otherwise
    val validModes = listOf("", "app", "page", "custom")

    fun normalizeMode(raw: String?): String {
        val mode = raw?.trim()?.lowercase()
        return if (mode != null && mode in validModes) mode else ""
    }

    fun isPageMode(statusBarColor: String?) = statusBarColor?.trim()?.equals("page", ignoreCase = true) == true

    // dark status variant applies at night when both colors are set and the status color isn't page mode
    fun useDarkStatus(statusBarColor: String, statusBarDark: String, isNight: Boolean): Boolean =
        isNight && statusBarDark.isNotBlank() && statusBarColor.isNotBlank() && !isPageMode(statusBarColor)

    fun pickStatusColor(statusBarColor: String, statusBarDark: String, appBarColor: String, isNight: Boolean): String =
        if (useDarkStatus(statusBarColor, statusBarDark, isNight)) statusBarDark else appBarColor

    // status bar color string to apply (dark variant when active)
    fun pickStatusString(statusBarColor: String, statusBarDark: String, isNight: Boolean): String =
        if (useDarkStatus(statusBarColor, statusBarDark, isNight)) statusBarDark else statusBarColor

    // nav bar color string to apply; "" when no nav color is set
    fun pickNavString(navBarColor: String, navBarDark: String, isNight: Boolean): String {
        if (navBarColor.isBlank()) return ""
        // A dark nav color is used at night only if the base nav color is non-blank.
        if (isNight) navBarDark.takeIf { it.isNotBlank() }?.let { return it }
        return navBarColor
    }

    fun pickNavColor(
        navBarColor: String, navBarDark: String, statusBarColor: String,
        pageBottomColor: Int?, themePrimary: Int, isNight: Boolean
    ): Int {
        // A nav string that doesn't parse falls through to the page bottom color, then the theme
        // primary.
        parseHexColor(pickNavString(navBarColor, navBarDark, isNight))?.let { return it }
        if (isPageMode(statusBarColor) && pageBottomColor != null) return pageBottomColor
        return themePrimary
    }

    // side menu takes the dark status color only while the dark override is active
    // and the side menu color equals the app bar color
    fun pickSideMenuColor(statusBarColor: String, statusBarDark: String, sideMenuColor: String, appBarColor: String, isNight: Boolean): String =
        if (useDarkStatus(statusBarColor, statusBarDark, isNight) && sideMenuColor.equals(appBarColor, ignoreCase = true)) statusBarDark else sideMenuColor

    // top color: status color string, then page top color in page mode, then app bar color when the top bar is shown
    fun pickTopColor(
        statusBarColor: String, statusBarDark: String, appBarColor: String, showTopBar: Boolean,
        pageTopColor: Int?, fallback: Int, isNight: Boolean
    ): Int {
        // In page mode the status string is "page", which never parses, so the page top color is
        // tried next.
        parseHexColor(pickStatusString(statusBarColor, statusBarDark, isNight))?.let { return it }
        if (isPageMode(statusBarColor) && pageTopColor != null) return pageTopColor
        if (showTopBar) parseHexColor(pickStatusColor(statusBarColor, statusBarDark, appBarColor, isNight))?.let { return it }
        return fallback
    }

    // "page" mode → cleaned page title; otherwise null
    fun pageTitleFor(mode: String?, pageTitle: String?, url: String?): String? =
        if (normalizeMode(mode) == "page") cleanPageTitle(pageTitle, url) else null

    fun cleanPageTitle(title: String?, url: String?): String? {
        // Null, empty or whitespace-only titles give null.
        val t = title?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val lower = t.lowercase()
        if (lower == "about:blank" || lower.startsWith("http://") || lower.startsWith("https://")
            || lower.startsWith("file:") || lower.contains("androidplatform.net")) return null
        // A title equal to the url or to its last path segment counts as no title.
        if (url != null && (t == url || t == url.substringAfterLast('/'))) return null
        // Bare file names such as "index.html" or "a.htm" are rejected.
        if (lower.matches(Regex("^[\\w.\\-]+\\.html?$"))) return null
        return t
    }

    // title for the mode: app name for "app"/"page", trimmed custom text for "custom", else null
    fun pickTitle(mode: String?, appTitle: String, custom: String?): String? =
        when (normalizeMode(mode)) {
            "app", "page" -> appTitle
            "custom" -> custom?.trim()?.takeIf { it.isNotEmpty() } ?: appTitle
            else -> null
        }

    // parses RRGGBB (made opaque) or AARRGGBB, with an optional leading '#'; null otherwise
    fun parseHexColor(s: String?): Int? {
        val h = s?.trim()?.removePrefix("#") ?: return null
        // An empty string passes this check but fails the length check.
        if (h.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
        return when (h.length) {
            // Parsed as Long so 8-digit values above 0x7FFFFFFF don't overflow. For example,
            // "336699" gives 0xFF336699.
            6 -> (0xFF000000L or h.toLong(16)).toInt()             // RRGGBB → opaque
            8 -> h.toLong(16).toInt()                              // AARRGGBB → alpha kept
            else -> null
        }
    }
}

/*
 * Holds the branding and listing data for a promoted app and converts it to and from a flat JSON
 * object with Gson. Colour strings pass through normalizeHex on the way in, so stored colours take
 * the #RRGGBB form or fall back to fixed defaults. createWithFallbacks derives a consistent
 * palette from partial hints, using the luminance and darkening helpers to choose a dark
 * background. toRgbTriple is the shared parser under darken, relativeLuminance and toArgb, so each
 * of them accepts any input normalizeHex accepts.
 */
package app.core

import java.util.Locale
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Brand and listing metadata for a promoted app: name, icon, theme colours,
 * website and description. Serialisable to and from JSON.
 */
data class PromoteProfile(
    val packageName: String,
    val appName: String,
    val mode: String,
    val versionName: String = "",
    val iconUri: String? = null,
    val primaryColor: String = "#2563EB",
    val accentColor: String = "#22D3EE",
    val backgroundColor: String = "#0F172A",
    val websiteUrl: String = "",
    val description: String = "",
    /** true for a newly created app. */
    val isNew: Boolean = false
) {
    val packageSlug: String get() = DeviceSpec.slugOf(packageName)
    /**
     * Empty for a blank description; otherwise the first sentence, cut to at most 48 characters by
     * summarize.
     */
    val shortDescription: String
        get() = if (description.isNotBlank()) summarize(description, 48) else ""

    /**
     * iconUri is left out when null, so fromJson reads it back as null. Every other field is
     * always written.
     */
    fun toJson(): String = JsonObject().apply {
        addProperty("packageName", packageName)
        addProperty("appName", appName)
        addProperty("mode", mode)
        addProperty("versionName", versionName)
        if (iconUri != null) addProperty("iconUri", iconUri)
        addProperty("primaryColor", primaryColor)
        addProperty("accentColor", accentColor)
        addProperty("backgroundColor", backgroundColor)
        addProperty("websiteUrl", websiteUrl)
        addProperty("description", description)
        addProperty("isNew", isNew)
    }.toString()

    companion object {
        // Returns null for null input, malformed JSON, a non-object root or a missing packageName,
        // because runCatching and getOrNull turn parse exceptions into null.
        fun fromJson(json: String?): PromoteProfile? {
            if (json == null) return null
            return runCatching {
                val o = JsonParser.parseString(json).asJsonObject
                // Gives null for an absent key and for any value that is not a JSON primitive,
                // such as an object, an array or JSON null.
                fun s(k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
                // The `return null` on packageName leaves fromJson itself. Colours are normalised
                // again, so a bad stored value gets its default instead of being kept.
                PromoteProfile(
                    packageName = s("packageName") ?: return null,
                    appName = s("appName") ?: "",
                    mode = s("mode") ?: "new",
                    versionName = s("versionName") ?: "",
                    iconUri = s("iconUri"),
                    primaryColor = normalizeHex(s("primaryColor")) ?: "#2563EB",
                    accentColor = normalizeHex(s("accentColor")) ?: "#22D3EE",
                    backgroundColor = normalizeHex(s("backgroundColor")) ?: "#0F172A",
                    websiteUrl = s("websiteUrl") ?: "",
                    description = s("description") ?: "",
                    isNew = o.get("isNew")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                )
            }.getOrNull()
        }

        /** Creates a profile for a new app with the default version, colours and website. */
        fun createNew(
            appName: String,
            packageName: String,
            description: String
        ): PromoteProfile =
            PromoteProfile(
                packageName = packageName.trim(),
                appName = appName.trim(),
                mode = "new",
                description = description.trim(),
                isNew = true
            )

        /** Builds a profile from optional branding hints, falling back to defaults for missing or unusable values. */
        fun createWithFallbacks(
            packageName: String, appName: String, mode: String, versionName: String,
            iconUri: String?, primaryColor: String?, accentColor: String?,
            splashColor: String?, appBarColor: String?, websiteUrl: String?,
            description: String?
        ): PromoteProfile {
            // primaryColor is tried before appBarColor. When neither is a valid hex value, the
            // default blue is used.
            val resolvedPrimary = normalizeHex(primaryColor) ?: normalizeHex(appBarColor) ?: "#2563EB"
            // An accent equal to the primary is replaced by the default, so the two colours stay
            // distinct.
            val resolvedAccent = normalizeHex(accentColor)?.takeIf { it != resolvedPrimary } ?: "#22D3EE"
            // splashColor is used only when it is already dark (luminance below 0.35). Otherwise
            // the primary is darkened, e.g. #2563EB becomes #0C2252.
            val resolvedDark = normalizeHex(splashColor)?.takeIf { relativeLuminance(it) < 0.35 }
                ?: darken(resolvedPrimary, 0.35f)
            // A blank appName falls back to the last package segment, e.g. "com.example.tracker"
            // gives "tracker". A website that doesn't start with "http" (any case) becomes empty.
            return PromoteProfile(
                packageName = packageName.trim(), appName = appName.trim().ifEmpty { packageName.substringAfterLast('.') },
                mode = mode, versionName = versionName, iconUri = iconUri?.ifBlank { null },
                primaryColor = resolvedPrimary, accentColor = resolvedAccent, backgroundColor = resolvedDark,
                websiteUrl = websiteUrl?.trim()?.takeIf { it.startsWith("http", true) }.orEmpty(),
                description = description?.trim().orEmpty()
            )
        }

        /** Scales each RGB channel of [color] by [factor]. */
        fun darken(color: String, factor: Float): String {
            val (r, g, b) = toRgbTriple(color)
            // Truncates toward zero and clamps, e.g. 0xEB (235) × 0.35 = 82.25 → 82 (0x52).
            fun ch(c: Int) = (c * factor).toInt().coerceIn(0, 255)
            return "#%02X%02X%02X".format(Locale.US, ch(r), ch(g), ch(b))
        }
        /** Picks a dark or light text colour that reads well on [background]. */
        fun contrastingText(background: String): String =
            if (relativeLuminance(background) > 0.45) "#0B1220" else "#FFFFFF"
        /** WCAG relative luminance — decides whether dark or light text reads best. */
        fun relativeLuminance(color: String): Double {
            val (r, g, b) = toRgbTriple(color)
            // Converts an sRGB channel to linear light. The weights below sum to 1, so the result
            // runs from 0 for black to 1 for white.
            fun lin(c: Int): Double { val x = c / 255.0; return if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4) }
            return 0.2126 * lin(r) + 0.7152 * lin(g) + 0.0722 * lin(b)
        }
        // Checks uppercase letters only; normalizeHex uppercases before calling it.
        fun Char.isHexDigit() = this in '0'..'9' || this in 'A'..'F'
        /** Normalises RGB, RRGGBB or AARRGGBB (with or without '#') to #RRGGBB; null if invalid. */
        fun normalizeHex(raw: String?): String? {
            // Trims the input, removes one leading '#' and uppercases it, so "#fa0 " and "FA0" are
            // treated the same.
            val value = raw?.trim()?.removePrefix("#")?.uppercase() ?: return null
            return when {
                // Each digit is doubled, e.g. "fa0" → "#FFAA00".
                value.length == 3 && value.all { it.isHexDigit() } ->
                    "#" + value.map { "$it$it" }.joinToString("")
                value.length == 6 && value.all { it.isHexDigit() } -> "#$value"
                // Drops the leading alpha pair, e.g. "80112233" → "#112233".
                value.length == 8 && value.all { it.isHexDigit() } -> "#${value.substring(2)}"
                else -> null
            }
        }
        fun toRgbTriple(color: String): Triple<Int, Int, Int> {
            // Invalid input falls back to the default primary instead of throwing.
            val value = (normalizeHex(color) ?: "#2563EB").substring(1)
            val rgb = value.toInt(16)
            // For example, #2563EB gives (37, 99, 235).
            return Triple((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
        }
        /** Converts a hex colour to an opaque ARGB int. */
        fun toArgb(color: String): Int {
            val (r, g, b) = toRgbTriple(color)
            // Alpha is fixed at 0xFF, which sets the sign bit, so the Int is negative.
            return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        fun summarize(value: String, max: Int): String {
            val text = value.trim().replace(Regex("\\s+"), " ")
            // Finds the first '.', '!', '?' or newline; the punctuation itself is excluded from
            // the sentence.
            val sentenceEnd = Regex("[.!?\\n]").find(text)?.range?.first ?: text.length
            val sentence = text.substring(0, sentenceEnd).trim()
            if (sentence.length <= max) return sentence
            // Cuts at the last space within max and strips trailing ",;:-". For example, a
            // 60-character sentence with max 48 ends at the last whole word before character 48.
            // If there is no space, all max characters are kept.
            return sentence.take(max).substringBeforeLast(' ').trimEnd(',', ';', ':', '-')
        }
    }
}

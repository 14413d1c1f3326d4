package app.core

/**
 * The typed, normalized spec for a rich push, parsed from the
 * `amp_*` data map. Every field is bounded and sanitized on parse;
 * nothing from the wire is trusted as-is.
 */
data class PushSpec(
    val id: String,
    val title: String,
    val body: String = "",
    val imageUrl: String = "",
    val link: String = "",
    val surface: String = "both",
    val template: String = "",
    val accent: String = "",
    val iconUrl: String = "",
    val buttons: List<InAppButton> = emptyList(),
    val sound: Boolean = true,
    val quiet: Boolean = false,
    val timeoutSec: Int = 0,
    val group: String = "",
    val collapse: String = "",
    val countdownAt: Long = 0,
    val progress: Int = -1,
    val lines: List<String> = emptyList(),
    val badge: String = "",
    val inapp: String = "",
    val emoji: String = "",
    val rating: Boolean = false,
    val nps: Boolean = false,
    val sticky: Boolean = false,
    val required: Boolean = false,
) {
    /** Which in-app rating (if any) this push asks for: "stars", "nps" or "". */
    val ratingKind: String get() = if (rating) "stars" else if (nps) "nps" else ""

    /**
     * The accent as a packed color int, or null when absent/invalid.
     * (`amp_accent` hex).
     */
    val accentColor: Int? get() = ColorMath.parseHexColor(accent)

    /**
     * The resolved style — which personality the notification takes.
     * Normalized on read.
     *
     * An unknown template falls back to "image" when a secure (https) image
     * is present, otherwise to "standard".
     */
    val style: String
        get() = when {
            // Direct construction can pass any template, so it is checked again here even though
            // parse already filters it.
            template in templates -> template
            hasSecureImage -> "image"
            else -> "standard"
        }

    /** True when this notification should ring. The minimal style never sounds. */
    val hasSound: Boolean get() = sound && style != "minimal"

    /** True when delivery must not interrupt. */
    val isSilent: Boolean get() = quiet || style == "minimal"

    /** True when the icon URL is an https URL. */
    val hasSecureIcon: Boolean get() = iconUrl.startsWith("https://")

    /** True when the image URL is an https URL. */
    val hasSecureImage: Boolean get() = imageUrl.startsWith("https://")

    /** True when there is an image to load (an https URL). */
    val hasImage: Boolean get() = hasSecureImage

    /** True when there is an icon to load (an https URL). */
    val hasIcon: Boolean get() = hasSecureIcon

    /** The in-app message stays until the user acts on it. */
    val isSticky: Boolean get() = sticky

    /** The in-app message cannot be dismissed without answering. */
    val isRequired: Boolean get() = required

    /** The sanitized in-app delivery type, or "" — never an unknown string. */
    val inappType: String get() = if (inapp in inappTypes) inapp else ""

    /**
     * Encode into the `amp_*` data map. Only non-empty fields are written.
     */
    fun toAmpParams(): Map<String, String> {
        // LinkedHashMap keeps the keys in the order they are written below.
        val p = LinkedHashMap<String, String>()
        // These four keys are written even when empty, so title and surface always appear in the
        // map.
        p["amp_type"] = "show"; p["amp_id"] = id; p["amp_title"] = title
        p["amp_surface"] = surface
        if (body.isNotEmpty()) p["amp_body"] = body
        if (imageUrl.isNotEmpty()) p["amp_image"] = imageUrl
        if (link.isNotEmpty()) p["amp_link"] = link
        if (template.isNotEmpty()) p["amp_template"] = template
        if (accent.isNotEmpty()) p["amp_accent"] = accent
        if (iconUrl.isNotEmpty()) p["amp_icon"] = iconUrl
        // Buttons are renumbered from 1, so a parsed gap (only slot 2 set) re-encodes as amp_btn1.
        for ((i, b) in buttons.take(3).withIndex()) {
            val n = i + 1; p["amp_btn${n}_text"] = b.text
            if (b.link.isNotEmpty()) p["amp_btn${n}_link"] = b.link
        }
        // Parse treats any value but "0" as sound on, so only the off state needs writing.
        if (!sound) p["amp_sound"] = "0"
        if (quiet) p["amp_priority"] = "quiet"
        if (timeoutSec > 0) p["amp_timeout"] = timeoutSec.toString()
        if (group.isNotEmpty()) p["amp_group"] = group
        if (collapse.isNotEmpty()) p["amp_collapse"] = collapse
        if (countdownAt > 0) p["amp_countdown"] = countdownAt.toString()
        // -1 marks progress as absent; 0 is a real value and is written.
        if (progress >= 0) p["amp_progress"] = progress.toString()
        // Parse splits on the same newline, trims each line to 80 chars, drops blanks and keeps at
        // most six.
        if (lines.isNotEmpty()) p["amp_lines"] = lines.joinToString("\n")
        if (badge.isNotEmpty()) p["amp_badge"] = badge
        if (inapp.isNotEmpty()) p["amp_inapp"] = inapp
        if (emoji.isNotEmpty()) p["amp_emoji"] = emoji
        if (rating) p["amp_rating"] = "1"
        // When rating is also true, parse ignores this key, so a spec with both flags comes back
        // as rating only.
        if (nps) p["amp_nps"] = "1"
        if (sticky) p["amp_sticky"] = "1"
        if (required) p["amp_required"] = "1"
        return p
    }

    companion object Parser {
        val templates = listOf(
            "standard", "image", "banner", "promo",
            "inbox", "countdown", "progress", "minimal",
        )

        /** The in-app delivery types a push may request. */
        val inappTypes = listOf("banner", "modal", "sheet", "fullscreen")
        /**
         * Only #RRGGBB passes, with no alpha or shorthand; parse uppercases it, so "#ff8800"
         * becomes "#FF8800".
         */
        private val accentPattern = Regex("^#[0-9A-Fa-f]{6}$")
        /**
         * Group and collapse keys that fail this are dropped whole, not cut to fit.
         */
        private val idPattern = Regex("^[A-Za-z0-9_.-]{1,40}$")

        /**
         * Parse a `data` map. Returns null if there is no usable `amp_id`;
         * everything else degrades to a safe default.
         */
        fun parse(d: Map<String, String>): PushSpec? {
            // A missing or empty id rejects the whole push. Every other field falls back to a
            // default.
            val id = d["amp_id"]?.takeIf { it.isNotEmpty() } ?: return null
            // Each of the three slots is read on its own. Text is trimmed and cut to 24 chars, and
            // a slot whose text ends up empty is skipped.
            val buttons = (1..3).mapNotNull { n ->
                val text = d["amp_btn${n}_text"]?.trim()?.take(24) ?: ""
                if (text.isEmpty()) null
                else InAppButton(text, (d["amp_btn${n}_link"]?.trim() ?: "").take(500))
            }
            // 604800 s is seven days. Negative countdowns clamp to 0, which toAmpParams treats as
            // absent.
            return PushSpec(
                id = id,
                title = (d["amp_title"] ?: "").take(120),
                body = (d["amp_body"] ?: "").take(1000),
                imageUrl = (d["amp_image"] ?: "").take(500),
                link = (d["amp_link"] ?: "").take(500),
                surface = d["amp_surface"]?.lowercase()
                    ?.takeIf { it == "push" || it == "inapp" || it == "both" } ?: "both",
                template = d["amp_template"]?.lowercase()?.takeIf { it in templates } ?: "",
                accent = d["amp_accent"]?.takeIf { it.matches(accentPattern) }?.uppercase() ?: "",
                iconUrl = d["amp_icon"]?.takeIf { it.startsWith("https://") }?.take(500) ?: "",
                buttons = buttons,
                sound = d["amp_sound"] != "0",
                quiet = d["amp_priority"] == "quiet",
                timeoutSec = (d["amp_timeout"]?.toIntOrNull() ?: 0).coerceIn(0, 604800),
                group = d["amp_group"]?.takeIf { it.matches(idPattern) } ?: "",
                collapse = d["amp_collapse"]?.takeIf { it.matches(idPattern) } ?: "",
                countdownAt = (d["amp_countdown"]?.toLongOrNull() ?: 0).coerceAtLeast(0),
                progress = d["amp_progress"]?.toIntOrNull()?.coerceIn(0, 100) ?: -1,
                lines = (d["amp_lines"] ?: "").split('\n')
                    .map { it.trim().take(80) }.filter { it.isNotEmpty() }.take(6),
                badge = (d["amp_badge"]?.trim()?.take(16) ?: ""),
                // In-app delivery type; unknown types are dropped.
                inapp = d["amp_inapp"]?.lowercase()?.takeIf { it in inappTypes } ?: "",
                // A short emoji; anything longer than 16 chars or containing
                // whitespace is dropped.
                emoji = d["amp_emoji"]?.trim()
                    ?.takeIf { it.length <= 16 && it.none { c -> c.isWhitespace() } } ?: "",
                // In-app rating flags from the dedicated `amp_rating` / `amp_nps`
                // keys. `amp_rating` wins if both are set. Both default to false.
                rating = d["amp_rating"] == "1",
                nps = d["amp_nps"] == "1" && d["amp_rating"] != "1",
                sticky = d["amp_sticky"] == "1",
                required = d["amp_required"] == "1",
            )
        }
    }
}

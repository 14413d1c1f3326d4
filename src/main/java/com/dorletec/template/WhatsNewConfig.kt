package com.dorletec.template

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Config for the "What's new" sheet: a short title, a few bullet lines (capped at
 * [MAX_LINES]) and an optional button label.
 *
 * JSON form: `{"title": <string>, "lines": [<string>, ...], "button": <string>?}`.
 */
data class WhatsNewConfig(
    /** Sheet heading; a longer value is truncated at [MAX_TITLE]. */
    val title: String,
    /** Changelog bullets, possibly empty; capped at [MAX_LINES] by [clean]. */
    val lines: List<String>,
    /** Dismiss button label; blank means [DEFAULT_BUTTON]. */
    val button: String = "",
) {

    /**
     * Trimmed and truncated copy. Blank lines are dropped and leading bullet markers
     * stripped.
     */
    fun clean(): WhatsNewConfig = WhatsNewConfig(
        title = title.trim().take(MAX_TITLE),
        lines = lines
            .map { it.trim().removePrefix("•").removePrefix("-").removePrefix("*").trim().take(MAX_LINE) }
            .filter { it.isNotEmpty() }
            .take(MAX_LINES),
        button = button.trim().take(MAX_BUTTON),
    )

    /** The button label to render; a blank value falls back to the default. */
    val buttonLabel: String
        get() = button.trim().takeUnless { it.isEmpty() } ?: DEFAULT_BUTTON

    /** True when the cleaned config has a title or at least one line. */
    val hasContent: Boolean
        get() {
            // Cleaning first means a whitespace-only title, or lines that are just a bullet
            // marker, count as no content.
            val c = clean()
            return c.title.isNotEmpty() || c.lines.isNotEmpty()
        }

    /** The JSON form of the cleaned config, as read back by [fromJson]. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val c = clean()
        val o = JSONObject()
            .put("title", c.title)
            .put("lines", JSONArray(c.lines))
        // A blank button is left out; fromJson then reads "", and buttonLabel falls back to
        // DEFAULT_BUTTON.
        if (c.button.isNotEmpty()) o.put("button", c.button)
        return o
    }

    companion object {
        const val DEFAULT_BUTTON: String = "Got it"

        /** Length and count caps applied by [clean]. */
        const val MAX_LINES: Int = 5
        const val MAX_TITLE: Int = 60
        const val MAX_LINE: Int = 120
        const val MAX_BUTTON: Int = 24

        /**
         * Parse a JSON object into a cleaned [WhatsNewConfig]. A null input, or an
         * object that cleans to no content, yields null.
         */
        fun fromJson(o: JSONObject?): WhatsNewConfig? {
            if (o == null) return null
            val arr = o.optJSONArray("lines")
            // A missing or non-array "lines" gives no lines. Elements are read with optString, so
            // non-string values become text, and empty ones are dropped by clean().
            val lines = if (arr == null) {
                emptyList()
            } else {
                (0 until arr.length()).map { arr.optString(it) }
            }
            val config = WhatsNewConfig(
                title = o.optString("title", ""),
                lines = lines,
                button = o.optString("button", ""),
            ).clean()
            // If the title and all lines clean to empty, the result is null even when a button
            // label is present.
            return config.takeIf { it.hasContent }
        }

        /** Split a multiline text value into lines. */
        fun splitLines(text: String): List<String> = text.split('\n')
    }
}

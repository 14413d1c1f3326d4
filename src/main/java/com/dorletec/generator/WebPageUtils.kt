package com.dorletec.generator

import android.text.Html

/** Small helpers for web addresses and pages typed or fetched by the builder's forms. */
object WebPageUtils {

    /** The typed address trimmed, with https:// added when it has no scheme; blank stays "". */
    fun normalizeUrl(input: String): String {
        val s = input.trim()
        if (s.isEmpty()) return ""
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(s)) return s
        return "https://" + s.removePrefix("//")
    }

    /**
     * The site's name from its page: the og:site_name / application-name meta, else the <title>
     * cut at its first " | ", " - " or " – " separator; null when the page names nothing.
     */
    fun extractSiteName(html: String): String? {
        val metas = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html).map { it.value }
        for (key in listOf("og:site_name", "application-name")) {
            val tag = metas.firstOrNull { Regex("(property|name)\\s*=\\s*[\"']$key[\"']", RegexOption.IGNORE_CASE).containsMatchIn(it) } ?: continue
            val content = Regex("content\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)
            clean(content)?.let { return it }
        }
        val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.groupValues?.get(1)
        return clean(title?.split(" | ", " - ", " – ", " — ")?.first())
    }

    private fun clean(text: String?): String? =
        text?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }?.replace(Regex("\\s+"), " ")?.trim()?.take(50)?.takeIf { it.isNotEmpty() }
}

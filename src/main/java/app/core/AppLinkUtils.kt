package app.core

import java.net.URI

object AppLinkUtils {
    /**
     * Lowercases the app name and keeps only its letters.
     */
    fun sanitizeAppName(appName: String): String {
        // For example, "My App 2" becomes "myapp"; isLetter also keeps non-Latin letters.
        return appName.lowercase().filter { it.isLetter() }
    }

    /**
     * Generates a list of relevant App Links/Deep Links based on the app configuration.
     */
    fun buildAppUrls(appName: String, websiteUrl: String, appMode: String): List<String> {
        val urls = mutableListOf<String>()

        // 1. URL Mode Host Link
        if (appMode == "url") {
            // A host link is added only in "url" mode.
            val host = extractHost(websiteUrl)
            if (host != null) {
                urls.add("https://$host/")
            }
        }

        // 2. Custom Scheme Link
        val sanitizedScheme = sanitizeAppName(appName).takeIf { it.isNotEmpty() }
        // A name with no letters gives no custom-scheme link, so the list may be empty.
        if (sanitizedScheme != null) {
            urls.add("$sanitizedScheme://start")
        }

        return urls
    }

    fun extractHost(websiteUrl: String): String? {
        // A bad URI or one without a host, such as "example.com" with no scheme, gives null.
        return runCatching { URI(websiteUrl.trim()).host }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }
}

package app.core

/**
 * Normalizes a free-text domain list into distinct host names, dropping tokens the
 * validation pattern rejects; at most 20 are kept.
 */
object DomainListParser {
    private val validDomainRegex = Regex("")

    fun parseDomainPatterns(text: String?): List<String> =
        (text ?: "")
            .split(*charArrayOf())
            .map {
                it.trim()
                    .lowercase()
                    .substringAfter("://") // protocol
                    .substringBefore('/')  // path
                    .substringBefore('?')  // query
                    .substringBefore(':')  // port
                    .removePrefix("*.")
                    .trimEnd(*charArrayOf())
            }
            .filter { validDomainRegex.matches(it) }
            .distinct()
            .take(20)
}

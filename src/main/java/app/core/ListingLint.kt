/*
 * Runs every listing rule in one pass and collects all findings rather than stopping at the first.
 * Each field goes through its own checks, then testimonials and word repetition are judged on the
 * title and full text. Field decides which rules apply, and severity separates rejections (ERROR)
 * from advice (WARNING).
 */
package app.core

/**
 * Offline checks of a Play store listing against Play's metadata policy: length limits (title 30,
 * short description 80, full description 4000), no emoji or ALL-CAPS shouting, no ranking or
 * price/promo claims, no calls to action or testimonials, no keyword stuffing or repetition.
 */
object ListingLint {

    enum class Field { TITLE, SHORT, FULL }
    enum class Severity { ERROR, WARNING }

    /**
     * Over only when strictly longer: a 30-code-point title passes, 31 fails.
     */
    data class Count(val length: Int, val limit: Int) {
        val over: Boolean get() = length > limit
    }

    /** One finding; [detail] is the offending word or phrase, when there is one. */
    data class Issue(val field: Field, val rule: String, val severity: Severity, val detail: String = "")

    fun maxLength(field: Field): Int = when (field) {
        Field.TITLE -> 30
        Field.SHORT -> 80
        Field.FULL -> 4000
    }

    /** Length as Play counts it: Unicode code points. */
    fun countOf(field: Field, text: String): Count = Count(text.codePointCount(0, text.length), maxLength(field))

    private val emoji = Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}]")
    private val rankClaims = Regex("(?i)(#\\s?1\\b|\\bnumber one\\b|\\bbest\\b|\\btop\\s?(?:1|10|rated)?\\b|\\b(?:no\\.|nr\\.)\\s?1\\b|\\bapp of the (?:year|day)\\b)")
    private val pricePromo = Regex("(?i)(\\bfree\\b|\\bsale\\b|\\d+\\s?% off\\b|\\bdiscount\\b|\\bcheap(?:est)?\\b|\\bdeal\\b|\\blimited time\\b)")
    private val callToAction = Regex("(?i)(\\b(?:download|install|get|buy) (?:it |this app )?now\\b|\\bplay now\\b|\\bdownload today\\b|\\bclick here\\b)")
    private val testimonial = Regex("[\"“][^\"”]{3,}[\"”]\\s*[-—–]\\s*\\p{L}+")
    /**
     * The same symbol three or more times in a row: "!!!" matches, "!!" does not.
     */
    private val repeatedSymbols = Regex("([!?*$€£~.#])\\1{2,}")
    /**
     * Skipped when counting repeats, so filler words never raise repeated_word or
     * keyword_stuffing.
     */
    private val stopWords = setOf("the", "and", "for", "with", "your", "you", "that", "this", "from", "are", "app", "all",
        "can", "our", "its", "into", "more", "have", "will", "what", "when", "they", "their", "them", "not", "but",
        "der", "die", "das", "und", "les", "des", "una", "por", "para")

    fun lint(title: String, short: String, full: String): List<Issue> {
        val out = mutableListOf<Issue>()
        for ((field, text) in listOf(Field.TITLE to title, Field.SHORT to short, Field.FULL to full)) {
            // A blank field gets only this warning; its other checks are skipped.
            if (text.isBlank()) { out += Issue(field, "empty", Severity.WARNING); continue }
            if (countOf(field, text).over) out += Issue(field, "too_long", Severity.ERROR)
            // Emoji is an error in the title, a warning in the short description, and allowed in
            // the full text.
            if (emoji.containsMatchIn(text) && field != Field.FULL) {
                out += Issue(field, "emoji", if (field == Field.TITLE) Severity.ERROR else Severity.WARNING)
            }
            // Each pattern reports only its first match per field.
            rankClaims.find(text)?.let { out += Issue(field, "rank_claim", Severity.ERROR, it.value.trim()) }
            if (field != Field.FULL) pricePromo.find(text)?.let { out += Issue(field, "price_promo", Severity.ERROR, it.value.trim()) }
            callToAction.find(text)?.let { out += Issue(field, "call_to_action", Severity.ERROR, it.value.trim()) }
            repeatedSymbols.find(text)?.let { out += Issue(field, "repeated_symbols", Severity.WARNING, it.value) }
            if (field != Field.FULL && text.split(',').size >= 4 && text.split(',').all { it.trim().split(' ').size <= 2 }) {
                out += Issue(field, "keyword_list", Severity.ERROR)
            }
            // An all-caps word of four or more letters outside the allowed acronyms always warns
            // in the title; elsewhere only when over half the letters are uppercase, e.g. "GREAT
            // tool" has 5 of 9, and 10 > 9 warns.
            Regex("\\b[A-Z]{4,}\\b").findAll(text).map { it.value }
                .firstOrNull { it !in setOf("HTML", "JSON", "HTTP", "HTTPS", "NASA", "UNESCO") }
                ?.let { if (field == Field.TITLE || text.count { c -> c.isUpperCase() } * 2 > text.count { c -> c.isLetter() }) out += Issue(field, "all_caps", Severity.WARNING, it) }
        }
        // Checked on the full text only: a quote of three or more characters followed by a dash
        // and a word.
        if (testimonial.containsMatchIn(full)) out += Issue(Field.FULL, "testimonial", Severity.ERROR)
        // Title words repeated in the title, and any word making up too much of the full text.
        Regex("\\p{L}{3,}").findAll(title.lowercase()).map { it.value }.groupingBy { it }.eachCount()
            .entries.firstOrNull { it.value > 1 && it.key !in stopWords }
            ?.let { out += Issue(Field.TITLE, "repeated_word", Severity.WARNING, it.key) }
        val words = Regex("\\p{L}{3,}").findAll(full.lowercase()).map { it.value }.filter { it !in stopWords }.toList()
        // Needs at least 40 counted words; the most frequent word then flags when it reaches both
        // 6% and 6 uses, e.g. 6 of 100 flags, while 40 words still need 6 (15%).
        if (words.size >= 40) {
            words.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }
                ?.takeIf { it.value * 100 / words.size >= 6 && it.value >= 6 }
                ?.let { out += Issue(Field.FULL, "keyword_stuffing", Severity.ERROR, it.key) }
        }
        return out
    }
}

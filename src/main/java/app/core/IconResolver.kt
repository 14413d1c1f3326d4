/*
 * Picks an icon string for a named item. resolveIcon keeps a supplied icon that has any non-ASCII
 * character. Otherwise it looks the trimmed, lowercased icon up in iconsByKeyword. Failing that,
 * iconForName splits the name into tokens and scans keywordGroups in order. allIcons gathers the
 * group icons plus extras, without repeats.
 */
package app.core

object IconResolver {
    /**
     * Exact-match table: the key must equal the whole trimmed, lowercased icon argument, so "Shop"
     * matches but "my shop" does not.
     */
    @JvmField
    val iconsByKeyword = mapOf(
        "url" to "\uD83D\uDD17",
        "web" to "\uD83D\uDD17",
        "website" to "\uD83D\uDD17",
        "external" to "\uD83D\uDD17",
        "page" to "\uD83D\uDCC4",
        "document" to "\uD83D\uDCC4",
        "doc" to "\uD83D\uDCC4",
        "file" to "\uD83D\uDCC4",
        "home" to "\uD83C\uDFE0",
        "house" to "\uD83C\uDFE0",
        "store" to "\uD83D\uDED2",
        "shop" to "\uD83D\uDED2",
        "cart" to "\uD83D\uDED2",
        "info" to "\u2139\uFE0F",
        "about" to "\u2139\uFE0F",
        "contact" to "\u2709\uFE0F",
        "mail" to "\u2709\uFE0F",
        "email" to "\u2709\uFE0F",
        "phone" to "\uD83D\uDCDE",
        "call" to "\uD83D\uDCDE",
        "privacy" to "\uD83D\uDD12",
        "lock" to "\uD83D\uDD12",
        "legal" to "\uD83D\uDD12",
        "help" to "❓",
        "support" to "❓",
        "faq" to "❓",
        "settings" to "\u2699\uFE0F",
        "config" to "\u2699\uFE0F",
        "profile" to "\uD83D\uDC64",
        "account" to "\uD83D\uDC64",
        "user" to "\uD83D\uDC64",
        "search" to "\uD83D\uDD0D",
        "star" to "⭐",
        "rate" to "⭐",
        "favorite" to "⭐",
        "chat" to "\uD83D\uDCAC",
        "message" to "\uD83D\uDCAC",
        "calendar" to "\uD83D\uDCC5",
        "event" to "\uD83D\uDCC5",
        "gallery" to "\uD83D\uDDBC\uFE0F",
        "photo" to "\uD83D\uDDBC\uFE0F",
        "image" to "\uD83D\uDDBC\uFE0F",
        "video" to "\u25B6\uFE0F",
        "play" to "\u25B6\uFE0F",
        "map" to "\uD83D\uDCCD",
        "location" to "\uD83D\uDCCD",
        "news" to "\uD83D\uDCF0",
        "blog" to "\uD83D\uDCF0",
        "price" to "\uD83D\uDCB3",
        "payment" to "\uD83D\uDCB3",
        "job" to "\uD83D\uDCBC",
        "career" to "\uD83D\uDCBC",
        "download" to "\u2B07\uFE0F",
        "menu" to "\uD83D\uDCCB",
        "list" to "\uD83D\uDCCB",
    )

    /**
     * Order matters: iconForName returns the first group whose set holds any token. For example,
     * "Order help" gives tokens {order, help}, so it gets the store group's icon rather than the
     * help group's.
     */
    @JvmField
    val keywordGroups: List<Pair<Set<String>, String>> = listOf(
        setOf("store", "shop", "market", "cart", "buy", "order", "orders", "product", "products") to "\uD83D\uDED2",
        setOf("home", "main") to "\uD83C\uDFE0",
        setOf("about", "info") to "\u2139\uFE0F",
        setOf("contact", "mail", "email") to "\u2709\uFE0F",
        setOf("call", "phone") to "\uD83D\uDCDE",
        setOf("privacy", "policy", "terms", "legal", "disclaimer") to "\uD83D\uDD12",
        setOf("help", "support", "faq", "questions") to "❓",
        setOf("settings", "config", "preferences") to "\u2699\uFE0F",
        setOf("profile", "account", "members", "login") to "\uD83D\uDC64",
        setOf("search", "find") to "\uD83D\uDD0D",
        setOf("review", "reviews", "rate", "rating", "feedback") to "⭐",
        setOf("chat", "messages", "forum", "community") to "\uD83D\uDCAC",
        setOf("calendar", "event", "events", "schedule", "booking") to "\uD83D\uDCC5",
        setOf("gallery", "photo", "photos", "images", "pictures") to "\uD83D\uDDBC\uFE0F",
        setOf("video", "videos", "watch", "tv", "live") to "\u25B6\uFE0F",
        setOf("map", "location", "locations", "branches", "address", "directions") to "\uD83D\uDCCD",
        setOf("blog", "news", "articles", "posts", "updates") to "\uD83D\uDCF0",
        setOf("price", "pricing", "plans", "payment", "billing") to "\uD83D\uDCB3",
        setOf("jobs", "careers", "hiring") to "\uD83D\uDCBC",
        setOf("download", "downloads", "app") to "\u2B07\uFE0F",
        setOf("menu", "list", "catalog") to "\uD83D\uDCCB",
    )

    fun iconForName(name: String): String {
        val lower = name.lowercase()
        // Splits on runs of anything other than Unicode letters or decimal digits, so
        // "About-Us_page 2" gives {about, us, page, 2}. Only whole tokens match, so "shopping"
        // does not hit "shop".
        val tokens = Regex("[^\\p{L}\\p{Nd}]+").split(lower).filter { it.isNotEmpty() }.toSet()
        for ((keywords, icon) in keywordGroups) {
            if (keywords.any { it in tokens }) return icon
        }
        // Fallback when no group matches, including an empty or all-punctuation name, which yields
        // no tokens.
        return "\uD83D\uDCC4"
    }

    /**
     * Group icons come first, in group order, followed by the extras; distinct() keeps the first
     * occurrence of any repeat.
     */
    @JvmField
    val allIcons: List<String> = (keywordGroups.map { it.second } + listOf(
        "\uD83D\uDD17", "\uD83D\uDCC4", "\uD83C\uDF81", "\uD83C\uDF7D\uFE0F",
        "\uD83D\uDE9A", "\uD83C\uDFF7\uFE0F", "\uD83D\uDCDA", "\uD83C\uDF93",
        "\uD83C\uDF89", "\uD83D\uDD14",
    )).distinct()

    fun getAllIcons(): List<String> = allIcons

    /**
     * For example, an ASCII icon " Mail " becomes iconsByKeyword["mail"] whatever the name. An
     * empty or unknown ASCII icon falls through to iconForName(name).
     */
    fun resolveIcon(icon: String, name: String): String {
        val trimmed = icon.trim()
        // Only trust the icon if it contains non-ASCII characters (strong signal for emoji)
        if (containsNonAscii(trimmed)) return trimmed
        // Otherwise look up the keyword map
        return iconsByKeyword[trimmed.lowercase()] ?: iconForName(name)
    }

    /**
     * Checks each UTF-16 char, so emoji surrogate halves count as non-ASCII; an empty string gives
     * false.
     */
    fun containsNonAscii(s: String): Boolean {
        return s.any { it.code > 127 }
    }
}

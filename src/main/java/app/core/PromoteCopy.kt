package app.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Store-listing and social copy of a promoted app, and its JSON form. */
object PromoteCopy {

    /** A Play listing: title (≤30), short description (≤80) and full description (≤4000). */
    data class Listing(val title: String, val shortDescription: String, val fullDescription: String) {
        /** The one-line pitch: the short description. */
        val headline: String get() = shortDescription

        val isEmpty: Boolean get() = title.isBlank() && shortDescription.isBlank() && fullDescription.isBlank()

        /** Fields with a lint error (too long, emoji in the title, ...), in field order. */
        val flaggedFields: List<ListingLint.Field>
            get() = ListingLint.lint(title, shortDescription, fullDescription)
                .filter { it.severity == ListingLint.Severity.ERROR && it.rule != "empty" }
                .map { it.field }.distinct().sorted()
    }

    enum class Tone(val key: String) {
        FRIENDLY("friendly"), PROFESSIONAL("professional"), PLAYFUL("playful"), MINIMAL("minimal");

        companion object {
            fun fromName(name: String?): Tone? = values().firstOrNull { it.name == name }
            fun fromKey(key: String?): Tone = values().firstOrNull { it.key == key } ?: FRIENDLY
        }
    }

    /** Social captions by variant (e.g. "short", "long") and the hashtags shared by all. */
    data class SocialCaptionSet(val captions: Map<String, String>, val hashtags: List<String>)

    /** A listing language: Play's locale code (also its BCP-47 tag) and an English label. */
    data class ListingLocale(val code: String, val label: String) {
        val tag: String get() = code
    }

    /** Play listing languages a listing can be translated into (the default listing is stored under ""). */
    val LISTING_LOCALES = listOf(
        ListingLocale("de-DE", "German"), ListingLocale("es-ES", "Spanish"),
        ListingLocale("fr-FR", "French"), ListingLocale("it-IT", "Italian"), ListingLocale("pt-BR", "Portuguese (Brazil)"),
        ListingLocale("ja-JP", "Japanese"), ListingLocale("ko-KR", "Korean"), ListingLocale("hi-IN", "Hindi"),
        ListingLocale("id", "Indonesian"), ListingLocale("tr-TR", "Turkish"), ListingLocale("zh-CN", "Chinese (Simplified)"),
    )

    fun listingToJson(l: Listing): String = JsonObject().apply {
        addProperty("title", l.title)
        addProperty("shortDescription", l.shortDescription)
        addProperty("fullDescription", l.fullDescription)
    }.toString()

    fun listingFromJson(json: String): Listing? = runCatching {
        val o = JsonParser.parseString(json).asJsonObject
        fun s(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        Listing(s("title"), s("shortDescription"), s("fullDescription"))
    }.getOrNull()

    /** Reads what PromoteStore.saveSocial writes: variant → text, plus a "hashtags" array. */
    fun socialFromJson(json: String): SocialCaptionSet? = runCatching {
        val o = JsonParser.parseString(json).asJsonObject
        val tags = (o.get("hashtags") as? JsonArray)?.map { it.asString } ?: emptyList()
        val captions = o.entrySet().filter { it.key != "hashtags" && it.value.isJsonPrimitive }
            .associate { it.key to it.value.asString }
        SocialCaptionSet(captions, tags)
    }.getOrNull()
}

/*
 * Builds the prompts for the AI listing writer and turns its replies back into a Listing.
 * buildPrompt and translationPrompt each return a system and user pair, and both system texts end
 * with the same RULES block. fixPrompt asks for a redraft: it runs ListingLint again on the draft
 * and lists only the ERROR issues of the fields it is given. Every prompt asks for the three JSON
 * keys that parse reads back.
 */
package app.core

import app.core.PromoteCopy.Listing
import app.core.PromoteCopy.ListingLocale
import app.core.PromoteCopy.Tone
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Prompts for the AI listing writer and the parsing of its replies. */
object PromoteModels {
    val instance: PromoteModels get() = this

    /**
     * The exhaustive when means a new ListingLint.Field will not compile until it is mapped here.
     */
    fun textOf(l: Listing, field: ListingLint.Field): String = when (field) {
        ListingLint.Field.TITLE -> l.title
        ListingLint.Field.SHORT -> l.shortDescription
        ListingLint.Field.FULL -> l.fullDescription
    }

    /** Languages a listing can be translated into. */
    fun supportedLocales(): List<ListingLocale> = PromoteCopy.LISTING_LOCALES

    /**
     * The writing prompt and the translation prompt both append this block, so both work to the
     * same limits and bans.
     */
    private val RULES = """
        Rules (Google Play metadata policy): title at most 30 characters, short description at most 80,
        full description at most 4000. No emoji in the title. No ranking or award claims ("best", "#1",
        "top"), no prices or promotions ("free", "sale", "% off") in the title or short description, no
        calls to action ("download now"), no testimonials, no ALL-CAPS words, no keyword lists.
    """.trimIndent()

    /**
     * Gson builds the example, so quotes in the app name come out escaped. For a name such as Foo
     * the model sees {"title":"Foo","shortDescription":"","fullDescription":""}.
     */
    private fun replyFormat(appName: String) =
        "Reply with one JSON object and nothing else, in this form:\n" +
            JsonObject().apply {
                addProperty("title", appName)
                addProperty("shortDescription", "")
                addProperty("fullDescription", "")
            }.toString()

    /** System and user prompt for a new English listing of [profile] in [tone]. */
    fun buildPrompt(profile: PromoteProfile, notes: String, tone: Tone, model: String): Pair<String, String> {
        val system = "You write Google Play store listings that convert and follow Play's policies. " +
            "Model: $model.\n$RULES"
        val user = buildString {
            append("App name: ${profile.appName}\n")
            append("Package: ${profile.packageName}\n")
            if (profile.description.isNotBlank()) append("What it does: ${profile.description}\n")
            if (profile.websiteUrl.isNotBlank()) append("Website: ${profile.websiteUrl}\n")
            if (notes.isNotBlank()) append("Notes from the developer:\n${notes.trim()}\n")
            append("Tone: ${tone.key}\n\n")
            append("Write the title, the short description and the full description (short paragraphs and a few bullet points).\n")
            append(replyFormat(profile.appName))
        }
        return system to user
    }

    /** The repair request: the fields of [listing] that broke a rule, to be rewritten. */
    fun fixPrompt(listing: Listing, violations: List<ListingLint.Field>): String {
        // The draft is linted again here, not taken from the caller, so each line can carry its
        // rule and detail; warnings are left out.
        val issues = ListingLint.lint(listing.title, listing.shortDescription, listing.fullDescription)
            .filter { it.field in violations && it.severity == ListingLint.Severity.ERROR }
        return buildString {
            append("Your last draft broke these rules; rewrite only what is needed and keep the JSON form:\n")
            for (i in issues) {
                append("- ${i.field.name.lowercase()}: ${i.rule}")
                if (i.detail.isNotEmpty()) append(" (\"${i.detail}\")")
                if (i.rule == "too_long") append(" — at most ${ListingLint.maxLength(i.field)} characters")
                append('\n')
            }
            append("Last draft: ").append(PromoteCopy.listingToJson(listing))
        }
    }

    /** System and user prompt translating [listing] into [locale]. */
    fun translationPrompt(listing: Listing, locale: ListingLocale): Pair<String, String> {
        val system = "You translate Google Play store listings for native speakers, keeping meaning, tone and " +
            "the length limits.\n$RULES"
        val user = "Translate this listing into ${locale.label} (${locale.tag}). Keep the app name as it is. " +
            "Reply with one JSON object with the same keys.\n" + PromoteCopy.listingToJson(listing)
        return system to user
    }

    /**
     * The listing in a reply: the first JSON object in [payload] (code fences and text around it
     * are ignored) with a title; null when there is none.
     */
    fun parse(payload: String): Listing? {
        // Finds the end of each object by counting braces, skipping any text inside string
        // literals, so a brace in a description does not end the object early.
        var start = payload.indexOf('{')
        while (start >= 0) {
            var depth = 0
            var inString = false
            var i = start
            while (i < payload.length) {
                val c = payload[i]
                if (inString) {
                    // A backslash skips the next character, so an escaped quote does not close the
                    // string.
                    if (c == '\\') i++ else if (c == '"') inString = false
                } else when (c) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> if (--depth == 0) break
                }
                i++
            }
            // If the object at this start never closes, later starts lie inside it and cannot
            // close either, so the search ends with null.
            if (i >= payload.length) return null
            // A span with balanced braces that is still not valid JSON is skipped, and the scan
            // moves on to the next '{'.
            val o = runCatching { JsonParser.parseString(payload.substring(start, i + 1)).asJsonObject }.getOrNull()
            if (o != null) {
                // Also accepts the keys "short" and "full", trims the text, and ignores values
                // that are not primitives.
                fun s(vararg keys: String) = keys.firstNotNullOfOrNull { k ->
                    o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                }.orEmpty()
                val l = Listing(s("title"), s("shortDescription", "short"), s("fullDescription", "full"))
                if (l.title.isNotEmpty()) return l
            }
            // The next start can lie inside the object just read. For {"meta":{"title":"X"}}, the
            // outer object has no title, so the nested one is returned with title X.
            start = payload.indexOf('{', start + 1)
        }
        return null
    }
}

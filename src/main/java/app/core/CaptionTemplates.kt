/*
 * Writes a store listing draft without any network call: a title, a short description and a full
 * description, built from the profile, the developer's notes and the tone's opening line. The
 * short and full texts are cut to their limits.
 */
package app.core

import app.core.PromoteCopy.Listing
import app.core.PromoteCopy.Tone

/** Offline listing drafts built from the app's profile and the developer's notes, in a chosen tone. */
object CaptionTemplates {

    private fun openers(tone: Tone, name: String) = when (tone) {
        Tone.FRIENDLY -> "Meet $name, your friendly helper for every day."
        Tone.PROFESSIONAL -> "$name helps you get more done, reliably and without fuss."
        Tone.PLAYFUL -> "Say hello to $name — the fun way to get things done!"
        Tone.MINIMAL -> "$name. Simple and focused."
    }

    fun listingFor(profile: PromoteProfile, notes: String, tone: Tone): Listing {
        // A blank app name falls back to the last package segment, so "com.example.notes" gives
        // "notes".
        val name = profile.appName.ifBlank { profile.packageName.substringAfterLast('.') }
        val about = profile.description.trim()
        val title = name.take(ListingLint.maxLength(ListingLint.Field.TITLE)).trim()
        // The description is summarized to 80 characters. A blank description uses the tone's
        // opener instead, and that opener is summarized again if a long name pushes it past 80.
        val short = (PromoteProfile.summarize(about, 80).ifBlank { openers(tone, name) })
            .let { if (it.length > 80) PromoteProfile.summarize(it, 80) else it }
        // Each note line loses its leading "-", "*" or "•" marks, so "- Track habits" becomes
        // "Track habits". Blank lines are dropped and only the first six points are kept.
        val points = notes.lines().map { it.trim().trimStart('-', '*', '•').trim() }.filter { it.isNotEmpty() }.take(6)
        val full = buildString {
            append(openers(tone, name))
            if (about.isNotEmpty()) append("\n\n").append(about)
            if (points.isNotEmpty()) {
                append("\n\nWhat you can do:\n")
                points.forEach { append("• ").append(it).append('\n') }
            }
            if (profile.websiteUrl.isNotBlank()) append("\nLearn more at ${profile.websiteUrl}")
        }.trim().take(ListingLint.maxLength(ListingLint.Field.FULL))
        return Listing(title, short, full)
    }
}

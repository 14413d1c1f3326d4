package com.dorletec.generator.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * App-language picker built on AppCompat's per-app locales. An empty per-app
 * locale list means "follow the phone"; picking a language applies it.
 */
object LocaleManager {

    /** A language the app offers in its picker. [tag] is an Android locale tag. */
    data class AppLanguage(
        val tag: String,        // Android locale tag, e.g. "es", "pt-BR"
        val nativeName: String, // shown in its own language
        val englishName: String,// shown in English for the picker
        val flag: String,       // a regional-indicator pair (always renders)
    )

    // The 17 languages the picker offers, English first.
    val languages: List<AppLanguage> = listOf(
        AppLanguage("en", "English", "English", "\uD83C\uDDEC\uD83C\uDDE7"),   // GB
        AppLanguage("ru", "Русский", "Russian", "\uD83C\uDDF7\uD83C\uDDFA"),   // RU
        AppLanguage("pt-BR", "Português (Brasil)", "Portuguese (Brazil)", "\uD83C\uDDE7\uD83C\uDDF7"), // BR
        AppLanguage("pt-PT", "Português (Portugal)", "Portuguese (Portugal)", "\uD83C\uDDF5\uD83C\uDDF9"), // PT
        AppLanguage("tr", "Türkçe", "Turkish", "\uD83C\uDDF9\uD83C\uDDF7"),    // TR
        AppLanguage("es", "Español", "Spanish", "\uD83C\uDDEA\uD83C\uDDF8"),   // ES
        AppLanguage("de", "Deutsch", "German", "\uD83C\uDDE9\uD83C\uDDEA"),    // DE
        AppLanguage("fr", "Français", "French", "\uD83C\uDDEB\uD83C\uDDF7"),   // FR
        AppLanguage("id", "Bahasa Indonesia", "Indonesian", "\uD83C\uDDEE\uD83C\uDDE9"), // ID
        AppLanguage("hi", "हिन्दी", "Hindi", "\uD83C\uDDEE\uD83C\uDDF3"),      // IN
        AppLanguage("vi", "Tiếng Việt", "Vietnamese", "\uD83C\uDDFB\uD83C\uDDF3"), // VN
        AppLanguage("ja", "日本語", "Japanese", "\uD83C\uDDEF\uD83C\uDDF5"),    // JP
        AppLanguage("ko", "한국어", "Korean", "\uD83C\uDDF0\uD83C\uDDF7"),      // KR
        AppLanguage("zh", "中文", "Chinese", "\uD83C\uDDE8\uD83C\uDDF3"),       // CN
        AppLanguage("ar", "العربية", "Arabic", "\uD83C\uDDF8\uD83C\uDDE6"),     // SA
        AppLanguage("pl", "Polski", "Polish", "\uD83C\uDDF5\uD83C\uDDF1"),      // PL
        AppLanguage("it", "Italiano", "Italian", "\uD83C\uDDEE\uD83C\uDDF9"),   // IT
    )

    // Persisted "the user picked a language" flag so the one-shot migration
    // below never overrides a deliberate user choice.
    private var prefs: SharedPreferences? = null

    /** The language tag the app is RENDERING in right now (for the picker's
     *  "selected" indicator). An empty per-app locale list = follow the phone
     *  → the phone's locale (resolved to a supported language); otherwise the
     *  first stored per-app tag. */
    fun currentLanguageTag(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (locales.isEmpty()) return resolveTag()
        val stored = locales.toLanguageTags()
        // The tags come comma-separated, so "pt-BR,en" gives "pt-BR"; a blank result falls back to
        // "en".
        return stored.substringBefore(',').ifBlank { "en" }
    }

    /**
     * Call this before setLanguage, or the pick is never recorded in prefs.
     */
    fun initialize(ctx: Context) {
        val p = ctx.getSharedPreferences("appmint_locale", Context.MODE_PRIVATE)
        prefs = p
        // One-shot migration → "App default = follow the phone": reset a
        // per-app locale of plain "en" exactly once, unless the user picked
        // a language (recorded as picked_by_user).
        if (!p.getBoolean("follow_phone_v2", false)) {
            // The flag is written before any check, so the migration runs once even when it
            // changes nothing or the file read fails.
            p.edit().putBoolean("follow_phone_v2", true).apply()
            if (!p.getBoolean("picked_by_user", false)) {
                // No deliberate user choice on record. If the app is currently
                // forced to plain "en", reset to follow-the-phone.
                val api = Build.VERSION.SDK_INT
                if (api >= 33) {
                    val loc = AppCompatDelegate.getApplicationLocales()
                    // Only a single plain "en" is reset; "en-US" or a list like "en,ru" is left as
                    // stored.
                    if (loc.size() == 1 &&
                        loc.get(0)?.toLanguageTag() == "en"
                    ) {
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
                    }
                } else {
                    // Pre-33 stores its per-app locales in AppCompat's record
                    // file; drop the file iff it forces plain "en".
                    val file = java.io.File(
                        ctx.filesDir,
                        "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file",
                    )
                    // A missing or unreadable record file throws inside runCatching and yields
                    // null, so nothing is deleted.
                    val tag = runCatching {
                        Regex("application_locales=\"([^\"]*)\"")
                            .find(file.readText())?.groupValues?.get(1)
                    }.getOrNull()
                    // Only an exact "en" value deletes the file; "en-GB" or "en,ru" keeps it.
                    if (tag == "en") file.delete()
                }
            }
        }
    }

    /** Apply a language to the whole app as its per-app locale. */
    fun setLanguage(tag: String) {
        // Record a deliberate pick so the one-shot migration leaves it alone.
        prefs?.edit()?.putBoolean("picked_by_user", true)?.apply()
        // If initialize has not run, prefs is null and the pick applies without being recorded.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** The supported language matching the given (by default the phone's primary)
     *  locale. Matches by full tag (pt-BR/pt-PT) then bare language, treats a bare
     *  Portuguese locale as "English" (only pt-BR/pt-PT are offered, never a
     *  generic pt), reads Java's legacy "in" as Indonesian, and falls back to
     *  English for anything unsupported. */
    fun resolveTag(
        system: java.util.Locale =
            LocaleListCompat.getDefault().get(0) ?: java.util.Locale.ENGLISH,
    ): String {
        val systemTag = system.toLanguageTag()
        // A full-tag match wins first and ignores case, so "PT-br" resolves to "pt-BR".
        return languages.firstOrNull { it.tag.equals(systemTag, ignoreCase = true) }?.tag
            ?: when {
                // Any Portuguese locale that missed the full-tag match, such as "pt" or "pt-AO",
                // resolves to "en".
                system.language == "pt" -> "en"
                else -> {
                    // Java may report Indonesian as "in"; mapping it to "id" lets it match.
                    // Regional variants fall back to their bare language, so "es-MX" gives "es"
                    // and "zh-TW" gives "zh".
                    val code = if (system.language == "in") "id" else system.language
                    languages.firstOrNull { it.tag.equals(code, ignoreCase = true) }?.tag ?: "en"
                }
            }
    }
}

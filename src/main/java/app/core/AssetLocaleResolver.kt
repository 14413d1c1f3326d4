package app.core

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.io.IOException
import java.io.InputStream

/**
 * Resolves locale-aware asset paths, in this order:
 *  - `<name>-<lang>-<REGION>.<ext>`
 *  - `<name>-<lang>.<ext>`
 *  - `<name>-<fallback>.<ext>` mapped from [languageFallbacks]
 *  - finally the bare `<name>.<ext>`
 *
 * Names without an extension are returned as-is.
 */
object AssetLocaleResolver {

    /** Maps a language to a fallback language tried after it. */
    private val languageFallbacks: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    /** Returns candidate asset paths in priority order for the current locale. */
    fun listLocalizedAssetPaths(context: Context, assetName: String): List<String> {
        val override = AppCompatDelegate.getApplicationLocales()
        val effectiveLocales = if (override.isEmpty) null else override
        val primary = effectiveLocales
            ?.get(0)
            ?: context.resources.configuration.locales.get(0)
        val deviceLanguage = primary?.language.orEmpty()
        val deviceRegion = primary?.country.orEmpty()
        return buildLocalizedNames(assetName, deviceLanguage, deviceRegion)
    }

    /**
     * Pure helper that builds the candidate asset paths for a given asset name,
     * language, and region.
     */
    fun buildLocalizedNames(assetName: String, lang: String, region: String): List<String> {
        if (!assetName.contains('.')) return listOf(assetName)
        val base = assetName.substringBeforeLast('.')
        val ext = assetName.substringAfterLast('.')
        val langs = listOfNotNull(lang.takeIf { it.isNotEmpty() }, languageFallbacks[lang])
        val out = mutableListOf<String>()
        if (region.isNotEmpty()) {
            for (l in langs) out += "$base-$l-$region.$ext"
        }
        for (l in langs) out += "$base-$l.$ext"
        out += assetName
        return out
    }

    /**
     * Opens the first asset that resolves in the localized candidate list.
     * Falls back to opening [assetName] directly, which throws if it does not exist.
     */
    @Throws(IOException::class)
    fun openLocalizedAsset(context: Context, assetName: String): InputStream {
        for (path in listLocalizedAssetPaths(context, assetName)) {
            try {
                return context.assets.open(path)
            } catch (_: Exception) {
                // try next candidate
            }
        }
        // Last attempt on the original asset name; throws if it is missing.
        return context.assets.open(assetName)
    }
}

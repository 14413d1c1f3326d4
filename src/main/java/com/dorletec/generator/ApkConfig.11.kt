/*
 * Holds the settings for a generated app and, in its companion, the helpers that fill and derive
 * them. The name-based helpers return the same package name and palette colours for the same name,
 * because they depend only on that string. fromJsonSafe seeds a config from a few name-derived
 * defaults, lays the parsed JSON over it and floors the target SDK through normalizeSdk. The share
 * helpers turn boolean flags into ordered MIME lists, which stay empty unless enableFileOpen is
 * set.
 */
package com.dorletec.generator

import app.core.AdPlacement
import app.core.l13
import app.core.pu3
import java.util.Locale

data class ApkConfig(
    val appName: String,
    val splashColor: String?
) {
    companion object {
        /**
         * Each group holds a single entry, wildcards included; the share helpers below add whole
         * groups.
         */
        val SHARE_TEXT_MIME_TYPES = listOf("text/plain")
        val SHARE_IMAGE_MIME_TYPES = listOf("image/*")
        val SHARE_VIDEO_MIME_TYPES = listOf("video/*")
        val SHARE_AUDIO_MIME_TYPES = listOf("audio/*")

        /**
         * Private alias of floorTargetSdk, applied to both parse paths of fromJsonSafe.
         */
        private fun ApkConfig.normalizeSdk(): ApkConfig = floorTargetSdk()

        // An explicit bar colour wins unless it is "page"; then the splash colour, then a colour derived from the name.
        fun appBarColorFor(barColor: String?, appName: String, splashColor: String? = null): String =
            barColor?.takeUnless { it == "page" || it.isBlank() } ?: splashColor ?: generatePrimaryColor(appName)

        /**
         * Mirrors the bar-colour rule of appBarColorFor: a dark variant is kept only beside an
         * explicit, non-blank bar colour other than "page". For example, ("page", "#000000") gives
         * null, and ("#112233", "#000000") gives "#000000".
         */
        fun barColorDarkFor(barColor: String?, dark: String?): String? =
            if (dark != null && barColor != null && barColor.isNotBlank() && barColor != "page" && dark.isNotBlank()) {
                dark
            } else {
                null
            }

        // Raises the target SDK to at least 36.
        fun ApkConfig.floorTargetSdk(): ApkConfig =
            if (targetSdk < 36) copy(targetSdk = 36) else this

        // Builds a config from defaults, overlays every non-null JSON value on it and falls back to a plain parse.
        fun fromJsonSafe(json: String?): ApkConfig? {
            // Null, empty or whitespace-only input returns null before any parsing.
            if (json.isNullOrBlank()) return null
            val serializer = l13()
            return try {
                val obj = pu3.c(json).f()

                // Falls back to the default when the key is absent, when el.k() is true, or when
                // el.i() throws or returns null.
                fun str(key: String, default: String): String {
                    val el = obj.s(key) ?: return default
                    if (el.k()) return default
                    return runCatching { el.i() }.getOrNull() ?: default
                }

                // Read first because the packageName default is derived from it, e.g. "My App!"
                // gives "com.webapp.myapp".
                val name = str("appName", "App")
                val merged = serializer.C(
                    ApkConfig(
                        appName = name,
                        websiteUrl = str("websiteUrl", ""),
                        appVersion = str("appVersion", "1.0.0"),
                        packageName = str("packageName", generatePackageName(name))
                    )
                ).f()
                // JSON entries replace the four seeded values, so a seeded default survives only
                // where its key is absent or k() is true.
                for ((key, value) in obj.r()) {
                    if (value != null && !value.k()) {
                        merged.n(key, value)
                    }
                }
                serializer.l(merged, ApkConfig::class.java).normalizeSdk()
            } catch (e: Exception) {
                // Any exception in the merge path retries a direct conversion of the raw text; if
                // that also throws or yields null, the method returns null.
                val fallback = try {
                    serializer.i(json, ApkConfig::class.java)
                } catch (e: Exception) {
                    null
                } ?: return null
                // If flooring fails, the unfloored fallback is returned rather than null.
                try {
                    fallback.normalizeSdk()
                } catch (e: Exception) {
                    fallback
                }
            }
        }

        fun generateAccentColor(appName: String): String {
            val colors = listOf(
                "#4F46E5", "#00FFF5", "#FF6B6B", "#4ECDC4", "#FFD93D", "#6BCB77", "#4D96FF", "#F38181",
                "#AA96DA", "#FCBAD3", "#A8E6CF", "#FFE66D", "#FF9A8B", "#88D8B0", "#FFCC5C", "#96CEB4"
            )
            // Indexes by the name's hash modulo 16. generatePrimaryColor and
            // generatePrimaryColorDark use the same formula on 16-entry lists, so one name picks
            // the same position in both palettes.
            return colors[Math.abs(appName.hashCode()) % colors.size]
        }

        fun generatePackageName(appName: String): String {
            // Lowercases with the root locale, keeps only a-z and 0-9 and cuts to 20 characters,
            // e.g. "My Cool App 2" gives "mycoolapp2".
            val cleaned = Regex("[^a-z0-9]").replace(appName.lowercase(Locale.ROOT), "").take(20)
            // A name with no Latin letters or digits, such as "日本", leaves nothing and gets the
            // fixed fallback.
            if (cleaned.isEmpty()) return "com.webapp.myapp"
            // A package segment cannot start with a digit, so "app" is prefixed and 17 characters
            // are kept, e.g. "3dviewer" gives "com.webapp.app3dviewer".
            if (cleaned.first().isDigit()) return "com.webapp.app" + cleaned.take(17)
            return "com.webapp.$cleaned"
        }

        fun generatePrimaryColor(appName: String): String {
            val colors = listOf(
                "#1A1A2E", "#16213E", "#0F3460", "#1B262C", "#2C3E50", "#34495E", "#1E272E", "#2D3436",
                "#353B48", "#2F3640", "#192A56", "#273C75", "#40407A", "#2C2C54", "#474787", "#706FD3"
            )
            return colors[Math.abs(appName.hashCode()) % colors.size]
        }

        fun generatePrimaryColorDark(appName: String): String {
            val colors = listOf(
                "#0F0F1A", "#0D1520", "#081D35", "#111A1F", "#1A252F", "#222F3D", "#141B20", "#1E2426",
                "#23272E", "#1E2328", "#0F1B38", "#182850", "#2A2A52", "#1C1C38", "#2F2F5A", "#4A4A8F"
            )
            return colors[Math.abs(appName.hashCode()) % colors.size]
        }

        // major * 10000 + minor * 100 + patch, using the leading digits of each part; never below 1.
        fun parseVersionCode(version: String): Int {
            // For example, "2.5.13-beta" gives [2, 5, 13] and 20513; "v1" gives [0], so the result
            // 0 is raised to 1. Parts after the third are ignored.
            val parts = version.trim().split(".").map { part ->
                part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
            return (parts.getOrElse(0) { 0 } * 10000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 })
                .coerceAtLeast(1)
        }

        fun shareSendMimeTypes(config: ApkConfig): List<String> {
            if (!config.enableFileOpen) return emptyList()
            // The set keeps first-insertion order, so a type found in two enabled groups is listed
            // once, where it first appears.
            val types = LinkedHashSet<String>()
            if (config.shareText) types += SHARE_TEXT_MIME_TYPES
            if (config.shareDataFiles) types += FILE_OPEN_MIME_TYPES
            if (config.shareImages) types += SHARE_IMAGE_MIME_TYPES
            if (config.shareVideos) types += SHARE_VIDEO_MIME_TYPES
            if (config.shareAudio) types += SHARE_AUDIO_MIME_TYPES
            if (config.shareDocuments) types += SHARE_DOCUMENT_MIME_TYPES
            return types.toList()
        }

        /**
         * Same as shareSendMimeTypes except that text/plain is never added.
         */
        fun shareViewMimeTypes(config: ApkConfig): List<String> {
            if (!config.enableFileOpen) return emptyList()
            val types = LinkedHashSet<String>()
            if (config.shareDataFiles) types += FILE_OPEN_MIME_TYPES
            if (config.shareImages) types += SHARE_IMAGE_MIME_TYPES
            if (config.shareVideos) types += SHARE_VIDEO_MIME_TYPES
            if (config.shareAudio) types += SHARE_AUDIO_MIME_TYPES
            if (config.shareDocuments) types += SHARE_DOCUMENT_MIME_TYPES
            return types.toList()
        }

        /**
         * Copies base, so unrelated fields are kept. Every unit id is trimmed, and a blank id is
         * stored empty. Only the interstitial and rewarded enable flags follow whether their id is
         * non-blank.
         */
        fun withDeveloperAds(
            base: ApkConfig,
            bannerId: String,
            mrecId: String,
            interstitialId: String,
            rewardedId: String,
            rewardedInterstitialId: String,
            appOpenId: String
        ): ApkConfig =
            base.copy(
                enableAppTrackingTransparencyPrompt = true,
                adPlacement = AdPlacement.NONE,
                admobBannerUnitId = bannerId.trim(),
                admobMrecUnitId = mrecId.trim(),
                enableAdMobInterstitial = interstitialId.isNotBlank(),
                admobInterstitialUnitId = interstitialId.trim(),
                adInterstitialTrigger = "manual",
                enableAdMobRewarded = rewardedId.isNotBlank(),
                admobRewardedUnitId = rewardedId.trim(),
                adRewardedPreloadMode = "manual",
                adRewardedRewardType = "developer",
                admobRewardedInterstitialUnitId = rewardedInterstitialId.trim(),
                admobAppOpenUnitId = appOpenId.trim()
            )
    }
}

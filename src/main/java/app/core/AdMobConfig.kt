package app.core

import com.dorletec.generator.ApkConfig

/** AdMob application id rules for APK builds. */
object AdMobConfig {

    /** AdMob application id shape: `ca-app-pub-` + a 16-digit publisher id + `~` + a 10-digit app id. */
    private val appIdPattern = Regex("^ca-app-pub-[0-9]{16}~[0-9]{10}$")

    /** The Google Mobile Ads optimization flags. */
    val OptimizationFlags: List<String> = listOf(
        "com.google.android.gms.ads.flag.OPTIMIZE_INITIALIZATION",
        "com.google.android.gms.ads.flag.OPTIMIZE_AD_LOADING",
    )

    /** Whether `id` matches the well-formed AdMob application id shape. */
    fun isValidAppId(id: String): Boolean = appIdPattern.matches(id)

    /**
     * Digit counts of the publisher part (before `~`) and the app part (after `~`) of an AdMob id,
     * after trimming and removing the `ca-app-pub-` prefix. Without `~` the app part is empty.
     */
    fun splitDigitCounts(id: String): Pair<Int, Int> {
        // Example: " ca-app-pub-123~45 " gives (3, 2). Without `~`, substringBefore returns the
        // whole body, so every digit counts toward the publisher part.
        val (publisher, app) = id.trim().removePrefix("ca-app-pub-").let { body ->
            body.substringBefore('~') to body.substringAfter('~', missingDelimiterValue = "")
        }
        return publisher.count { it.isDigit() } to app.count { it.isDigit() }
    }

    /** True iff ads are on, AdMob is selected as network and an AdMob app id is set. */
    fun isAdsEnabled(config: ApkConfig): Boolean =
        config.enableAds &&
            (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH) &&
            config.admobAppId.isNotBlank()

    /**
     * The AdMob application id for the build.
     *
     * @throws InvalidAppIdException when AdMob ads are on and the trimmed [ApkConfig.admobAppId] is
     *   not well-formed.
     * @return `ca-app-pub-0000000000000000~0000000000` when AdMob ads are off, else the validated id.
     */
    fun resolveAppId(config: ApkConfig): String {
        // When AdMob ads are off the configured id is never read or validated, so a malformed one
        // cannot fail the build.
        if (!isAdsEnabled(config)) return "ca-app-pub-0000000000000000~0000000000"
        val trimmed = config.admobAppId.trim()
        // Validation runs on the trimmed id, so surrounding whitespace is accepted and stripped
        // from the result.
        if (!isValidAppId(trimmed)) throw InvalidAppIdException(trimmed)
        return trimmed
    }
}

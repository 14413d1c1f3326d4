package app.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Everything the "Add ads" request carries: where the ads go, which formats, and the ad unit IDs.
 *
 * It packages up two things:
 *  - a natural-language [buildPrompt] instruction, and
 *  - a [toMap] ad config object.
 */
data class AddAdsRequest(
    val where: String,
    val banner: Boolean,
    val fullScreen: String,
    val reward: String,
    val every: Int,
    val appId: String,
    val bannerId: String,
    val interstitialId: String,
    val rewardedId: String,
) {
    /**
     * True when the app ID is blank (so the test IDs stand in for it) or any of the IDs
     * contains the test publisher number "3940256099942544".
     */
    fun usesTestAds(): Boolean =
        appId.isBlank() ||
            listOf(appId, bannerId, interstitialId, rewardedId).any { it.contains("3940256099942544") }

    /** Needs a placement of at least 3 characters and at least one ad format. */
    fun isValid(): Boolean =
        // Banner and full screen are independently optional; only reject a form
        // that would enable neither.
        where.trim().length >= 3 && (banner || fullScreen.isNotEmpty())

    /**
     * The natural-language instruction for adding the requested ads to the app.
     */
    fun buildPrompt(): String = buildString {
        appendLine("Add ads to this app. The app runs inside the AppMint Android shell, which provides window.DorleTec; feature-detect it and keep the app fully working without it.")
        appendLine("Where the creator wants the ads: ${where.trim()}")
        // Banner: leave ALL banner code to the shell — it shows the banner itself.
        if (banner) {
            appendLine("- Banner: the shell shows a bottom banner by itself; do NOT add any banner markup or code. Leave a little bottom padding on scrolling screens so nothing hides under it.")
        }
        // Any other value, including an empty string, adds no full-screen line.
        when (fullScreen) {
            "interstitial" -> {
                append("- Full-screen ad: at exactly the moments described above, call window.DorleTec.showInterstitialAd() once")
                // The count is clamped to 1..10 by fromJson, so the suffix is right, e.g. every=3
                // gives "every 3rd time".
                if (every > 1) append(" every ${every}${ordinalSuffix(every)} time (keep a counter)")
                appendLine(". It shows itself if an ad is ready and does nothing otherwise — never block the flow, never add a skip button or popup, never show it on every tap or while typing.")
            }
            "rewarded" -> {
                // A blank reward still yields a readable button label.
                val reward = this@AddAdsRequest.reward.trim().ifEmpty { "a bonus" }
                appendLine("- Reward button: one optional \"Watch an ad to get $reward\" button at the place described above. Show it only when window.DorleTec.isRewardedAdReady() is true; on tap call window.DorleTec.showRewardedAd(); grant the reward ONLY in the 'appmint:reward' event. Never gate a core action behind it.")
            }
        }
        append("Change as little as possible, keep the existing design, and do not add any other ad code or ad network scripts.")
    }

    /**
     * Only correct for 2..10, the range fromJson allows: 1 would read "1th".
     */
    fun ordinalSuffix(n: Int): String = when (n) {
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }

    /**
     * The ad config as a JSON object; blank IDs fall back to the test IDs.
     */
    fun toMap(): JsonObject = JsonObject().apply {
        addProperty("enableAds", true)
        addProperty("banner", banner)
        addProperty("fullScreen", fullScreen)
        addProperty("trigger", "manual")
        // The fallbacks apply only to this map; the stored request keeps its blank IDs, which
        // usesTestAds counts as test ads.
        addProperty("appId", appId.ifBlank { "ca-app-pub-3940256099942544~3347511713" })
        addProperty("bannerId", bannerId.ifBlank { "ca-app-pub-3940256099942544/6300978111" })
        addProperty("interstitialId", interstitialId.ifBlank { "ca-app-pub-3940256099942544/1033173712" })
        addProperty("rewardedId", rewardedId.ifBlank { "ca-app-pub-3940256099942544/5224354917" })
    }

    fun toJson(): String = Gson().toJson(this)

    companion object {
        // Any parse failure gives null rather than throwing. An out-of-range count is clamped,
        // e.g. 0 becomes 1 and 25 becomes 10.
        fun fromJson(s: String): AddAdsRequest? = try {
            Gson().fromJson(s, AddAdsRequest::class.java)
                ?.let { it.copy(every = it.every.coerceIn(1, 10)) }
        } catch (e: Exception) {
            null
        }

        /**
         * The editRef read from a project's settingsJson. Null when it is missing, blank or
         * the JSON can't be read.
         */
        fun extractEditRef(settingsJson: String): String? = try {
            // A missing key, a blank value or unreadable JSON all yield null, so callers need only
            // a null check.
            JsonParser.parseString(settingsJson).asJsonObject.get("editRef")?.asString?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}

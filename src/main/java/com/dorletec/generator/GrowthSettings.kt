/*
 * Holds an APK's growth-service settings for Facebook, Firebase Analytics and RevenueCat, and
 * converts them to and from JSON. fromJson turns on Facebook and RevenueCat only when their id or
 * key is not blank. The ready properties then check trimmed values, and RevenueCat also needs a
 * "goog_" public key. toJson writes only the services that pass these checks. extractFirebaseAppId
 * finds the app id for a package in google-services JSON text.
 */
package com.dorletec.generator

import org.json.JSONObject

data class GrowthSettings(
    val facebookEnabled: Boolean = false,
    val facebookAppId: String = "",
    val facebookClientToken: String = "",
    val facebookAppEvents: Boolean = false,
    val firebaseAnalytics: Boolean = false,
    val analyticsScreenViews: Boolean = false,
    val revenueCatEnabled: Boolean = false,
    val revenueCatApiKey: String = "",
    val googleAppId: String = "",
) {
    companion object {
        val DEFAULT = GrowthSettings()

        /**
         * A null object gives null, not DEFAULT. An id of only spaces leaves facebookEnabled
         * false.
         */
        fun fromJson(o: JSONObject?): GrowthSettings? {
            if (o == null) return null
            val facebookAppId = o.optString("facebookAppId", "")
            val revenueCatApiKey = o.optString("revenueCatApiKey", "")
            return GrowthSettings(
                facebookEnabled = facebookAppId.isNotBlank(),
                facebookAppId = facebookAppId,
                facebookClientToken = o.optString("facebookClientToken", ""),
                facebookAppEvents = o.optBoolean("facebookAppEvents", false),
                firebaseAnalytics = o.optBoolean("firebaseAnalytics", false),
                analyticsScreenViews = o.optBoolean("analyticsScreenViews", false),
                revenueCatEnabled = revenueCatApiKey.isNotBlank(),
                revenueCatApiKey = revenueCatApiKey,
            )
        }

        fun extractFirebaseAppId(googleServicesJson: String, packageName: String): String? {
            // A leading byte-order mark and outer whitespace are removed before parsing. Text that
            // fails to parse returns null instead of throwing.
            val root = runCatching { JSONObject(googleServicesJson.removePrefix("\ufeff").trim()) }.getOrNull()
                ?: return null
            val clients = root.optJSONArray("client") ?: return null
            for (i in 0 until clients.length()) {
                val client = clients.optJSONObject(i) ?: continue
                val clientInfo = client.optJSONObject("client_info") ?: continue
                val androidClientInfo = clientInfo.optJSONObject("android_client_info") ?: continue
                // The first client whose package_name matches exactly decides the result. If its
                // app id is malformed, null is returned and later clients are not tried.
                if (androidClientInfo.optString("package_name") != packageName) continue
                return clientInfo.optString("mobilesdk_app_id").trim().takeIf(::isValidFirebaseAppId)
            }
            return null
        }

        fun isValidProjectNumber(id: String) = id.trim().matches(Regex("^\\d{5,20}$"))
        fun isValidHex32(t: String) = t.trim().matches(Regex("^[0-9a-fA-F]{32}$"))
        /**
         * "1:123:android:abc" matches. Upper-case hex does not, and unlike the two checks above
         * this one does not trim.
         */
        fun isValidFirebaseAppId(v: String) = v.matches(Regex("^1:\\d+:android:[0-9a-f]+$"))

        /**
         * "goog_abc" has eight chars and fails, while "goog_abcd" passes. isRevenueCatReady passes
         * in the trimmed key.
         */
        fun isRevenueCatPublicKey(key: String) = key.startsWith("goog_") && key.length > 8

        fun isRevenueCatSecretKey(key: String) = key.trim().startsWith("sk_")

        fun growthFrom(config: ApkConfig): GrowthSettings = config.growth ?: DEFAULT

        private fun String?.orEmpty() = this ?: ""
    }

    val trimmedFacebookAppId get() = facebookAppId.orEmpty().trim()
    val trimmedFacebookClientToken get() = facebookClientToken.orEmpty().trim()
    /** Facebook is switched on and has both an app id and a client token. */
    val isFacebookReady get() = facebookEnabled &&
        trimmedFacebookAppId.isNotEmpty() && trimmedFacebookClientToken.isNotEmpty()
    val isFirebaseEnabled get() = firebaseAnalytics
    // True when at least one service would be written by toJson().
    val isAnyServiceEnabled get() = isFacebookReady || isFirebaseEnabled || isRevenueCatReady
    // Facebook is ready and app events are switched on.
    val isFacebookEventsEnabled get() = isFacebookReady && facebookAppEvents
    val trimmedRevenueCatApiKey get() = revenueCatApiKey.orEmpty().trim()
    /**
     * A secret "sk_" key is not ready even though fromJson set revenueCatEnabled from a non-blank
     * key.
     */
    val isRevenueCatReady get() = revenueCatEnabled && isRevenueCatPublicKey(trimmedRevenueCatApiKey)

    /**
     * Returns null when no service is ready. analyticsScreenViews is only written together with
     * firebaseAnalytics.
     */
    fun toJson(): JSONObject? =
        if (!isAnyServiceEnabled) null else JSONObject().apply {
            if (isFacebookReady) {
                put("facebookAppId", trimmedFacebookAppId)
                put("facebookClientToken", trimmedFacebookClientToken)
                // Written even when false, so fromJson reads back the same flag.
                put("facebookAppEvents", facebookAppEvents)
            }
            if (isFirebaseEnabled) {
                // Written as a literal true because isFirebaseEnabled is just the flag.
                put("firebaseAnalytics", true)
                put("analyticsScreenViews", analyticsScreenViews)
            }
            if (isRevenueCatReady) {
                put("revenueCatApiKey", trimmedRevenueCatApiKey)
            }
        }
}

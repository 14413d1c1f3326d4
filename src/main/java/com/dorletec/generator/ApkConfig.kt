package com.dorletec.generator

import com.dorletec.template.RatePromptConfig
import com.dorletec.template.WhatsNewConfig
import app.core.AdNetwork
import app.core.AdPlacement
import app.core.AlternateIcon
import app.core.AppNamePosition
import app.core.BackgroundConfig
import app.core.BottomTab
import app.core.CustomMenuLink
import app.core.LinkOpenMode
import app.core.MediaItem
import app.core.ScreenOrientation
import app.core.TemplateDexVariant
import app.core.UserScriptEntry
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Every constructor property has no default, so each must be supplied. All of them take part in
 * equals, hashCode, toString and copy.
 */
data class ApkConfig(
    // App Info
    val appName: String = "",
    val websiteUrl: String = "",
    val appVersion: String = "1.0.0",
    /** Kind of app to generate. */
    val appMode: String = "website",
    val liveDevHost: String = "",
    /** Content URI of a local site ZIP; "" = not a ZIP app. */
    val selectedZipUri: String? = null,
    /** URIs of picked document files. */
    val selectedDocumentUris: List<String> = emptyList(),
    /** URIs of picked gallery images. */
    val selectedGalleryImageUris: List<String> = emptyList(),
    /** Image-gallery scroll direction. */
    val galleryScrollDirection: String = "single",
    /** Picked audio tracks. */
    val selectedAudioUris: List<MediaItem> = emptyList(),
    /** Picked video files. */
    val selectedVideoUris: List<MediaItem> = emptyList(),
    val mediaAutoPlay: Boolean = false,
    /** Remember each track's last playback position. */
    val mediaRememberPosition: Boolean = true,
    // Premium
    val isPremium: Boolean = false,
    val disableWatermark: Boolean = false,
    /** Custom watermark text; empty → the default watermark. */
    val watermarkText: String = "",
    val packageName: String = "",
    // Screen orientation of the generated app.
    val screenOrientation: ScreenOrientation = ScreenOrientation.PORTRAIT,
    val enableCapacitorPlugins: Boolean = false,
    // Ads
    val enableAds: Boolean = false,
    val adPlacement: AdPlacement = AdPlacement.BOTTOM,
    // AdMob IDs
    val admobAppId: String = "",
    val admobBannerId: String = "",
    val admobPublisherId: String = "",
    /** Developer's website; "" → no link. */
    val developerWebsite: String = "",
    /** Facebook Audience Network placement, used when adNetwork = FACEBOOK. */
    val facebookPlacementId: String = "",
    val adNetwork: AdNetwork = AdNetwork.ADMOB,
    // Full-screen (interstitial) ad
    val enableInterstitial: Boolean = false,
    val interstitialAdId: String = "",
    val interstitialTrigger: String = "app_start",
    val interstitialActionCount: Int = 3,
    // Rewarded ad
    val enableRewardAd: Boolean = false,
    val rewardAdId: String = "",
    val rewardTrigger: String = "points",
    // Who controls ad placement: AD_CONTROL_AUTOMATIC or AD_CONTROL_DEVELOPER.
    val adControl: String = "full",
    val mrecAdId: String = "",
    val rewardedInterstitialAdId: String = "",
    val appOpenAdId: String = "",
    val rewardActionCount: Int = 5,
    // Push & IAP
    val enableOneSignal: Boolean = false,
    val enableAppMintPush: Boolean = false,
    val oneSignalAppId: String = "",
    // PIN lock
    val enablePinLock: Boolean = false,       // PIN lock screen at app launch
    val pinCode: String = "",
    val pinCodeHash: String = "",
    val pinSalt: String = "",
    val enableIap: Boolean = false,
    val iapProductId: String = "",
    val iapLicenseKey: String = "",
    val enableIapCatalog: Boolean = false,
    val growth: GrowthSettings? = GrowthSettings(),
    // WebView Features
    val enableJavaScript: Boolean = true,
    val enableDomStorage: Boolean = true,
    val enableFullscreen: Boolean = false,
    val fullscreenKeepNavButtons: Boolean = true,
    val enableImmersiveKiosk: Boolean = false,
    val enablePipMode: Boolean = false,
    val relatedAppPackages: List<String>? = emptyList(),
    val enableTextRecognition: Boolean = false,
    val textRecognitionScripts: List<String>? = listOf("latin"),
    val enableHealthConnect: Boolean = false,
    val healthReadTypes: List<String>? = emptyList(),
    val healthWriteTypes: List<String>? = emptyList(),
    val enableAndroidTv: Boolean = false,
    val enableBackgroundAudio: Boolean = false,
    val enableExitConfirmation: Boolean = true,
    val enablePullToRefresh: Boolean = true,
    val enableLinkLongPressMenu: Boolean = false, // link long-press sheet
    val enableSwipeNavigation: Boolean = false,   // swipe back/forward
    val lockTextSize: Boolean = true,
    val darkenPages: Boolean = false,
    val internalHosts: List<String>? = emptyList(),
    val enableCopyProtection: Boolean = false,
    val enableCrashReports: Boolean = false,
    val enableDeviceIntegrity: Boolean = false,
    val integrityCloudProjectNumber: String? = "0",
    val alternateIcons: List<AlternateIcon>? = emptyList(),
    val ratePrompt: RatePromptConfig? = null,
    val whatsNew: WhatsNewConfig? = null,
    // Splash name animation.
    val splashNameAnimation: String? = "drain",
    val splashNameSizeSp: Int? = null,           // splash-name font size; null = automatic
    val enableBottomNav: Boolean = false,
    val bottomNavStyle: String? = "inset",
    val bottomTabs: List<BottomTab>? = emptyList(),
    val bottomNavColor: String? = "",
    val bottomNavLabels: Boolean? = null,
    // Chrome — ZOOM
    val enableZoom: Boolean = true,
    val enableClickSound: Boolean = false,        // tap sound
    val clickSoundMode: String? = "haptic",
    val enableOfflineCache: Boolean = true,
    val requiresNetwork: Boolean = false,
    val linkOpenMode: LinkOpenMode = LinkOpenMode.SAME_TAB,
    val appNamePosition: AppNamePosition = AppNamePosition.BOTTOM,
    val appNameColor: String = "#FFFFFF",
    val permissions: AppPermissions = AppPermissions(),
    // Chrome — SIDE MENU
    val enableSideMenu: Boolean = false,
    val enableTopBar: Boolean = true,
    val enableFullscreenToggle: Boolean = false,
    val sideMenuColor: String = "#FFFFFF",
    // Scheme colors
    val appBarColor: String = "",
    val statusBarColor: String? = "",
    val statusBarColorDark: String? = "",
    val navBarColor: String? = "",
    val navBarColorDark: String? = "",
    val topBarTitle: String? = "App Title",
    val topBarTitleText: String? = "",
    val topBarBack: Boolean? = null,
    val topBarHome: Boolean? = null,
    val topBarRefresh: Boolean? = null,
    val topBarShare: Boolean? = null,
    val sideMenuShowName: Boolean? = null,
    val sideMenuSubtitle: String? = "www.example.com",
    // Chrome — SIDE MENU footer + About dialog
    val aboutUs: String = "",
    val privacyPolicyUrl: String = "",
    val contactEmail: String = "",
    val contactPhone: String = "",
    val enableAboutUs: Boolean = false,
    val enablePrivacyPolicyItem: Boolean = false,
    val enableContactUs: Boolean = false,
    val enableShareApp: Boolean = false,
    val remoteUpdateEnabled: Boolean = false,
    val remoteManifestUrl: String = "",
    val enableRateApp: Boolean = false,
    val enableExitButton: Boolean = false,
    val youtubeLink: String = "",
    val telegramLink: String = "",
    val instagramLink: String = "",
    val twitterLink: String = "",
    val customMenuLinks: List<CustomMenuLink> = emptyList(),
    // Live Chat
    val enableLiveChat: Boolean = false,
    val chatWidgetCode: String = "",
    // Android Build
    val versionCodeOverride: Int? = null,   // null = no manual version code
    val versionCode: Int = 1,
    val targetSdk: Int = 35,
    val minSdk: Int = 24,
    // Theme
    val primaryColor: String = "#2563EB",
    val primaryColorDark: String = "",
    val accentColor: String = "#F59E0B",
    val splashBackgroundColor: String = "",
    val splashColor: String = "#38BDF8",
    val splashColorDark: String? = "",
    val enableSplash: Boolean = true,
    // Assets
    val customIconUri: String? = null,       // Uri string
    val customSplashImageUri: String? = null,
    val splashScaleMode: String? = "fit",
    val splashVideoSkippable: Boolean? = true,
    val splashFadeOut: Boolean? = null,
    val splashLoadingStyle: String? = "spinner",
    val customSplashVideoUri: String? = null,
    val customBackgroundMusicUri: String? = null,
    val backgroundMusicVolume: Int = 80,
    val customPushSoundUri: String? = null,
    val customErrorImageUri: String? = null,
    // Customize the configured site
    val customJs: String = "",
    val customCss: String = "",
    val userAgent: String? = "",                // custom User-Agent
    /** User-supplied user-scripts. */
    val userScripts: List<UserScriptEntry> = emptyList(),
    val enablePersistentCache: Boolean = true,
    val enableAdBlocking: Boolean = false,
    val desktopMode: Boolean = false,
    val enableForegroundService: Boolean = false,
    val enableMediaNotification: Boolean = false,
    val backgroundExecution: BackgroundConfig? = BackgroundConfig(),
    val enableDeepLinks: Boolean = false,
    val enableNfc: Boolean = false,
    val enableFileOpen: Boolean = false,
    val shareText: Boolean = true,
    val shareDataFiles: Boolean = false,
    val shareImages: Boolean = false,
    val shareVideos: Boolean = false,
    val shareAudio: Boolean = false,
    val shareDocuments: Boolean = false,
    val enableJsxRuntime: Boolean = false,
    // Separate signing key per app.
    val usePerPackageKey: Boolean = true,
    // Developer's own signing key: keystore path and signing certificate hash.
    val customKeystorePath: String? = null,
    val signingCertHash: String? = null,
) {
    // Declared in the body rather than the constructor, so it is left out of equals, hashCode and
    // toString, and copy() starts it again at false. The transient flag also keeps its field out
    // of Java serialization.
    @Transient
    var isBundledProject: Boolean = false

    /** Alias of [appName]. */
    val displayName: String get() = appName

    /** Push sound to bundle: only for the built-in push without OneSignal. */
    val pushSoundToPackage: String?
        get() = customPushSoundUri?.takeIf { it.isNotEmpty() && enableAppMintPush && !enableOneSignal }

    /** Splash image to bundle, unless a splash video is bundled. */
    val splashImageToPackage: String?
        get() = customSplashImageUri?.takeIf { enableSplash && it.isNotEmpty() && splashVideoToPackage == null }

    /** Splash video to bundle when the splash is enabled. */
    val splashVideoToPackage: String?
        get() = customSplashVideoUri?.takeIf { enableSplash && it.isNotEmpty() }

    /**
     * The custom background-music track, or null when none is set.
     */
    val backgroundMusicToPackage: String?
        // Null and the empty string both mean no track, so callers only need a null check before
        // packaging. Any non-empty value comes back unchanged, with no trimming or checking.
        get() = customBackgroundMusicUri?.takeIf { it.isNotEmpty() }

    /**
     * Whether this config needs the full template DEX, driven by its granted permissions.
     */
    fun needsFullTemplateDex(): Boolean =
        permissions.sms || permissions.contacts || permissions.contactsWrite || permissions.callLog

    /**
     * Which pre-compiled template DEX variant this config requires: the full one when
     * [needsFullTemplateDex], otherwise the lean one with ads or the no-ads one.
     */
    fun templateDexVariant(): TemplateDexVariant = when {
        // Checked first on purpose: any of the SMS, contacts, contacts-write or call-log
        // permissions forces FULL whatever enableAds says.
        needsFullTemplateDex() -> TemplateDexVariant.FULL
        enableAds -> TemplateDexVariant.LEAN
        else -> TemplateDexVariant.NOADS
    }

    // These const vals are inlined into the code that reads them at compile time. Code that uses
    // them must be recompiled to see a changed value.
    companion object {
        /**
         * One of the two values adControl is expected to hold, per its field comment.
         */
        const val AD_CONTROL_AUTOMATIC = "automatic"
        /**
         * The other adControl value. Because these are compared as plain strings, the exact
         * spelling matters.
         */
        const val AD_CONTROL_DEVELOPER = "developer"
        const val BAR_COLOR_PAGE = "page"
        /**
         * With no unit stated here, this value is only meaningful on the same scale as
         * backgroundMusicVolume.
         */
        const val DEFAULT_MUSIC_VOLUME = 40
        /**
         * Lower bound for minSdk. Android API levels are plain integers, so a larger value shuts
         * out more devices.
         */
        const val MIN_SUPPORTED_SDK = 24
        /**
         * API level meant for targetSdk. Raising it opts the generated app into the newer platform
         * behaviour rules of that level.
         */
        const val CURRENT_TARGET_SDK = 36
        // Whether the app template ships foreground-service support.
        const val TEMPLATE_HAS_FOREGROUND_SERVICE = false
        // Longest splash video, in milliseconds.
        const val SPLASH_VIDEO_MAX_MS = 7000

        // Mime types accepted per share kind.
        val SHARE_TEXT_MIME_TYPES = listOf("text/plain")
        /**
         * A wildcard subtype matches any image type, so new image formats are accepted without
         * editing this list.
         */
        val SHARE_IMAGE_MIME_TYPES = listOf("image/*")
        /**
         * A wildcard subtype matches any video type.
         */
        val SHARE_VIDEO_MIME_TYPES = listOf("video/*")
        /**
         * A wildcard subtype matches any audio type.
         */
        val SHARE_AUDIO_MIME_TYPES = listOf("audio/*")
        private val SHARE_DOCUMENT_MIME_TYPES = listOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        )

        // Mime types accepted when files are opened with the app.
        private val FILE_OPEN_MIME_TYPES = listOf(
            "application/json",
            "text/csv", "text/comma-separated-values",
            "text/plain", "text/xml",
            "application/xml",
            "text/markdown",
            "application/gpx+xml", "application/vnd.garmin.tcx+xml",
            "application/fit", "application/vnd.ant.fit",
            "application/octet-stream",
        )

        private fun ApkConfig.normalizeSdk(): ApkConfig = floorTargetSdk(this)

        // A non-blank bar colour wins unless it is "page"; then a non-blank splash colour, then a colour derived from the name.
        fun appBarColorFor(barColor: String?, appName: String, splashColor: String? = null): String =
            barColor?.takeUnless { it.isBlank() || it == "page" } ?: splashColor?.takeUnless { it.isBlank() }
                ?: generatePrimaryColor(appName)

        fun barColorDarkFor(barColor: String?, dark: String?): String? =
            if (dark != null && barColor != null && barColor.isNotBlank() && barColor != "page" && dark.isNotBlank()) {
                dark
            } else {
                null
            }

        // Raises the target SDK to at least 36.
        fun floorTargetSdk(config: ApkConfig): ApkConfig =
            if (config.targetSdk < CURRENT_TARGET_SDK) config.copy(targetSdk = CURRENT_TARGET_SDK) else config

        // Builds a config from defaults, overlays every non-null JSON value on it and falls back to a plain parse.
        fun fromJsonSafe(json: String?): ApkConfig? {
            if (json.isNullOrBlank()) return null
            val serializer = Gson()
            return try {
                val obj = JsonParser.parseString(json).asJsonObject

                // A missing key, a JSON null, or a value that is not a string all yield the
                // default.
                fun str(key: String, default: String): String {
                    val el = obj.get(key) ?: return default
                    if (el.isJsonNull) return default
                    return runCatching { el.asString }.getOrNull() ?: default
                }

                // Read first because the default package name is derived from it.
                val name = str("appName", "App")
                val merged = serializer.toJsonTree(
                    ApkConfig(
                        appName = name,
                        websiteUrl = str("websiteUrl", ""),
                        appVersion = str("appVersion", "1.0.0"),
                        packageName = str("packageName", generatePackageName(name))
                    )
                ).asJsonObject
                // JSON nulls are skipped, so the defaults set above remain for those keys.
                for ((key, value) in obj.entrySet()) {
                    if (value != null && !value.isJsonNull) {
                        merged.add(key, value)
                    }
                }
                // Normalising after the overlay means a JSON targetSdk below 36 is still raised.
                serializer.fromJson(merged, ApkConfig::class.java).normalizeSdk()
            } catch (e: Exception) {
                val fallback = try {
                    serializer.fromJson(json, ApkConfig::class.java)
                } catch (e: Exception) {
                    null
                } ?: return null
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
            // The same name always maps to the same one of the 16 colours.
            return colors[Math.abs(appName.hashCode()) % colors.size]
        }

        fun generatePackageName(appName: String): String {
            // Lowercased with Locale.ROOT so the result does not depend on the device locale.
            // Everything outside a-z0-9 is dropped and the rest is capped at 20 characters, e.g.
            // "My App!" gives "com.webapp.myapp".
            val cleaned = Regex("[^a-z0-9]").replace(appName.lowercase(Locale.ROOT), "").take(20)
            if (cleaned.isEmpty()) return "com.webapp.myapp"
            // A package segment cannot start with a digit, so "app" is prefixed and the rest cut
            // to 17, keeping 20 characters: "7 Days" gives "com.webapp.app7days".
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
            // Each part keeps only its leading digits: "1.2.3" gives 10203, "2.0-beta" gives
            // 20000, and "" gives 0, which is raised to 1.
            val parts = version.trim().split(".").map { part ->
                part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
            return (parts.getOrElse(0) { 0 } * 10000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 })
                .coerceAtLeast(1)
        }

        fun shareSendMimeTypes(config: ApkConfig): List<String> {
            // With file opening off, no types are returned whatever the share flags say.
            if (!config.enableFileOpen) return emptyList()
            // LinkedHashSet keeps first-seen order and drops types repeated across lists.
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
         * Same as the send list but without plain text.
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
    }
}

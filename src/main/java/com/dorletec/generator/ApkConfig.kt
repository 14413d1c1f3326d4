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
import app.core.UserScriptEntry

/**
 * Every constructor property has no default, so each must be supplied. All of them take part in
 * equals, hashCode, toString and copy.
 */
data class ApkConfig(
    // App Info
    val appName: String,
    val websiteUrl: String,
    val appVersion: String,
    /** Kind of app to generate. */
    val appMode: String,
    val liveDevHost: String,
    /** Content URI of a local site ZIP; "" = not a ZIP app. */
    val selectedZipUri: String,
    /** URIs of picked document files. */
    val selectedDocumentUris: List<String>,
    /** URIs of picked gallery images. */
    val selectedGalleryImageUris: List<String>,
    /** Image-gallery scroll direction. */
    val galleryScrollDirection: String,
    /** Picked audio tracks. */
    val selectedAudioUris: List<MediaItem>,
    /** Picked video files. */
    val selectedVideoUris: List<MediaItem>,
    val mediaAutoPlay: Boolean,
    /** Remember each track's last playback position. */
    val mediaRememberPosition: Boolean,
    // Premium
    val isPremium: Boolean,
    val disableWatermark: Boolean,
    /** Custom watermark text; empty → the default watermark. */
    val watermarkText: String,
    val packageName: String,
    // Screen orientation of the generated app.
    val screenOrientation: ScreenOrientation,
    val enableCapacitorPlugins: Boolean,
    // Ads
    val enableAds: Boolean,
    val adPlacement: AdPlacement,
    // AdMob IDs
    val admobAppId: String,
    val admobBannerId: String,
    val admobPublisherId: String,
    /** Developer's website; "" → no link. */
    val developerWebsite: String,
    /** Facebook Audience Network placement, used when adNetwork = FACEBOOK. */
    val facebookPlacementId: String,
    val adNetwork: AdNetwork,
    // Full-screen (interstitial) ad
    val enableInterstitial: Boolean,
    val interstitialAdId: String,
    val interstitialTrigger: String,
    val interstitialActionCount: Int,
    // Rewarded ad
    val enableRewardAd: Boolean,
    val rewardAdId: String,
    val rewardTrigger: String,
    // Who controls ad placement: AD_CONTROL_AUTOMATIC or AD_CONTROL_DEVELOPER.
    val adControl: String,
    val mrecAdId: String,
    val rewardedInterstitialAdId: String,
    val appOpenAdId: String,
    val rewardActionCount: Int,
    // Push & IAP
    val enableOneSignal: Boolean,
    val enableAppMintPush: Boolean,
    val oneSignalAppId: String,
    // PIN lock
    val enablePinLock: Boolean,       // PIN lock screen at app launch
    val pinCode: String,
    val pinCodeHash: String,
    val pinSalt: String,
    val enableIap: Boolean,
    val iapProductId: String,
    val iapLicenseKey: String,
    val enableIapCatalog: Boolean,
    val growth: GrowthConfig,
    // WebView Features
    val enableJavaScript: Boolean,
    val enableFullscreen: Boolean,
    val fullscreenKeepNavButtons: Boolean,
    val enableImmersiveKiosk: Boolean,
    val enablePipMode: Boolean,
    val relatedAppPackages: List<String>,
    val enableTextRecognition: Boolean,
    val textRecognitionScripts: List<String>,
    val enableHealthConnect: Boolean,
    val healthReadTypes: List<String>,
    val healthWriteTypes: List<String>,
    val enableAndroidTv: Boolean,
    val enableBackgroundAudio: Boolean,
    val enableExitConfirmation: Boolean,
    val enablePullToRefresh: Boolean,
    val enableLinkLongPressMenu: Boolean, // link long-press sheet
    val enableSwipeNavigation: Boolean,   // swipe back/forward
    val lockTextSize: Boolean,
    val darkenPages: Boolean,
    val internalHosts: List<String>,
    val enableCopyProtection: Boolean,
    val enableCrashReports: Boolean,
    val enableDeviceIntegrity: Boolean,
    val integrityCloudProjectNumber: String,
    val alternateIcons: List<AlternateIcon>,
    val ratePrompt: RatePromptConfig,
    val whatsNew: WhatsNewConfig,
    // Splash name animation.
    val splashNameAnimation: String,
    val splashNameSizeSp: Int?,           // splash-name font size; null = automatic
    val enableBottomNav: Boolean,
    val bottomNavStyle: String,
    val bottomTabs: List<BottomTab>,
    val bottomNavColor: String,
    val bottomNavLabels: Boolean?,
    // Chrome — ZOOM
    val enableZoom: Boolean,
    val enableClickSound: Boolean,        // tap sound
    val clickSoundMode: String,
    val enableOfflineCache: Boolean,
    val requiresNetwork: Boolean,
    val linkOpenMode: LinkOpenMode,
    val appNamePosition: AppNamePosition,
    val appNameColor: String,
    val permissions: AppPermissions,
    // Chrome — SIDE MENU
    val enableSideMenu: Boolean,
    val enableTopBar: Boolean,
    val enableFullscreenToggle: Boolean,
    val sideMenuColor: String,
    // Scheme colors
    val appBarColor: String,
    val statusBarColor: String,
    val statusBarColorDark: String,
    val navBarColor: String,
    val navBarColorDark: String,
    val topBarTitle: String,
    val topBarTitleText: String,
    val topBarBack: Boolean?,
    val topBarHome: Boolean?,
    val topBarRefresh: Boolean?,
    val topBarShare: Boolean?,
    val sideMenuShowName: Boolean?,
    val sideMenuSubtitle: String,
    // Chrome — SIDE MENU footer + About dialog
    val aboutUs: String,
    val privacyPolicyUrl: String,
    val contactEmail: String,
    val contactPhone: String,
    val enableAboutUs: Boolean,
    val enablePrivacyPolicyItem: Boolean,
    val enableContactUs: Boolean,
    val enableShareApp: Boolean,
    val remoteUpdateEnabled: Boolean,
    val remoteManifestUrl: String,
    val enableRateApp: Boolean,
    val enableExitButton: Boolean,
    val youtubeLink: String,
    val telegramLink: String,
    val instagramLink: String,
    val twitterLink: String,
    val customMenuLinks: List<CustomMenuLink>,
    // Live Chat
    val enableLiveChat: Boolean,
    val chatWidgetCode: String,
    // Android Build
    val versionCodeOverride: Int?,   // null = no manual version code
    val versionCode: Int,
    val targetSdk: Int,
    val minSdk: Int,
    // Theme
    val primaryColor: String,
    val primaryColorDark: String,
    val accentColor: String,
    val splashBackgroundColor: String,
    val splashColor: String,
    val splashColorDark: String,
    val enableSplash: Boolean,
    // Assets
    val customIconUri: String,       // Uri string
    val customSplashImageUri: String,
    val splashScaleMode: String,
    val splashVideoSkippable: Boolean?,
    val splashFadeOut: Boolean?,
    val splashLoadingStyle: String,
    val customSplashVideoUri: String,
    val customBackgroundMusicUri: String,
    val backgroundMusicVolume: Int,
    val customPushSoundUri: String,
    val customErrorImageUri: String,
    // Customize the configured site
    val customJs: String,
    val customCss: String,
    val userAgent: String,                // custom User-Agent
    /** User-supplied user-scripts. */
    val userScripts: List<UserScriptEntry>,
    val enablePersistentCache: Boolean,
    val enableAdBlocking: Boolean,
    val desktopMode: Boolean,
    val enableForegroundService: Boolean,
    val enableMediaNotification: Boolean,
    val backgroundExecution: BackgroundConfig,
    val enableDeepLinks: Boolean,
    val enableNfc: Boolean,
    val enableFileOpen: Boolean,
    val shareText: Boolean,
    val shareDataFiles: Boolean,
    val shareImages: Boolean,
    val shareVideos: Boolean,
    val shareAudio: Boolean,
    val shareDocuments: Boolean,
    val enableJsxRuntime: Boolean,
    // Separate signing key per app.
    val usePerPackageKey: Boolean,
    // Developer's own signing key: keystore path and signing certificate hash.
    val customKeystorePath: String,
    val signingCertHash: String,
) {
    // Declared in the body rather than the constructor, so it is left out of equals, hashCode and
    // toString, and copy() starts it again at false. The transient flag also keeps its field out
    // of Java serialization.
    @Transient
    private var isBundledProject: Boolean = false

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
        private val SHARE_TEXT_MIME_TYPES = listOf("text/plain")
        /**
         * A wildcard subtype matches any image type, so new image formats are accepted without
         * editing this list.
         */
        private val SHARE_IMAGE_MIME_TYPES = listOf("image/*")
        /**
         * A wildcard subtype matches any video type.
         */
        private val SHARE_VIDEO_MIME_TYPES = listOf("video/*")
        /**
         * A wildcard subtype matches any audio type.
         */
        private val SHARE_AUDIO_MIME_TYPES = listOf("audio/*")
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
    }
}

package com.dorletec.generator

import com.dorletec.template.RatePromptConfig
import com.dorletec.template.WhatsNewConfig
import app.core.CustomMenuLink
import app.core.LinkOpenMode
import app.core.MediaItem
import app.core.ScreenOrientation
import core.UserScript

data class ApkConfig(
    val appName: String,
    val websiteUrl: String,
    /** Live dev-server host. */
    val liveDevHost: String? = null,
    val iconUri: String? = null,
    val selectedZipUri: String? = null,
    val selectedDocumentUris: List<String> = emptyList(),
    val selectedGalleryImageUris: List<String> = emptyList(),
    /** Gallery scroll direction. */
    val galleryScrollDirection: String? = null,
    val selectedAudioUris: List<MediaItem> = emptyList(),
    val selectedVideoUris: List<MediaItem> = emptyList(),
    val mediaAutoPlay: Boolean = true,
    val mediaRememberPosition: Boolean = true,
    val versionName: String,
    val versionCode: Int,
    val versionCodeOverride: Int? = null,
    val disableWatermark: Boolean = false,
    val watermarkText: String? = null,
    val whatsNew: WhatsNewConfig? = null,
    val packageName: String? = null,
    val screenOrientation: ScreenOrientation? = null,
    val enableCapacitorPlugins: Boolean = false,
    val enableAds: Boolean = false,
    val facebookPlacementId: String? = null,
    val enableInterstitial: Boolean = false,
    val interstitialAdId: String? = null,
    val interstitialTrigger: String? = null,
    val interstitialActionCount: Int = 3,
    val enableRewardAd: Boolean = false,
    val rewardAdId: String? = null,
    val rewardTrigger: String? = null,
    val mrecAdId: String? = null,
    val rewardedInterstitialAdId: String? = null,
    val rewardActionCount: Int = 5,
    val enableOneSignal: Boolean = false,
    val enableAppMintPush: Boolean = true,
    val oneSignalAppId: String? = null,
    val enablePinLock: Boolean = false,
    val pinCode: String? = null,
    val pinCodeHash: String? = null,
    val pinSalt: String? = null,
    val enableIap: Boolean = false,
    val iapProductId: String? = null,
    val iapLicenseKey: String? = null,
    val enableIapCatalog: Boolean = false,
    val growth: GrowthConfig? = null,
    val enableJavaScript: Boolean = false,
    val enableFullscreen: Boolean = false,
    /** In fullscreen, whether the navigation buttons stay visible. */
    val fullscreenKeepNavButtons: Boolean = true,
    /** Immersive kiosk mode (hidden system bars). */
    val enableImmersiveKiosk: Boolean = false,
    /** Picture-in-Picture video mode. */
    val enablePipMode: Boolean = false,
    /** Related / sibling apps by package name. */
    val relatedAppPackages: List<String> = emptyList(),
    /** Text recognition (OCR) over images. */
    val enableTextRecognition: Boolean = false,
    /** OCR scripts to bundle. */
    val textRecognitionScripts: List<String> = emptyList(),
    /** Android Health Connect bridge. */
    val enableHealthConnect: Boolean = false,
    /** Health record types the page may READ. */
    val healthReadTypes: List<String> = emptyList(),
    /** Health record types the page may WRITE. */
    val healthWriteTypes: List<String> = emptyList(),
    /** Android TV / Leanback mode. */
    val enableAndroidTv: Boolean = false,
    /** Keep playing `<audio>`/`<video>` after the app is backgrounded. */
    val enableBackgroundAudio: Boolean = false,
    /** Confirm-before-quit dialog on back at the WebView root. */
    val enableExitConfirmation: Boolean = false,
    /** Pull-to-refresh: a native indicator that reloads the WebView. */
    val enablePullToRefresh: Boolean = false,
    /** Native menu on link long-press. */
    val enableLinkLongPressMenu: Boolean = false,
    /** Swipe to navigate the WebView history. */
    val enableSwipeNavigation: Boolean = false,
    /** Keep the WebView text size independent of the system font scale. */
    val lockTextSize: Boolean = false,
    /** Darken page content. */
    val darkenPages: Boolean = false,
    /** Host patterns that open in-app. */
    val internalHosts: List<String> = emptyList(),
    val enableCopyProtection: Boolean = false,
    /** Client-side crash capture. */
    val enableCrashReports: Boolean = false,
    /** Google Play Integrity device check. */
    val enableDeviceIntegrity: Boolean = false,
    /** Optional Cloud project number for Play Integrity. */
    val integrityCloudProjectNumber: String? = null,
    /** In-app rating prompt. */
    val ratePrompt: RatePromptConfig? = null,
    /** Animated splash display-name overlay style. */
    val splashNameAnimation: String? = null,
    /** Splash display-name text size (sp). */
    val splashNameSizeSp: Int? = null,
    val enableBottomNav: Boolean = false,
    val enableZoom: Boolean = false,
    val enableClickSound: Boolean = false,
    val enableOfflineCache: Boolean = false,
    val requiresNetwork: Boolean = false,
    val linkOpenMode: LinkOpenMode? = null,
    val permissions: AppPermissions? = null,
    val enableSideMenu: Boolean = false,
    val enableTopBar: Boolean = false,
    val enableFullscreenToggle: Boolean = false,
    val sideMenuColor: String? = null,
    val statusBarColor: String? = null,
    val statusBarColorDark: String? = null,
    val navBarColor: String? = null,
    val navBarColorDark: String? = null,
    /** Top-bar title mode. */
    val topBarTitle: String? = null,
    /** Static top-bar title text. */
    val topBarTitleText: String? = null,
    /** Top-bar button visibility (null = default). */
    val topBarBack: Boolean? = null,
    val topBarHome: Boolean? = null,
    val topBarRefresh: Boolean? = null,
    val topBarShare: Boolean? = null,
    /** Whether the side menu shows the name (null = default). */
    val sideMenuShowName: Boolean? = null,
    /** Side-menu subtitle. */
    val sideMenuSubtitle: String? = null,
    val privacyPolicyUrl: String? = null,
    val enableAboutUs: Boolean = false,
    val enablePrivacyPolicyItem: Boolean = false,
    val enableContactUs: Boolean = false,
    val enableShareApp: Boolean = false,
    val remoteUpdateEnabled: Boolean = false,
    /** Remote-update manifest URL. */
    val remoteManifestUrl: String? = null,
    val enableRateApp: Boolean = false,
    val enableExitButton: Boolean = false,
    /** Optional side-menu Telegram link. Blank = don't show. */
    val telegramLink: String? = null,
    /** Optional side-menu Instagram link. */
    val instagramLink: String? = null,
    val twitterLink: String? = null,
    val youtubeLink: String? = null,
    /** Optional user-defined custom entries in the side menu. */
    val customMenuLinks: List<CustomMenuLink> = emptyList(),
    /** Show a floating live-chat button. */
    val enableLiveChat: Boolean = false,
    val targetSdk: Int,
    val minSdk: Int,
    val signingPassword: String,
    val developerName: String,
    val developerWebsite: String,
    val primaryColor: String? = null,
    val primaryColorDark: String? = null,
    /** Splash screen background color. */
    val splashBackgroundColor: String? = null,
    /** Splash screen accent color. */
    val splashColor: String? = null,
    /** Optional dark-mode splash color. */
    val splashColorDark: String? = null,
    val enableSplash: Boolean = true,
    val customIconUri: String? = null,
    /** Optional splash screen image. */
    val customSplashImageUri: String? = null,
    /** Splash photo scale mode. */
    val splashScaleMode: String? = null,
    /** Whether a splash video can be skipped on tap. */
    val splashVideoSkippable: Boolean? = null,
    /** Whether a splash image fades out before dismissing. */
    val splashFadeOut: Boolean? = null,
    /** Splash loading indicator style. */
    val splashLoadingStyle: String? = null,
    /** Optional splash screen video. */
    val customSplashVideoUri: String? = null,
    /** Optional custom push notification sound. */
    val customPushSoundUri: String? = null,
    val customErrorImageUri: String? = null,
    val customJs: String? = null,
    val customCss: String? = null,
    val userScripts: List<UserScript> = emptyList(),
    val enablePersistentCache: Boolean = false,
    val enableAdBlocking: Boolean = false,
    val desktopMode: Boolean = false,
    val userAgent: String? = null,
    val enableForegroundService: Boolean = false,
    val enableMediaNotification: Boolean = false,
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
    /** Optional path to a user-supplied signing keystore. */
    val customKeystorePath: String? = null,
    val usePerPackageKey: Boolean = false,
    /** Optional signing certificate hash. */
    val signingCertHash: String? = null,
) {
    // Declared in the body rather than the constructor, so the generated equals, hashCode,
    // toString, component functions and copy all ignore it. Two configs that differ only in this
    // flag compare equal, and copy() always yields an instance where it is false again, so set it
    // after every copy that must keep it. The transient marker also makes Java serialization, and
    // libraries that honor that modifier, skip the field, leaving it false when an instance is
    // read back.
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
}

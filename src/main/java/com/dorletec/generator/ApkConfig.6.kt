/*
 * Holds every setting for generating an app package in one immutable data class, so callers need
 * only supply appName, packageName, versionName and title. Some defaults come from earlier
 * parameters, which is possible because Kotlin evaluates defaults in declaration order.
 * versionCode uses versionCodeOverride when non-null, otherwise parseVersionCode(versionName). The
 * primary, dark, accent, status bar and splash colors come from helpers applied to appName. A
 * copy() call keeps these derived values even when appName or versionName changes, and always
 * resets the body-declared isBundledProject flag to false. The four permission flags and enableAds
 * decide which template DEX variant is reported.
 */
package com.dorletec.generator

import app.core.AdNetwork
import app.core.AdPlacement
import app.core.AppNamePosition
import app.core.BackgroundConfig
import app.core.LinkOpenMode
import app.core.ScreenOrientation
import app.core.TemplateDexVariant
import com.dorletec.template.RatePromptConfig
import com.dorletec.template.WhatsNewConfig

/**
 * Configuration for APK generation.
 */
data class ApkConfig(
    // Basic App Info
    val appName: String,
    val packageName: String,
    val versionName: String,
    val contentType: String = "url",
    val url: String = "",
    val customHtml: String? = null,

    // Content
    val tags: List<String> = emptyList(),
    val excludeUrls: List<String> = emptyList(),
    val swipes: String = "horizontal",
    val allowUrls: List<String> = emptyList(),
    val blockedUrls: List<String> = emptyList(),
    val refreshable: Boolean = false,
    val zoomable: Boolean = true,
    val jsInject: Boolean = true,
    val offline: Boolean = false,

    // App Identity
    val tagline: String = "SiteKit (Free)",
    val title: String,
    val orientation: ScreenOrientation = ScreenOrientation.UNSPECIFIED,
    val status: Boolean = true,
    val navigation: Boolean = true,
    val adPalce: AdPlacement = AdPlacement.BOTTOM,

    // Ad Integration - Admob
    val admobAppId: String = "ca-app-pub-3940256099942544~3347511713",
    val admobBannerId: String = "ca-app-pub-3940256099942544/6300978111",
    val admobInterstitialId: String = "",
    val admobRewardedId: String = "",
    val admobNativeId: String = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID",
    val network: AdNetwork = AdNetwork.ADMOB,
    val enableAds: Boolean = false,
    val adsId: String = "ca-app-pub-3940256099942544/1033173712",
    val menuItems: String = "actions",
    val columns: Int = 4,
    val toolbar: Boolean = false,
    val menuUrl: String = "ca-app-pub-3940256099942544/5224354917",
    val menuTitle: String = "actions",
    val updateCheck: String = "automatic",

    val privacyPolicyUrl: String = "",
    val termsUrl: String = "",
    val customShareText: String = "",
    val menuGridColumns: Int = 4,
    val swipeRefreshEnabled: Boolean = false,
    val proFeaturesEnabled: Boolean = false,
    val errorPageUrl: String = "",
    val showNativeAdOnMenu: Boolean = false,
    val injectedJs: String = "",
    val injectedCss: String = "",
    val fabIcon: String = "",
    val showServerMessage: Boolean = false,
    val categoryId: String = "",
    val storeOwnerId: String = "",
    val fullscreen: Boolean = false,
    val appStorePopupConfig: AppStorePopupConfig? = null,
    val navigationButtons: Boolean = true,
    val keepScreenOn: Boolean = false,
    val offlineMode: Boolean = false,
    val cacheOnWifiOnly: Boolean = false,
    val noCachedFiles: Boolean = false,
    val appBuildVersion: List<String>? = null,
    val reloadAppSettings: Boolean = false,
    val changedFields: List<String>? = null,
    val persistentDrawer: Boolean = false,
    val tabs: List<String>? = null,
    val bottomNavItems: List<String>? = null,
    val showOfflineAds: Boolean = false,
    val enableAppRating: Boolean = false,
    val autoCaching: Boolean = true,
    val drawer: Boolean = false,
    val bottomNav: Boolean = false,
    val privacy: Boolean = false,
    val contentTableMeta: Boolean = false,
    val premiumFeatures: Boolean = false,
    val drawerItems: List<String>? = null,
    val textSplash: Boolean = false,
    val enableZoom: Boolean = false,
    val rotation: Boolean = false,
    val tintColor: String? = null,
    val fabActions: List<String>? = null,
    val ratePromptConfig: RatePromptConfig? = null,
    val whatsNewConfig: WhatsNewConfig? = null,
    val fcm: String? = null,
    val buildPage: Int? = null,
    val hidePrivacyPolicy: Boolean = false,
    val dorleTecUserId: String? = null,
    val offlinePages: List<String>? = null,
    val buildType: String? = null,
    val emailEnabled: Boolean? = null,
    val autoGetLink: Boolean = true,
    val fab: Boolean = true,
    val background: String? = null,
    val launchFullscreen: Boolean = false,
    val secureScreen: Boolean = false,
    val linkOpenMode: LinkOpenMode = LinkOpenMode.INTERNAL,
    val appNamePosition: AppNamePosition = AppNamePosition.CENTER,
    val appNameColor: String = "#FFFFFF",

    // Permissions
    val permissions: AppPermissions = AppPermissions(),

    val showAppName: Boolean = true,
    val showSplashLogo: Boolean = true,
    val debugVariant: Boolean = false,
    val backgroundColor: String = "#1A1A2E",
    val toolbarColor: String = "#1A1A2E",
    val secondaryColor: String = "",

    // Branding
    val lgoPath: String? = null,
    val lshPath: String? = null,
    val customFont: String? = null,

    val folder: String = "app",
    val content: String? = null,
    val backgroundDownload: Boolean? = true,
    val wpsRenewal: Boolean? = false,
    val runtimeAdsActive: Boolean? = false,
    val splashDisable: Boolean? = false,
    val allowFileAccess: Boolean? = true,
    val googleAnalytics: String? = null,
    val gcm: String = "",
    val sentry: String = "",
    val mixpanel: String = "",
    val amplitude: String = "",
    val offlineFirst: Boolean = true,
    val appUpdate: Boolean = true,
    val autoLink: Boolean = true,
    val emailConfirm: Boolean = true,
    val guestMode: Boolean = false,
    val welcomeMessage: String = "",
    val homepageAds: Boolean = true,
    val exitAds: Boolean = true,
    val rateUrl: String = "",
    val shareUrl: String = "",
    val supportEmail: String = "",
    val privacyPolicy: String = "",
    val customLinks: List<String> = emptyList(),
    val isPremium: Boolean = false,
    val licenseKey: String = "",

    // When set, used as the version code instead of one parsed from versionName
    val versionCodeOverride: Int? = null,
    val versionCode: Int = versionCodeOverride ?: parseVersionCode(versionName),
    val targetSdkVersion: Int = 36,
    val minSdkVersion: Int = 24,

    // Theme colors derived from the app name unless given
    val primaryColor: String = generatePrimaryColor(appName),
    val primaryColorDark: String = generatePrimaryColorDark(appName),
    val accentColor: String = generateAccentColor(appName),
    val statusBarColor: String = generatePrimaryColor(appName),
    val splashBackground: String = generatePrimaryColor(appName),

    val storeStatus: String? = null,
    val splashEnabled: Boolean = true,
    val statusIcon: String? = null,
    val toolbarIcon: String? = null,
    val navigationIcon: String? = null,
    val darkMode: Boolean? = null,
    val lightStatusBar: Boolean? = null,

    val appIcon: String? = null,
    val iconName: String? = null,
    val roundIcon: String? = null,
    val iconSizeDp: Int = 40,

    val widgetTitle: String? = null,
    val widgetUrl: String? = null,
    val widgetStyle: String = "",

    val webhook: String = "",
    val apiEndpoint: String? = null,
    val skipPaths: List<String> = emptyList(),
    val cookiesEnabled: Boolean = true,
    val thirdPartyCookiesEnabled: Boolean = false,
    val mixedCont: Boolean = false,
    val geolocationPrompt: Boolean = false,
    val fileDownloadEnabled: Boolean = false,

    val backgroundConfig: BackgroundConfig? = null,
    val backgroundSyncEnabled: Boolean = false,
    val backgroundAudioEnabled: Boolean = false,
    val backgroundLocationEnabled: Boolean = false,
    val retryOnLoadFailure: Boolean = true,
    val showLoadingIndicator: Boolean = true,

    val hideStatusBar: Boolean = false,
    val hideNavBar: Boolean = false,
    val immersiveMode: Boolean = false,
    val keepScreenAwake: Boolean = false,

    val proxyEnabled: Boolean = false,
    val sslPinning: Boolean = true,
    val proxyUrl: String? = null,
    val authHeaders: String? = null
) {
    /** Runtime-only flag, excluded from serialization. */
    @Transient
    var isBundledProject: Boolean = false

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
        // This branch comes first, so any of permissions.sms, contacts, contactsWrite or callLog
        // selects FULL whatever enableAds says. For example, contacts = true with enableAds =
        // false still gives FULL rather than NOADS. The same holds with enableAds = true: FULL
        // wins over LEAN. Moving this check below the enableAds branch would send ad-enabled apps
        // that need those permissions to the lean variant. needsFullTemplateDex reads only these
        // four flags, so other permissions in AppPermissions never affect the choice.
        needsFullTemplateDex() -> TemplateDexVariant.FULL
        // This is reached only when none of the four permission flags is set, and then enableAds
        // alone picks between LEAN and NOADS. The other ad fields do not enter the choice,
        // including network, the admob IDs, homepageAds and exitAds, even though homepageAds and
        // exitAds default to true. Because enableAds defaults to false, a config built with all
        // defaults falls through to NOADS. Setting only enableAds = true yields LEAN.
        enableAds -> TemplateDexVariant.LEAN
        else -> TemplateDexVariant.NOADS
    }
}

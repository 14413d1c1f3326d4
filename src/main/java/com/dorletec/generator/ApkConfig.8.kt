/*
 * Holds every option needed to generate an app build as one immutable value. The options span
 * content sources, media, ads, push, PIN lock, in-app billing, screen and bar styling, menus,
 * links, version numbers and SDK levels. Code that needs a changed option builds a new instance
 * with the generated copy rather than mutating this one. Equality is hand-written rather than
 * generated, so two configs count as equal only when the constructor values and the additional
 * members checked in equals all match.
 */
package com.dorletec.generator

import app.core.AdNetwork
import app.core.AdPlacement
import app.core.AlternateIcon
import app.core.AppNamePosition
import app.core.BottomTab
import app.core.CustomMenuLink
import app.core.LinkOpenMode
import app.core.MediaItem
import app.core.ScreenOrientation
import com.dorletec.template.RatePromptConfig
import com.dorletec.template.WhatsNewConfig

/**
 * The compiler still generates copy, componentN and toString from the constructor parameters, but
 * not equals, which is overridden below. Because the parameter list is long and many parameters
 * share a type, positional construction is easy to shift by one. Named arguments keep a newly
 * inserted parameter from silently filling the wrong slot. Several fields are nullable:
 * splashNameSizeSp, bottomNavLabels, versionCodeOverride, the topBar flags and sideMenuShowName.
 * For these, null is a separate state from false or zero, and copy and equals preserve that
 * difference. A new constructor property must also be added to the chain in equals, or two configs
 * differing only in it will compare equal.
 */
data class ApkConfig(
    val appName: String,
    val websiteUrl: String,
    val appVersion: String,
    val appMode: String,
    val liveDevHost: String,
    val selectedZipUri: String,
    val selectedDocumentUris: List<String>,
    val selectedGalleryImageUris: List<String>,
    val galleryScrollDirection: String,
    val selectedAudioUris: List<MediaItem>,
    val selectedVideoUris: List<MediaItem>,
    val mediaAutoPlay: Boolean,
    val mediaRememberPosition: Boolean,
    val isPremium: Boolean,
    val disableWatermark: Boolean,
    val watermarkText: String,
    val packageName: String,
    val screenOrientation: ScreenOrientation,
    val enableCapacitorPlugins: Boolean,
    val enableAds: Boolean,
    val adPlacement: AdPlacement,
    val admobAppId: String,
    val admobBannerId: String,
    val admobPublisherId: String,
    val developerWebsite: String,
    val facebookPlacementId: String,
    val adNetwork: AdNetwork,
    val enableInterstitial: Boolean,
    val interstitialAdId: String,
    val interstitialTrigger: String,
    val interstitialActionCount: Int,
    val enableRewardAd: Boolean,
    val rewardAdId: String,
    val rewardTrigger: String,
    val adControl: String,
    val mrecAdId: String,
    val rewardedInterstitialAdId: String,
    val appOpenAdId: String,
    val rewardActionCount: Int,
    val enableOneSignal: Boolean,
    val enableAppMintPush: Boolean,
    val oneSignalAppId: String,
    val enablePinLock: Boolean,
    val pinCode: String,
    val pinCodeHash: String,
    val pinSalt: String,
    val enableIap: Boolean,
    val iapProductId: String,
    val iapLicenseKey: String,
    val enableIapCatalog: Boolean,
    val growth: GrowthSettings,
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
    val enableLinkLongPressMenu: Boolean,
    val enableSwipeNavigation: Boolean,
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
    val splashNameAnimation: String,
    val splashNameSizeSp: Int?,
    val enableBottomNav: Boolean,
    val bottomNavStyle: String,
    val bottomTabs: List<BottomTab>,
    val bottomNavColor: String,
    val bottomNavLabels: Boolean?,
    val enableZoom: Boolean,
    val enableClickSound: Boolean,
    val clickSoundMode: String,
    val enableOfflineCache: Boolean,
    val requiresNetwork: Boolean,
    val linkOpenMode: LinkOpenMode,
    val appNamePosition: AppNamePosition,
    val appNameColor: String,
    val permissions: AppPermissions,
    val enableSideMenu: Boolean,
    val enableTopBar: Boolean,
    val enableFullscreenToggle: Boolean,
    val sideMenuColor: String,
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
    val enableLiveChat: Boolean,
    val chatWidgetCode: String,
    val versionCodeOverride: Int?,
    val versionCode: Int,
    val targetSdk: Int,
    val minSdk: Int,
    val primaryColor: String,
    val primaryColorDark: String,
    val accentColor: String,
    val splashBackgroundColor: String,
    val splashColor: String,
    val splashColorDark: String,
    val customJs: String
) {
    // The result comes from an identity shortcut, a type check, and then one long conjunction of
    // property comparisons. The && operator short-circuits, so evaluation stops at the first
    // mismatch. Two configs that differ only in minSdk, say 21 against 24, still pass through
    // every earlier comparison before returning false. The generated hashCode covers only the
    // constructor parameters, and every one of those appears in the chain below. Any two configs
    // this method calls equal therefore also share a hash code. That keeps them usable as map keys
    // or set members.
    override fun equals(other: Any?): Boolean {
        // Comparing an instance with itself returns true at once, without walking the long
        // property chain. This also makes reflexivity hold without depending on any nested value's
        // own equals.
        if (this === other) return true
        // A null argument, or an object of any other type, returns false here. Data classes are
        // final, so this check admits only ApkConfig instances. The smart cast it performs is what
        // lets the chain below read other's properties directly.
        if (other !is ApkConfig) return false
        // Each == calls equals on its left value and treats null on both sides as equal. Strings
        // compare case-sensitively, so color values "#FFFFFF" and "#ffffff" differ. Lists compare
        // element by element in order, so internalHosts ["a", "b"] and ["b", "a"] are unequal.
        // Values of types such as MediaItem, GrowthSettings, AppPermissions and the rate-prompt
        // and what's-new configs compare through their own equals. Nullable Booleans and Ints are
        // three-valued here: topBarBack null against false, or versionCodeOverride null against 0,
        // makes the configs unequal. Members from enableSplash onward, other than customJs, are
        // not constructor parameters. They still take part in equality, but copy does not take
        // them as arguments.
        return appName == other.appName &&
            websiteUrl == other.websiteUrl &&
            appVersion == other.appVersion &&
            appMode == other.appMode &&
            liveDevHost == other.liveDevHost &&
            selectedZipUri == other.selectedZipUri &&
            selectedDocumentUris == other.selectedDocumentUris &&
            selectedGalleryImageUris == other.selectedGalleryImageUris &&
            galleryScrollDirection == other.galleryScrollDirection &&
            selectedAudioUris == other.selectedAudioUris &&
            selectedVideoUris == other.selectedVideoUris &&
            mediaAutoPlay == other.mediaAutoPlay &&
            mediaRememberPosition == other.mediaRememberPosition &&
            isPremium == other.isPremium &&
            disableWatermark == other.disableWatermark &&
            watermarkText == other.watermarkText &&
            packageName == other.packageName &&
            screenOrientation == other.screenOrientation &&
            enableCapacitorPlugins == other.enableCapacitorPlugins &&
            enableAds == other.enableAds &&
            adPlacement == other.adPlacement &&
            admobAppId == other.admobAppId &&
            admobBannerId == other.admobBannerId &&
            admobPublisherId == other.admobPublisherId &&
            developerWebsite == other.developerWebsite &&
            facebookPlacementId == other.facebookPlacementId &&
            adNetwork == other.adNetwork &&
            enableInterstitial == other.enableInterstitial &&
            interstitialAdId == other.interstitialAdId &&
            interstitialTrigger == other.interstitialTrigger &&
            interstitialActionCount == other.interstitialActionCount &&
            enableRewardAd == other.enableRewardAd &&
            rewardAdId == other.rewardAdId &&
            rewardTrigger == other.rewardTrigger &&
            adControl == other.adControl &&
            mrecAdId == other.mrecAdId &&
            rewardedInterstitialAdId == other.rewardedInterstitialAdId &&
            appOpenAdId == other.appOpenAdId &&
            rewardActionCount == other.rewardActionCount &&
            enableOneSignal == other.enableOneSignal &&
            enableAppMintPush == other.enableAppMintPush &&
            oneSignalAppId == other.oneSignalAppId &&
            enablePinLock == other.enablePinLock &&
            pinCode == other.pinCode &&
            pinCodeHash == other.pinCodeHash &&
            pinSalt == other.pinSalt &&
            enableIap == other.enableIap &&
            iapProductId == other.iapProductId &&
            iapLicenseKey == other.iapLicenseKey &&
            enableIapCatalog == other.enableIapCatalog &&
            growth == other.growth &&
            enableJavaScript == other.enableJavaScript &&
            enableFullscreen == other.enableFullscreen &&
            fullscreenKeepNavButtons == other.fullscreenKeepNavButtons &&
            enableImmersiveKiosk == other.enableImmersiveKiosk &&
            enablePipMode == other.enablePipMode &&
            relatedAppPackages == other.relatedAppPackages &&
            enableTextRecognition == other.enableTextRecognition &&
            textRecognitionScripts == other.textRecognitionScripts &&
            enableHealthConnect == other.enableHealthConnect &&
            healthReadTypes == other.healthReadTypes &&
            healthWriteTypes == other.healthWriteTypes &&
            enableAndroidTv == other.enableAndroidTv &&
            enableBackgroundAudio == other.enableBackgroundAudio &&
            enableExitConfirmation == other.enableExitConfirmation &&
            enablePullToRefresh == other.enablePullToRefresh &&
            enableLinkLongPressMenu == other.enableLinkLongPressMenu &&
            enableSwipeNavigation == other.enableSwipeNavigation &&
            lockTextSize == other.lockTextSize &&
            darkenPages == other.darkenPages &&
            internalHosts == other.internalHosts &&
            enableCopyProtection == other.enableCopyProtection &&
            enableCrashReports == other.enableCrashReports &&
            enableDeviceIntegrity == other.enableDeviceIntegrity &&
            integrityCloudProjectNumber == other.integrityCloudProjectNumber &&
            alternateIcons == other.alternateIcons &&
            ratePrompt == other.ratePrompt &&
            whatsNew == other.whatsNew &&
            splashNameAnimation == other.splashNameAnimation &&
            splashNameSizeSp == other.splashNameSizeSp &&
            enableBottomNav == other.enableBottomNav &&
            bottomNavStyle == other.bottomNavStyle &&
            bottomTabs == other.bottomTabs &&
            bottomNavColor == other.bottomNavColor &&
            bottomNavLabels == other.bottomNavLabels &&
            enableZoom == other.enableZoom &&
            enableClickSound == other.enableClickSound &&
            clickSoundMode == other.clickSoundMode &&
            enableOfflineCache == other.enableOfflineCache &&
            requiresNetwork == other.requiresNetwork &&
            linkOpenMode == other.linkOpenMode &&
            appNamePosition == other.appNamePosition &&
            appNameColor == other.appNameColor &&
            permissions == other.permissions &&
            enableSideMenu == other.enableSideMenu &&
            enableTopBar == other.enableTopBar &&
            enableFullscreenToggle == other.enableFullscreenToggle &&
            sideMenuColor == other.sideMenuColor &&
            appBarColor == other.appBarColor &&
            statusBarColor == other.statusBarColor &&
            statusBarColorDark == other.statusBarColorDark &&
            navBarColor == other.navBarColor &&
            navBarColorDark == other.navBarColorDark &&
            topBarTitle == other.topBarTitle &&
            topBarTitleText == other.topBarTitleText &&
            topBarBack == other.topBarBack &&
            topBarHome == other.topBarHome &&
            topBarRefresh == other.topBarRefresh &&
            topBarShare == other.topBarShare &&
            sideMenuShowName == other.sideMenuShowName &&
            sideMenuSubtitle == other.sideMenuSubtitle &&
            aboutUs == other.aboutUs &&
            privacyPolicyUrl == other.privacyPolicyUrl &&
            contactEmail == other.contactEmail &&
            contactPhone == other.contactPhone &&
            enableAboutUs == other.enableAboutUs &&
            enablePrivacyPolicyItem == other.enablePrivacyPolicyItem &&
            enableContactUs == other.enableContactUs &&
            enableShareApp == other.enableShareApp &&
            remoteUpdateEnabled == other.remoteUpdateEnabled &&
            remoteManifestUrl == other.remoteManifestUrl &&
            enableRateApp == other.enableRateApp &&
            enableExitButton == other.enableExitButton &&
            youtubeLink == other.youtubeLink &&
            telegramLink == other.telegramLink &&
            instagramLink == other.instagramLink &&
            twitterLink == other.twitterLink &&
            customMenuLinks == other.customMenuLinks &&
            enableLiveChat == other.enableLiveChat &&
            chatWidgetCode == other.chatWidgetCode &&
            versionCodeOverride == other.versionCodeOverride &&
            versionCode == other.versionCode &&
            targetSdk == other.targetSdk &&
            minSdk == other.minSdk &&
            primaryColor == other.primaryColor &&
            primaryColorDark == other.primaryColorDark &&
            accentColor == other.accentColor &&
            splashBackgroundColor == other.splashBackgroundColor &&
            splashColor == other.splashColor &&
            splashColorDark == other.splashColorDark &&
            enableSplash == other.enableSplash &&
            customIconUri == other.customIconUri &&
            customSplashImageUri == other.customSplashImageUri &&
            splashScaleMode == other.splashScaleMode &&
            splashVideoSkippable == other.splashVideoSkippable &&
            splashFadeOut == other.splashFadeOut &&
            splashLoadingStyle == other.splashLoadingStyle &&
            customSplashVideoUri == other.customSplashVideoUri &&
            customBackgroundMusicUri == other.customBackgroundMusicUri &&
            backgroundMusicVolume == other.backgroundMusicVolume &&
            customPushSoundUri == other.customPushSoundUri &&
            customErrorImageUri == other.customErrorImageUri &&
            customJs == other.customJs &&
            customCss == other.customCss &&
            userAgent == other.userAgent &&
            userScripts == other.userScripts &&
            enablePersistentCache == other.enablePersistentCache &&
            enableAdBlocking == other.enableAdBlocking &&
            desktopMode == other.desktopMode &&
            enableForegroundService == other.enableForegroundService &&
            enableMediaNotification == other.enableMediaNotification &&
            backgroundExecution == other.backgroundExecution &&
            enableDeepLinks == other.enableDeepLinks &&
            enableNfc == other.enableNfc &&
            enableFileOpen == other.enableFileOpen &&
            shareText == other.shareText &&
            shareDataFiles == other.shareDataFiles &&
            shareImages == other.shareImages &&
            shareVideos == other.shareVideos &&
            shareAudio == other.shareAudio &&
            shareDocuments == other.shareDocuments &&
            enableJsxRuntime == other.enableJsxRuntime &&
            usePerPackageKey == other.usePerPackageKey &&
            customKeystorePath == other.customKeystorePath &&
            signingCertHash == other.signingCertHash
    }
}

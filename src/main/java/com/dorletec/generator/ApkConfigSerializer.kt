package com.dorletec.generator

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.core.HealthDataTypes
import app.core.PrivacyPolicyBuilder
import app.core.SplashAnimations
import app.core.TabClassifier
import app.core.ThemeColorResolver
import app.core.UriExtensions
import org.json.JSONObject

/**
 * Turns an ApkConfig into the JSON config written into a generated app. The context is used only
 * to resolve names and extensions of imported files.
 */
internal class ApkConfigSerializer(private val context: Context) {

    /**
     * Many keys are written only under conditions, so readers must treat a missing key differently
     * from false or empty. Because the PIN salt is random, output for the same config differs
     * between calls.
     */
    fun buildJson(config: ApkConfig): String {
        val json = JSONObject()
        json.put("websiteUrl", config.websiteUrl)
        json.put("appName", config.appName)
        // With the splash disabled, the colour is forced to black whatever splashColor holds.
        json.put("splashBgColor", if (config.enableSplash) config.splashColor else "#000000")
        // Empty when the splash is off or no dark colour is set.
        json.put("splashBgColorDark", if (config.enableSplash) (config.splashColorDark ?: "") else "")
        // This duration is fixed and not taken from the config.
        json.put("splashDuration", 2000)
        json.put("enableSplash", config.enableSplash)
        json.put("enableJavaScript", config.enableJavaScript)
        json.put("enableDomStorage", config.enableDomStorage)
        // Front-end features
        json.put("enableFullscreen", config.enableFullscreen)
        json.put("fullscreenKeepNavButtons", config.fullscreenKeepNavButtons)
        json.put("enableImmersiveKiosk", config.enableImmersiveKiosk)
        json.put("enablePipMode", config.enablePipMode)
        json.put("enableBackgroundAudio", config.enableBackgroundAudio)
        json.put("enableAds", config.enableAds)
        json.put("enableCapacitorPlugins", config.enableCapacitorPlugins)
        // Enum values are written as their lowercased constant names, so renaming a constant
        // changes the emitted string.
        json.put("adPlacement", config.adPlacement.name.lowercase())
        json.put("admobBannerId", config.admobBannerId)
        json.put("admobPublisherId", config.admobPublisherId)
        json.put("developerWebsite", config.developerWebsite)
        json.put("enableInterstitial", config.enableInterstitial)
        json.put("interstitialAdId", config.interstitialAdId)
        json.put("interstitialTrigger", config.interstitialTrigger)
        json.put("interstitialActionCount", config.interstitialActionCount)
        json.put("enableRewardAd", config.enableRewardAd)
        json.put("rewardAdId", config.rewardAdId)
        json.put("rewardTrigger", config.rewardTrigger)
        json.put("adControl", config.adControl)
        json.put("mrecAdId", config.mrecAdId)
        json.put("rewardedInterstitialAdId", config.rewardedInterstitialAdId)
        json.put("appOpenAdId", config.appOpenAdId)
        json.put("rewardActionCount", config.rewardActionCount)
        // OneSignal push notifications
        json.put("enableOneSignal", config.enableOneSignal)
        json.put("enableAppMintPush", config.enableAppMintPush)
        json.put("oneSignalAppId", config.oneSignalAppId)
        // Never persist a developer key in the generated config.
        json.put("generatorOneSignalAppId", "")
        json.put("linkOpenMode", config.linkOpenMode.name.lowercase())
        json.put("enablePullToRefresh", config.enablePullToRefresh)
        json.put("enableLinkLongPressMenu", config.enableLinkLongPressMenu)
        json.put("enableSwipeNavigation", config.enableSwipeNavigation)
        // Webview extras
        json.put("lockTextSize", config.lockTextSize)
        json.put("darkenPages", config.darkenPages)
        // A null host list is written as an empty array, never as JSON null.
        json.put("internalHosts", org.json.JSONArray(config.internalHosts ?: emptyList<String>()))
        json.put("enableCopyProtection", config.enableCopyProtection)
        json.put("enableAndroidTv", config.enableAndroidTv)
        // Health Connect: the read/write type sets are only emitted when the
        // feature is on.
        json.put("enableHealthConnect", config.enableHealthConnect)
        if (config.enableHealthConnect) {
            json.put(
                "healthReadTypes",
                org.json.JSONArray(HealthDataTypes.filterKnownIds(config.healthReadTypes)),
            )
            json.put(
                "healthWriteTypes",
                org.json.JSONArray(HealthDataTypes.filterKnownIds(config.healthWriteTypes)),
            )
        }
        json.put("permBeacons", config.permissions.beacons)
        json.put("privacyPolicyUrl", config.privacyPolicyUrl)
        // Crash reports: only emitted when on.
        if (config.enableCrashReports) {
            json.put("enableCrashReports", true)
        }
        // Exact alarms: only emitted together with reminders.
        if (config.permissions.useExactAlarm && config.permissions.reminders) {
            json.put("useExactAlarm", true)
        }
        // Play Integrity: only emitted when on; the cloud project number only
        // when it is a positive number.
        if (config.enableDeviceIntegrity) {
            json.put("enableDeviceIntegrity", true)
            // The value is trimmed before parsing, so " 123 " becomes 123. Blank, zero, negative
            // or non-numeric input leaves the key out, while enableDeviceIntegrity is still
            // written.
            config.integrityCloudProjectNumber?.trim()?.toLongOrNull()
                ?.takeIf { it > 0 }
                ?.let { json.put("integrityCloudProjectNumber", it) }
        }
        // Alternate launcher icons: only emitted when there are any.
        LauncherAliasPlanner.filterAlternateIcons(config)
            .ifEmpty { null }
            ?.let { icons -> json.put("alternateIconNames", org.json.JSONArray(icons.map { it.name })) }
        json.put("screenOrientation", config.screenOrientation.name.lowercase())
        json.put("appNamePosition", config.appNamePosition.name.lowercase())
        json.put("appNameColor", config.appNameColor)
        // Premium tier flags
        json.put("isPremium", config.isPremium)
        json.put("disableWatermark", config.disableWatermark)
        json.put("watermarkText", config.watermarkText)
        json.put("enablePinLock", config.enablePinLock)
        // The salt is 16 random bytes written as 32 lowercase hex characters, and the hash is
        // SHA-256 over "salt:pin" in UTF-8, giving 64 hex characters. Each call draws a new salt,
        // so two exports of the same PIN never carry the same pinSalt or pinCodeHash.
        if (config.enablePinLock && config.pinCode.isNotEmpty()) {
            // A fresh per-config salt + salted SHA-256 is baked in; the
            // plaintext PIN never reaches the export.
            val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            val digest = java.security.MessageDigest.getInstance("SHA-256")
                .digest("$salt:${config.pinCode}".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            json.put("pinSalt", salt)
            json.put("pinCodeHash", digest)
        } else if (config.enablePinLock && config.pinCodeHash.isNotBlank() && config.pinSalt.isNotBlank()) {
            json.put("pinSalt", config.pinSalt)
            json.put("pinCodeHash", config.pinCodeHash)
        }
        // Granular permissions
        json.put("permCamera", config.permissions.camera)
        json.put("permMicrophone", config.permissions.microphone)
        json.put("permLocationFine", config.permissions.locationFine)
        json.put("permLocationCoarse", config.permissions.locationCoarse)
        json.put("permStorage", config.permissions.storage)
        json.put("permSafFolderAccess", config.permissions.safFolderAccess)
        json.put("permKeystore", config.permissions.keystore)
        json.put("permContacts", config.permissions.contacts)
        json.put("permContactsWrite", config.permissions.contactsWrite)
        json.put("permSms", config.permissions.sms)
        json.put("permCallLog", config.permissions.callLog)
        json.put("permPhone", config.permissions.phone)
        json.put("permVibrate", config.permissions.vibrate)
        json.put("permBluetooth", config.permissions.bluetooth)
        json.put("permNfc", config.permissions.nfc)
        // Navigation
        json.put("enableSideMenu", config.enableSideMenu)
        json.put("enableTopBar", config.enableTopBar)
        json.put("enableClickSound", config.enableClickSound)
        // Only emitted when set.
        config.clickSoundMode?.let { json.put("clickSoundMode", it) }
        json.put("enableOfflineCache", config.enableOfflineCache)
        // This compares against the raw appMode, before "livedev" is rewritten to "url" below, so
        // a live-dev config always gets requiresNetwork false.
        json.put("requiresNetwork", config.requiresNetwork && config.appMode == "url")
        json.put("enableFullscreenToggle", config.enableFullscreenToggle)
        // Theme and navigation colours
        json.put("sideMenuColor", config.sideMenuColor)
        json.put("appBarColor", config.appBarColor)
        // Empty strings when unset.
        json.put("statusBarColor", config.statusBarColor ?: "")
        json.put("statusBarColorDark", config.statusBarColorDark ?: "")
        // The dark navigation-bar colour is only emitted once a light colour is set.
        json.put("navBarColor", config.navBarColor ?: "")
        json.put(
            "navBarColorDark",
            if (config.navBarColor.isNullOrBlank()) "" else (config.navBarColorDark ?: ""),
        )
        // Top bar text options
        json.put("topBarTitle", ThemeColorResolver.normalizeMode(config.topBarTitle ?: "app"))
        json.put("topBarTitleText", config.topBarTitleText ?: "")
        // Back defaults to on.
        json.put("topBarBack", config.topBarBack ?: true)
        // These nullable flags are on only when explicitly true. A null value gives false, unlike
        // topBarBack, which defaults to true.
        json.put("topBarHome", config.topBarHome == true)
        json.put("topBarRefresh", config.topBarRefresh == true)
        json.put("topBarShare", config.topBarShare == true)
        // Side menu text options
        json.put("sideMenuShowName", config.sideMenuShowName ?: true)
        json.put("sideMenuSubtitle", config.sideMenuSubtitle ?: "")
        // Menu content
        json.put("aboutUs", config.aboutUs)
        // An empty URL gets a policy page built from the config. Any other URL gets a one-line
        // page that links to it.
        json.put("privacyPolicyHtml", if (config.privacyPolicyUrl.isEmpty()) {
            PrivacyPolicyBuilder.buildPrivacyPolicyHtml(config)
        } else {
            "<html><body><p>View our privacy policy at: <a href='${config.privacyPolicyUrl}'>${config.privacyPolicyUrl}</a></p></body></html>"
        })
        json.put("contactEmail", config.contactEmail)
        json.put("contactPhone", config.contactPhone)
        json.put("enableAboutUs", config.enableAboutUs)
        json.put("enablePrivacyPolicyItem", config.enablePrivacyPolicyItem)
        json.put("enableContactUs", config.enableContactUs)
        json.put("enableShareApp", config.enableShareApp)
        json.put("remoteUpdateEnabled", config.remoteUpdateEnabled)
        json.put("remoteManifestUrl", config.remoteManifestUrl)
        // Rate app
        json.put("enableRateApp", config.enableRateApp)
        // Exit button
        json.put("enableExitButton", config.enableExitButton)
        // Social links
        json.put("youtubeLink", config.youtubeLink)
        json.put("telegramLink", config.telegramLink)
        json.put("instagramLink", config.instagramLink)
        json.put("twitterLink", config.twitterLink)
        // Custom menu links with both a name and a URL.
        val customLinks = org.json.JSONArray()
        config.customMenuLinks
            .filter { it.name.isNotBlank() && it.url.isNotBlank() }
            .forEach { link ->
                customLinks.put(org.json.JSONObject().apply {
                    put("name", link.name); put("url", link.url); put("icon", link.icon)
                })
            }
        json.put("customMenuLinks", customLinks)
        // Live Chat
        json.put("enableLiveChat", config.enableLiveChat)
        json.put("chatWidgetCode", config.chatWidgetCode)
        // The label is fixed and not configurable from the config.
        json.put("chatButtonLabel", "Live Chat")
        // Exit confirmation
        json.put("enableExitConfirmation", config.enableExitConfirmation)
        // Zoom controls
        json.put("enableZoom", config.enableZoom)
        // Bottom navigation bar
        json.put("enableBottomNav", config.enableBottomNav)
        json.put("bottomNavStyle", config.bottomNavStyle ?: "controls")
        // Custom bottom tabs
        json.put("bottomTabs", TabClassifier.toJsonArray(config.bottomTabs.orEmpty()))
        json.put("bottomNavColor", config.bottomNavColor ?: "")
        // Show text labels under the bottom-nav icons (default on).
        json.put("bottomNavLabels", config.bottomNavLabels ?: true)
        // In-app purchases
        json.put("enableIap", config.enableIap)
        json.put("iapProductId", config.iapProductId)
        json.put("iapLicenseKey", config.iapLicenseKey)
        // Splash image and video
        json.put("customSplashImage", if (config.splashImageToPackage != null) "splash_image.png" else org.json.JSONObject.NULL)
        json.put("customSplashVideo", if (config.splashVideoToPackage != null) "splash_video.mp4" else org.json.JSONObject.NULL)
        // Upper bound for splash video playback, in ms.
        json.put("splashVideoMaxMs", 7000)
        // Background music + volume
        json.put("backgroundMusic", if (config.backgroundMusicToPackage != null) "background_music.mp3" else org.json.JSONObject.NULL)
        // App-wide background music volume, clamped to 0-100.
        json.put("backgroundMusicVolume", config.backgroundMusicVolume.coerceIn(0, 100))
        // Custom push-notification sound: the packaged asset name, or JSON null.
        json.put(
            "pushSound",
            config.pushSoundToPackage?.let { PushSoundLoader.soundFileName(it) }
                ?: org.json.JSONObject.NULL,
        )
        json.put("permNotifications", config.permissions.notifications)

        // Splash video behaviour; skippable defaults to true.
        json.put("splashVideoSkippable", config.splashVideoSkippable ?: true)
        json.put("splashFadeOut", config.splashFadeOut == true)
        // Only emitted when set.
        config.splashLoadingStyle?.let { json.put("splashLoadingStyle", it) }
        // Only emitted when set.
        config.splashScaleMode?.let { json.put("splashScaleMode", it) }
        // Rate prompt schedule + "What's New"; What's New only when it has content.
        config.ratePrompt?.let { json.put("ratePrompt", it.toJson()) }
        config.whatsNew?.takeIf { it.hasContent }?.let { json.put("whatsNew", it.toJson()) }
        // Intro animation for the app name: only with the splash on and no
        // splash video; the size only ships together with an animation.
        SplashAnimations.normalizeAnimation(config.splashNameAnimation)
            ?.takeIf { config.enableSplash && config.splashVideoToPackage == null }
            ?.let { animation ->
                json.put("splashNameAnimation", animation)
                SplashAnimations.sizeSpFor(config.splashNameSizeSp)
                    ?.let { json.put("splashNameSizeSp", it.toInt()) }
            }
        // Live-dev configs are emitted as "url" mode.
        json.put("appMode", config.appMode.takeUnless { it == "livedev" } ?: "url")
        // Live dev ships its own flag + host; the host is empty for other modes.
        json.put("liveDev", config.appMode == "livedev")
        json.put("liveDevHost", if (config.appMode == "livedev") config.liveDevHost else "")
        // Only the flag is written here. The override value itself does not go into this JSON.
        if (config.versionCodeOverride != null) {
            json.put("versionCodeManual", true)
        }
        // Bundled project flag and the imported file manifests per mode.
        json.put("bundledMode", config.isBundledProject)
        val offlineFiles = org.json.JSONArray()
        // The offlineFiles key is always present. It is an empty array unless the mode is
        // "document", and each name is the file's resolved display name or path segment, not a
        // numbered asset name.
        if (config.appMode == "document") {
            config.selectedDocumentUris.forEach { uriStr ->
                val uri = Uri.parse(uriStr)
                offlineFiles.put(resolveFileName(uri))
            }
        }
        json.put("offlineFiles", offlineFiles)

        val galleryImages = org.json.JSONArray()
        if (config.appMode == "gallery") {
            config.selectedGalleryImageUris.forEachIndexed { index, uriStr ->
                val uri = Uri.parse(uriStr)
                val ext = resolveFileExtension(uri)
                // Numbering starts at 1 and is zero-padded to a minimum width of three. The third
                // image with extension "jpg" becomes image_003.jpg, and the 1000th becomes
                // image_1000.jpg.
                galleryImages.put(String.format("image_%03d.%s", index + 1, ext))
            }
        }
        json.put("galleryImages", galleryImages)
        json.put("galleryScrollDirection", config.galleryScrollDirection)

        // Audio/video imports travel as objects (name + optional title +
        // optional category). `name` uses the numbered track_%03d.<ext> /
        // clip_%03d.<ext> asset naming; titles/categories may be JSON null.
        val audioFiles = org.json.JSONArray()
        if (config.appMode == "audio") {
            config.selectedAudioUris.forEachIndexed { index, entry ->
                val uri = Uri.parse(entry.uri)
                val ext = resolveFileExtension(uri)
                // The first track with extension "mp3" is named track_001.mp3. Numbering follows
                // list order, so reordering the imports renames the assets.
                val name = String.format("track_%03d.%s", index + 1, ext)
                audioFiles.put(
                    org.json.JSONObject().apply {
                        put("name", name)
                        put("title", entry.title ?: org.json.JSONObject.NULL)
                        put("category", entry.category ?: org.json.JSONObject.NULL)
                    }
                )
            }
        }
        json.put("audioFiles", audioFiles)

        val videoFiles = org.json.JSONArray()
        if (config.appMode == "video") {
            config.selectedVideoUris.forEachIndexed { index, entry ->
                val uri = Uri.parse(entry.uri)
                val ext = resolveFileExtension(uri)
                // Clips are numbered the same way as tracks, starting at clip_001.
                val name = String.format("clip_%03d.%s", index + 1, ext)
                videoFiles.put(
                    org.json.JSONObject().apply {
                        put("name", name)
                        put("title", entry.title ?: org.json.JSONObject.NULL)
                        put("category", entry.category ?: org.json.JSONObject.NULL)
                    }
                )
            }
        }
        json.put("videoFiles", videoFiles)
        // Playback toggles for audio/video.
        json.put("mediaAutoPlay", config.mediaAutoPlay)
        json.put("mediaRememberPosition", config.mediaRememberPosition)

        // Custom JS / CSS injection (raw text).
        json.put("customJs", config.customJs)
        json.put("customCss", config.customCss)
        // Persistent in-WebView cache.
        json.put("enablePersistentCache", config.enablePersistentCache)
        // Built-in ad/tracker blocking.
        json.put("enableAdBlocking", config.enableAdBlocking)
        // NFC bridge.
        json.put("enableNfc", config.enableNfc)
        // File open.
        json.put("enableFileOpen", config.enableFileOpen)
        // IAP Catalog.
        json.put("enableIapCatalog", config.enableIapCatalog)
        // The "growth" key is omitted whenever GrowthSettings produces no JSON.
        GrowthSettings.growthFrom(config).toJson()?.let { json.put("growth", it) }
        // JSX runtime.
        json.put("enableJsxRuntime", config.enableJsxRuntime)
        // Foreground service.
        json.put("enableForegroundService", config.enableForegroundService)
        // Media notification.
        json.put("enableMediaNotification", config.enableMediaNotification)
        // Background execution settings, when present.
        config.backgroundExecution?.toJson()?.let { json.put("background", it) }
        // Desktop mode.
        json.put("desktopMode", config.desktopMode)
        // Custom User-Agent string, or JSON null.
        json.put("userAgent", config.userAgent ?: org.json.JSONObject.NULL)
        // User scripts, each with its enabled flag.
        val scriptsArray = org.json.JSONArray()
        config.userScripts.forEach { script ->
            val matchesArray = org.json.JSONArray()
            // Match patterns are copied in their original order into a fresh array per script.
            script.matches.forEach { matchesArray.put(it) }
            scriptsArray.put(org.json.JSONObject().apply {
                put("id", script.id)
                put("name", script.name)
                put("matches", matchesArray)
                put("runAt", script.runAt)
                put("enabled", script.enabled)
                put("code", script.code)
            })
        }
        json.put("userScripts", scriptsArray)
        // Always emitted as null.
        json.put("_sh", org.json.JSONObject.NULL)

        // The output is pretty-printed with an indent of two spaces.
        return json.toString(2)
    }

    // Try to extract the file extension from the URI
    fun resolveFileExtension(uri: Uri): String = UriExtensions.extensionOf(context, uri)

    // Try to extract the original file name from the URI
    fun resolveFileName(uri: Uri): String {
        // A content URI asks its provider for DISPLAY_NAME. Any other URI, or a query that finds
        // no name, uses the last path segment, and a URI with no path yields "document".
        var result: String? = null
        // The scheme may be null. The nullable equals then returns false, so the provider is never
        // queried.
        if (uri.scheme.equals("content")) {
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index != -1) {
                            result = cursor.getString(index)
                        }
                    }
                }
            } catch (e: Exception) {
                // Falls back to the URI path below.
            }
        }
        if (result == null) {
            result = uri.path
            // For a path of "/a/b/report.pdf", the cut is at the last slash and the result is
            // "report.pdf". A path with no slash is kept whole.
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result ?: "document"
    }
}

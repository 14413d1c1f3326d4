package com.dorletec.generator.ui.wizard

import app.core.AdPlacement
import app.core.AppNamePosition
import app.core.ScreenOrientation
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.ui.PreviewChrome
import java.net.URI

/**
 * Pure derivations that feed the six wizard step screens.
 *
 * Screens render these model objects; they never re-derive.
 */
object StepPreview {

    // ---- Step list ------------------------------------------------------

    enum class Step { BASIC, DISPLAY, INTEGRATE, ACCESS, ENV, FINISH }

    /**
     * Resolve a step index (0-based) to a Step. The ENV step sits at index 4
     * only when [envNeeded] is true; otherwise index 4 is FINISH.
     */
    fun stepAt(index: Int, envNeeded: Boolean): Step = when (index) {
        0 -> Step.BASIC
        1 -> Step.DISPLAY
        2 -> Step.INTEGRATE
        3 -> Step.ACCESS
        // Index 4 is ENV or FINISH depending on envNeeded; every other index, including negative
        // ones and anything past 4, resolves to FINISH.
        4 -> if (envNeeded) Step.ENV else Step.FINISH
        else -> Step.FINISH
    }

    // ---- Step 1 — Basic ---------------------------------------------------

    /** Longest app name the launcher label shows without truncation. */
    const val LAUNCHER_LABEL_CHARS = 12

    /** What Basic derives from the form: the full name verbatim, the
     *  launcher label (ellipsized when too long), package name, icon state,
     *  and the accent color. */
    data class Basic(
        val appName: String,
        val launcherLabel: String,
        val packageName: String,
        val customIcon: Boolean,
        val iconColor: String,
    )

    /**
     * The full name plus the launcher label, which is cut to
     * [LAUNCHER_LABEL_CHARS] characters including the ellipsis. The icon
     * counts as custom when [ApkConfig.customIconUri] is set.
     */
    fun basic(c: ApkConfig): Basic {
        /**
         * Trimming here means both the full name and the label ignore surrounding spaces, and the
         * length check counts only the trimmed text.
         */
        val name = c.appName.trim()
        val truncated = name.length > LAUNCHER_LABEL_CHARS
        /**
         * The cut keeps LAUNCHER_LABEL_CHARS - 1 characters so the label, ellipsis included, stays
         * within 12. trimEnd drops a space left at the cut: "Best Pizza Place" (16) becomes "Best
         * Pizza " and then "Best Pizza…" (11).
         */
        val label = if (truncated) name.take(LAUNCHER_LABEL_CHARS - 1).trimEnd() + "…" else name
        return Basic(
            appName = name,
            launcherLabel = label,
            packageName = c.packageName.trim(),
            customIcon = !c.customIconUri.isNullOrBlank(),
            iconColor = c.accentColor,
        )
    }

    // ---- Step 2 — Display -------------------------------------------------

    /**
     * Which splash slot shows: VIDEO > IMAGE > COLOR when splash is on;
     * else NONE.
     */
    enum class SplashKind { NONE, COLOR, IMAGE, VIDEO }

    /** The full bar/nav/splash/fullscreen/orientation preview derivation. */
    data class Display(
        val splash: SplashKind,
        val splashColor: String,
        val appName: String,
        val appNameColor: String,
        val appNamePosition: AppNamePosition?,
        val nameAnimation: String?,
        val barColor: String,
        val fullscreen: Boolean,
        val immersive: Boolean,
        val fullscreenToggle: Boolean,
        val orientation: Orientation,
        val pullToRefresh: Boolean,
        val bottomNav: Boolean,
        val splashImageUri: String?,
        val splashVideoUri: String?,
        val chrome: PreviewChrome.Spec,
    ) {
        /** True when any dark-mode chrome color is set, i.e. the toggle has
         *  something to show. */
        val hasDark: Boolean
            get() = chrome.statusBarColorDark.isNotBlank()
                || chrome.navBarColorDark.isNotBlank()
                || chrome.splashColorDark.isNotBlank()
    }

    /** Derive the Display preview from the form. */
    fun display(c: ApkConfig): Display {
        // Branch order sets the precedence. A disabled splash wins over any media, and a video
        // wins when both video and image are set. splashImageUri and splashVideoUri below are
        // nulled unless they match this choice.
        val splash = when {
            !c.enableSplash -> SplashKind.NONE
            c.splashVideoToPackage != null -> SplashKind.VIDEO
            c.splashImageToPackage != null -> SplashKind.IMAGE
            else -> SplashKind.COLOR
        }
        // The status bar falls back to the in-app bar color when unset or blank.
        return Display(
            splash = splash,
            splashColor = c.splashColor,
            appName = c.appName.trim(),
            appNameColor = c.appNameColor,
            appNamePosition = c.appNamePosition.takeIf {
                // The name position and animation only matter on a visible splash, so they are
                // null when splash is NONE.
                it != AppNamePosition.NONE && splash != SplashKind.NONE
            },
            nameAnimation = c.splashNameAnimation.takeIf {
                it != null && splash != SplashKind.NONE
            },
            barColor = c.statusBarColor?.takeIf { it.isNotBlank() } ?: c.appBarColor,
            fullscreen = c.enableFullscreen || c.enableImmersiveKiosk,
            immersive = c.enableImmersiveKiosk,
            fullscreenToggle = c.enableFullscreenToggle,
            orientation = when (c.screenOrientation) {
                ScreenOrientation.LANDSCAPE -> Orientation.LANDSCAPE
                ScreenOrientation.PORTRAIT -> Orientation.PORTRAIT
                ScreenOrientation.UNSPECIFIED -> Orientation.AUTO
            },
            pullToRefresh = c.enablePullToRefresh,
            bottomNav = c.enableBottomNav,
            splashImageUri = c.splashImageToPackage?.takeIf { splash == SplashKind.IMAGE },
            splashVideoUri = c.splashVideoToPackage?.takeIf { splash == SplashKind.VIDEO },
            chrome = PreviewChrome.Spec.of(c),
        )
    }

    // ---- Step 3 — Integrate -----------------------------------------------

    /** Features the Integrate step shows as enabled. */
    enum class Feature {
        BANNER_TOP, BANNER_BOTTOM, INTERSTITIAL, REWARDED, PAGE_ADS,
        APPMINT_PUSH, ONESIGNAL_PUSH, REMOVE_ADS_PURCHASE, IN_APP_PRODUCTS,
        DEEP_LINKS,
    }

    /**
     * Integrate view: the shown feature list. [deepLinkScheme] carries the
     * host of the Website URL: it is set exactly when [Feature.DEEP_LINKS]
     * is shown, null otherwise.
     */
    data class Integrate(
        val appName: String,
        val features: List<Feature>,
        val deepLinkScheme: String?,
    ) {
        /** The first shown banner feature, if any. */
        val banner: Feature?
            get() = features.firstOrNull {
                it == Feature.BANNER_TOP || it == Feature.BANNER_BOTTOM
            }

        /** Whether either push driver is on. */
        val push: Boolean
            get() = Feature.APPMINT_PUSH in features ||
                Feature.ONESIGNAL_PUSH in features
    }

    /** System permissions that show a runtime prompt. */
    enum class Prompt {
        NOTIFICATIONS, CAMERA, MICROPHONE, LOCATION,
        CONTACTS, CALENDAR,
        PHONE, SMS, CALL_LOG,
        STORAGE, NEARBY_DEVICES,
    }

    /** Silent mechanism — no system prompt. */
    enum class Silent { BIOMETRIC, FOLDER_ACCESS, SECURE_KEYS, VIBRATION, REMINDERS }

    /** Which key signs the build; [IMPORTED_KEY_MISSING] is an imported key
     *  without a fingerprint. */
    enum class Signing { OWN_KEY, SHARED_KEY, IMPORTED_KEY, IMPORTED_KEY_MISSING, NOT_CHOSEN }

    /** What this build will produce. */
    enum class Output { APK, AAB, IOS }

    /** Access view: app-name label, prompted system permissions, silent
     *  mechanisms, and the user-controlled app lock. */
    data class Access(
        val appName: String,
        val prompts: List<Prompt>,
        val silent: List<Silent>,
        val pinLock: Boolean,
    )

    /** Preview screen orientation. */
    enum class Orientation { PORTRAIT, LANDSCAPE, AUTO }

    /**
     * Finish summary: name, package, version (code), min SDK, icon state,
     * signing with the key fingerprint, and the output formats.
     */
    data class Finish(
        val appName: String,
        val packageName: String,
        val version: String,
        val versionCode: Int,
        val minSdk: Int,
        val customIcon: Boolean,
        val signing: Signing,
        val keyFingerprint: String?,
        val outputs: List<Output>,
    )

    /** Env view: one row per variable name. */
    data class Env(
        val rows: List<EnvRow>,
    )

    /** An env variable name and whether a non-blank value is set for it. */
    data class EnvRow(
        val name: String,
        val isSet: Boolean,
    )

    /** Derive the Access view from the form. */
    fun access(c: ApkConfig): Access {
        val p = c.permissions
        // Notifications prompt shows when push alerts, reminders, or a push
        // driver is on.
        val prompts = buildList {
            // Reminders need the notification prompt and also appear under silent mechanisms, so
            // one flag can show in both lists. Either push driver alone also triggers the prompt.
            if (p.notifications || p.reminders || c.enableAppMintPush || c.enableOneSignal) add(Prompt.NOTIFICATIONS)
            if (p.camera) add(Prompt.CAMERA)
            if (p.microphone) add(Prompt.MICROPHONE)
            // Fine and coarse location share a single prompt, as do contact read and write.
            if (p.locationFine || p.locationCoarse) add(Prompt.LOCATION)
            if (p.contacts || p.contactsWrite) add(Prompt.CONTACTS)
            if (p.calendar) add(Prompt.CALENDAR)
            if (p.phone) add(Prompt.PHONE)
            if (p.sms) add(Prompt.SMS)
            if (p.callLog) add(Prompt.CALL_LOG)
            if (p.storage) add(Prompt.STORAGE)
            if (p.bluetooth) add(Prompt.NEARBY_DEVICES)
        }
        val silent = buildList {
            if (p.biometric) add(Silent.BIOMETRIC)
            if (p.safFolderAccess) add(Silent.FOLDER_ACCESS)
            if (p.keystore) add(Silent.SECURE_KEYS)
            if (p.vibrate) add(Silent.VIBRATION)
            if (p.reminders) add(Silent.REMINDERS)
        }
        return Access(c.appName.trim(), prompts, silent, c.enablePinLock)
    }

    /** Derive the Env view: distinct names, each marked set when [values]
     *  holds a non-blank value for it. */
    fun env(names: Collection<String>, values: Map<String, String>): Env =
        Env(names.distinct().map { EnvRow(it, !values[it].isNullOrBlank()) })

    /** Derive the Finish summary from the form and the resolved signing and
     *  format choices. [androidToo] false leaves out the APK / AAB outputs.
     *  An imported key without a fingerprint reports
     *  [Signing.IMPORTED_KEY_MISSING]. */
    fun finish(
        c: ApkConfig,
        signing: Signing,
        importedSha256: String?,
        aab: Boolean,
        ios: Boolean,
        androidToo: Boolean = true,
    ): Finish {
        var resolvedSigning = signing
        // An imported key with a null or blank fingerprint is downgraded. Because keyFingerprint
        // is only filled when the resolved signing is IMPORTED_KEY, it is null for the MISSING
        // case and for every other signing choice.
        if (resolvedSigning == Signing.IMPORTED_KEY && importedSha256.isNullOrBlank()) {
            resolvedSigning = Signing.IMPORTED_KEY_MISSING
        }
        // APK always precedes AAB, and AAB is only listed when androidToo is true. If androidToo
        // and ios are both false, the list is empty.
        val outputs = buildList {
            if (androidToo) {
                add(Output.APK)
                if (aab) add(Output.AAB)
            }
            if (ios) add(Output.IOS)
        }
        return Finish(
            appName = c.appName.trim(),
            packageName = c.packageName.trim(),
            version = c.appVersion.trim(),
            versionCode = c.versionCode,
            minSdk = c.minSdk,
            customIcon = !c.customIconUri.isNullOrBlank(),
            signing = resolvedSigning,
            keyFingerprint = importedSha256
                ?.takeIf { resolvedSigning == Signing.IMPORTED_KEY }
                ?.let { shortSha(it) },
            outputs = outputs,
        )
    }

    /**
     * Middle-truncate a key SHA: keep the first three and last two `:`
     * segments. Values of six segments or fewer come back trimmed.
     */
    fun shortSha(sha: String): String {
        // Empty segments from leading, trailing or doubled colons are dropped before counting, so
        // "AA::BB" counts as two parts.
        val parts = sha.trim().split(':').filter { it.isNotEmpty() }
        // The short case returns the trimmed input, not the filtered parts, so empty segments
        // survive there. A value with no colons counts as one part and comes back whole. A
        // 32-segment fingerprint becomes "AA:BB:CC…YY:ZZ".
        if (parts.size <= 6) return sha.trim()
        return parts.take(3).joinToString(":") + "…" + parts.takeLast(2).joinToString(":")
    }

    /** Integrate feature list from the form. */
    fun integrate(c: ApkConfig): Integrate {
        var deepLinkHost: String? = null
        // List order is the display order. At most one banner is added here, so the banner
        // getter's firstOrNull finds that one.
        val shown = buildList {
            if (c.enableAds) {
                // Developer-controlled ads replace the banner, interstitial and rewarded entries
                // with PAGE_ADS. The remove-ads purchase is only listed while ads are enabled,
                // whichever control mode is used.
                if (c.adControl == "developer") {
                    add(Feature.PAGE_ADS)
                } else {
                    when (c.adPlacement) {
                        AdPlacement.TOP -> add(Feature.BANNER_TOP)
                        AdPlacement.BOTTOM -> add(Feature.BANNER_BOTTOM)
                        AdPlacement.NONE -> {}
                    }
                    if (c.enableInterstitial) add(Feature.INTERSTITIAL)
                    if (c.enableRewardAd) add(Feature.REWARDED)
                }
                if (c.enableIap) add(Feature.REMOVE_ADS_PURCHASE)
            }
            if (c.enableAppMintPush) add(Feature.APPMINT_PUSH)
            if (c.enableOneSignal) add(Feature.ONESIGNAL_PUSH)
            if (c.enableIapCatalog) add(Feature.IN_APP_PRODUCTS)
            // Deep links: shown only when the toggle is on AND the Website
            // URL has a non-empty host.
            val host = runCatching { URI(c.websiteUrl.trim()).host }
                .getOrNull()
            // runCatching turns a URISyntaxException into null. A URL without a scheme, such as
            // "example.com", parses as a bare path with a null host, so deep links stay hidden
            // even when enabled.
            deepLinkHost = if (
                host != null && c.enableDeepLinks && host.isNotEmpty()
            ) host else null
            if (deepLinkHost != null) add(Feature.DEEP_LINKS)
        }
        return Integrate(
            appName = c.appName.trim(),
            features = shown,
            deepLinkScheme = deepLinkHost,
        )
    }
}

package com.dorletec.generator

import android.R
import app.core.AdMobConfig
import app.core.AdNetwork
import app.core.AdPlacement
import app.core.ApkFeatureChecks
import app.core.ApkGenerationRules

/**
 * Writes the children of the application element. Conditional blocks are skipped entirely when
 * their config check fails, and the rest are written in the fixed order shown.
 */
object ManifestWriter {

    /**
     * Typed forms of attribute values. CRef carries a resource id, CStr text, CBool a boolean, and
     * CHex and CInt an integer.
     */
    data class CRef(val id: Int) : AttrValue()
    data class CStr(val v: String) : AttrValue()
    data class CBool(val v: Boolean) : AttrValue()
    data class CHex(val v: Int) : AttrValue()
    data class CInt(val v: Int) : AttrValue()

    // ---------------------------------------------------------------------
    // Section writers
    // ---------------------------------------------------------------------

    fun writeApplicationElement(
        config: ApkConfig,
        ids: TemplateResourceIds,
        orientation: Int,
        writer: XmlElementWriter
    ) {
        writer.writeStartElement(3, "application")
        /**
         * Each writeAttribute call passes the value twice: as display text and as a typed
         * AttrValue, alongside the framework attribute id. Both forms must always agree. The label
         * uses the raw app name, not a string resource reference.
         */
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "label", config.appName, R.attr.label, CStr(config.appName))
        /**
         * The icon and theme attributes point at resource ids taken from the template, so they
         * must match the resource table packaged with this manifest.
         */
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "icon", "@mipmap/ic_launcher", R.attr.icon, CRef(ids.iconLauncher))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "roundIcon", "@mipmap/ic_launcher_round", R.attr.roundIcon, CRef(ids.iconLauncherRound))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "allowBackup", "true", R.attr.allowBackup, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "supportsRtl", "true", R.attr.supportsRtl, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "usesCleartextTraffic", "true", R.attr.usesCleartextTraffic, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@style/Theme.DorleTec", R.attr.theme, CRef(ids.themeTemplate))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "requestLegacyExternalStorage", "true", R.attr.requestLegacyExternalStorage, CBool(true))

        /**
         * The banner reference is written only for TV builds, so ids.tvBanner is read only in that
         * case.
         */
        if (ApkFeatureChecks.isAndroidTvEnabled(config)) {
            writer.writeAttribute("http://schemas.android.com/apk/res/android", "banner", "@drawable/appmint_tv_banner", R.attr.banner, CRef(ids.tvBanner))
        }

        // Google Play services / ML Kit metadata
        writeMetaDataEntry(writer, "com.google.android.gms.version", intValue = 12451000)
        val mlKitDeps = ApkFeatureChecks.getTextRecognitionConfig(config)
        /**
         * A blank text-recognition config writes no DEPENDENCIES entry at all, not an empty one.
         */
        if (mlKitDeps.isNotBlank()) {
            writeMetaDataEntry(writer, "com.google.mlkit.vision.DEPENDENCIES", mlKitDeps)
        }
        /**
         * The ads application id is written whatever the ads settings are. Only the optimization
         * flags below depend on isAdsEnabled.
         */
        writeMetaDataEntry(writer, "com.google.android.gms.ads.APPLICATION_ID", AdMobConfig.resolveAppId(config))
        if (AdMobConfig.isAdsEnabled(config)) {
            for (flag in AdMobConfig.getOptimizationFlags()) {
                writeMetaDataEntry(writer, flag, flag = true)
            }
        }
        /**
         * This is the same condition that gates writeOneSignalComponents further down. If either
         * copy changes, the metadata and the components can fall out of step.
         */
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            writeMetaDataEntry(writer, "onesignal_app_id", config.oneSignalAppId)
            writeMetaDataEntry(writer, "onesignal_google_project_number", "REMOTE")
            writeMetaDataEntry(writer, "com.onesignal.suppressLaunchURLs", flag = true)
        }

        // IAP billing proxy activities
        if (isIapRequired(config)) {
            writeMetaDataEntry(writer, "com.google.android.play.billingclient.version", "9.1.0")
            for (proxyClass in listOf(
                "com.android.billingclient.api.ProxyBillingActivity",
                "com.android.billingclient.api.ProxyBillingActivityV2"
            )) {
                // Both proxy billing activities are declared together and only when IAP is
                // required, with the billing version entry just above.
                writer.writeMessage(5) { writeProxyBillingActivity(proxyClass, this) }
            }
        }

        // Additional meta-data entries
        for (entry in FirebaseManifestEntries.buildMetaData(config)) {
            // A non-null flag takes precedence and any value is ignored. A null value with no flag
            // becomes an empty string, so the entry is still written.
            if (entry.flag != null) {
                writeMetaDataEntry(writer, entry.name, flag = entry.flag)
            } else {
                writeMetaDataEntry(writer, entry.name, entry.value ?: "")
            }
        }
        // Additional components
        for (component in FirebaseManifestEntries.buildComponents(config, ids)) {
            writeKeyedElement(writer, component)
        }

        writer.writeMessage(5) { writeMainActivityNode(orientation, ids, config, this) }

        writer.writeEntries(config, ids)

        // PIN lock activity is always declared
        writer.writeActivityEntry("com.dorletec.template.PinLockActivity", false, 1, ids.themeTemplate)

        writer.writeMessage(5) { wrapWebViewActivity(orientation, ids, config, this) }

        writer.writeMessage(5) { writeProviderGroup(config, ids, this) }

        /**
         * The notification sound group is written only when the config needs permissions.
         */
        if (ApkGenerationRules.needsPermissions(config)) {
            writer.writeMessage(5) { writeNotificationSoundGroup(config, this) }
        }

        writer.writeMessage(5) { writeHiddenActivityGroup(ids, this) }

        writer.writeMessage(5) { writeCredentialServiceEntry(this) }

        // Browser controller wrapper (Capacitor browser plugin)
        writer.writeMessage(5) { writeBrowserControllerWrapper(this) }

        writer.writeMessage(5) { wrapLoadingActivity(this) }

        writer.writeMessage(5) { writeCameraActivities(this) }

        writer.writeMessage(5) { writeOpenPhotoPickerGroup(this) }

        writer.writeMessage(5) { writeMetadataHolderGroup(this) }

        writer.writeMessage(5) { writeMainGroup(config, ids, this) }

        writer.writeMessage(5) { writeFileViewerProviderEntry(config, ids, this) }

        writer.writeMessage(5) { writePlayCoreActivityEntry(ids, this) }

        writeServiceBlocks(writer, config)

        // AdMob components
        if (config.enableAds &&
            (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH) &&
            (config.adPlacement != AdPlacement.NONE || config.enableInterstitial || config.enableRewardAd || config.adControl == "developer")
        ) {
            writer.writeMessage(5) { writeAdActivityEntry(this) }
            // Provider authorities must be unique across installed apps, so the authority is built
            // from the generated package name rather than a fixed string.
            writer.writeProviderEntry("com.google.android.gms.ads.MobileAdsInitProvider", config.packageName + ".mobileadsinitprovider", 100)
            writer.writeMessage(5) { writeAdServices(this) }

            // Unity Ads activities
            data class AdActivity(val name: String, val hwAccelerated: Boolean, val theme: Int)
            // The Unity Ads activities are declared only inside the AdMob branch. With ads on but
            // AdMob not selected, none of them is written.
            val adActivityConfigs = listOf(
                AdActivity("com.unity3d.services.ads.adunit.AdUnitActivity", true, android.R.style.Theme_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity", false, android.R.style.Theme_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitTransparentActivity", true, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity", false, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.ads.adplayer.FullScreenWebViewDisplay", true, android.R.style.Theme_NoTitleBar_Fullscreen)
            )
            // Activities are written in list order, one nested block each.
            for (activity in adActivityConfigs) {
                writer.writeMessage(5) {
                    writeActivityNode(activity.name, activity.hwAccelerated, activity.theme, this)
                }
            }
            writer.writeMessage(5) { writeNotificationActivityNode(this) }
        }

        // OneSignal components
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            writeOneSignalComponents(writer, config, ids)
        }

        // AppMint push (only when OneSignal is not active)
        if (config.enableAppMintPush && !config.enableOneSignal) {
            writeTopLevelBlocks(writer, config)
        }

        // Reminders / local notifications
        if (config.permissions.reminders) {
            // Alarm components depend only on the reminders permission. Local notification
            // components below are gated separately by needsPushServices, so either set can appear
            // without the other.
            writeAlarmComponents(writer, config.permissions.alarmClock)
        }
        if (ApkGenerationRules.needsPushServices(config)) {
            writeLocalNotificationComponents(writer, config, ids)
        }

        writeComponentEntries(writer, config)
        writeIdBlock(writer, ids)
        writeConditionalComponents(writer, config, ids)
        writeServicesAndReceivers(writer, config)
    }

    // ---------------------------------------------------------------------
    // Element and intent-filter child writers
    // ---------------------------------------------------------------------

    fun writeMimeType(mimeType: String, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "mimeType", mimeType, R.attr.mimeType, CStr(mimeType))
    }

    fun writeHealthRationaleAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE", R.attr.name, CStr("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))
    }

    fun writeOneSignalUpgradeReceiver(writer: XmlElementWriter) {
        writer.writeStartElement(3, "receiver")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.onesignal.notifications.receivers.UpgradeReceiver", R.attr.name, CStr("com.onesignal.notifications.receivers.UpgradeReceiver"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        // Exported as true, with an intent filter holding only MY_PACKAGE_REPLACED.
        writer.child("intent-filter") { writeUpgradeReceiverIntentFilter(this) }
    }

    fun writeBootCompletedAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.BOOT_COMPLETED", R.attr.name, CStr("android.intent.action.BOOT_COMPLETED"))
    }

    fun writeWidgetProviderMetaData(ids: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.appwidget.provider", R.attr.name, CStr("android.appwidget.provider"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "resource", "@xml/appwright_widget_info", R.attr.resource, CRef(ids.widgetInfo))
    }

    fun writeProxyBillingActivity(activityName: String, writer: XmlElementWriter) {
        // The activity element is written inside its own nested block, like the other wrapper
        // functions here.
        writer.writeMessage(1) { writeProxyBillingActivityElement(activityName, this) }
    }

    fun writeMimeTypeIntentFilter(mimeTypes: List<String>, action: String, writer: XmlElementWriter) {
        writer.child("action") { writeFilterAction(action, this) }
        writer.child("category") { writeDefaultCategory(this) }
        // One data child per MIME type. An empty list yields a filter with only the action and the
        // DEFAULT category.
        for (mimeType in mimeTypes) {
            writer.child("data") { writeFilterMimeType(mimeType, this) }
        }
    }

    fun writeHealthPermissionUsageAlias(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeHealthPermissionUsageAliasElement(this) }
    }

    fun writeUpgradeReceiverIntentFilter(writer: XmlElementWriter) {
        writer.child("action") { writeUpgradeReceiverAction(this) }
    }

    fun writeQuickBootAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.QUICKBOOT_POWERON", R.attr.name, CStr("android.intent.action.QUICKBOOT_POWERON"))
    }

    fun writeProxyBillingActivityElement(activityName: String, writer: XmlElementWriter) {
        writer.writeStartElement(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", activityName, R.attr.name, CStr(activityName))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "false", R.attr.exported, CBool(false))
        // The text "0x05B0" and CHex(1456) are the same number (5*256 + 11*16 = 1456), so if one
        // changes the other must change too.
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "configChanges", "0x05B0", R.attr.configChanges, CHex(1456))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
    }

    fun writeFilterAction(action: String, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", action, R.attr.name, CStr(action))
    }

    fun writeHealthPermissionUsageAliasElement(writer: XmlElementWriter) {
        writer.writeStartElement(3, "activity-alias")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.dorletec.template.HealthPermissionUsageActivity", R.attr.name, CStr("com.dorletec.template.HealthPermissionUsageActivity"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        // targetActivity must name an activity declared in this same manifest, or the alias cannot
        // resolve.
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "targetActivity", "com.dorletec.template.HealthPermissionsRationaleActivity", R.attr.targetActivity, CStr("com.dorletec.template.HealthPermissionsRationaleActivity"))
        // The alias is exported, but only callers holding START_VIEW_PERMISSION_USAGE may start
        // it.
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "permission", "android.permission.START_VIEW_PERMISSION_USAGE", R.attr.permission, CStr("android.permission.START_VIEW_PERMISSION_USAGE"))
        writer.child("intent-filter") { writeHealthPermissionUsageIntentFilter(this) }
    }

    fun writeUpgradeReceiverAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.MY_PACKAGE_REPLACED", R.attr.name, CStr("android.intent.action.MY_PACKAGE_REPLACED"))
    }

    fun writePackageReplacedAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.MY_PACKAGE_REPLACED", R.attr.name, CStr("android.intent.action.MY_PACKAGE_REPLACED"))
    }

    fun writeBrowserControllerWrapper(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeBrowserControllerActivity(this) }
    }

    fun writeDefaultCategory(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    fun writeHealthPermissionUsageIntentFilter(writer: XmlElementWriter) {
        writer.child("action") { writeViewPermissionUsageAction(this) }
        writer.child("category") { writeHealthPermissionsCategory(this) }
    }

    fun writeTrampolineActivity(activityName: String, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeTrampolineActivityElement(activityName, this) }
    }

    fun writeTimezoneChangedAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.TIMEZONE_CHANGED", R.attr.name, CStr("android.intent.action.TIMEZONE_CHANGED"))
    }

    fun writeBrowserControllerActivity(writer: XmlElementWriter) {
        writer.writeStartElement(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.capacitorjs.plugins.browser.BrowserControllerActivity", R.attr.name, CStr("com.capacitorjs.plugins.browser.BrowserControllerActivity"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "false", R.attr.exported, CBool(false))
        // The text "2" and CInt(2) must match.
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "launchMode", "2", R.attr.launchMode, CInt(2))
    }

    fun writeFilterMimeType(mimeType: String, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "mimeType", mimeType, R.attr.mimeType, CStr(mimeType))
    }

    fun writeViewPermissionUsageAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW_PERMISSION_USAGE", R.attr.name, CStr("android.intent.action.VIEW_PERMISSION_USAGE"))
    }

    fun writeTrampolineActivityElement(activityName: String, writer: XmlElementWriter) {
        writer.writeStartElement(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", activityName, R.attr.name, CStr(activityName))
        // Exported so other apps can launch it. excludeFromRecents and noHistory keep it out of
        // the recents list and the back stack once it finishes.
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "excludeFromRecents", "true", R.attr.excludeFromRecents, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "noHistory", "true", R.attr.noHistory, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "taskAffinity", "", R.attr.taskAffinity, CStr(""))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
    }

    fun writeTimeSetAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.TIME_SET", R.attr.name, CStr("android.intent.action.TIME_SET"))
    }
}

package com.dorletec.generator

import android.content.pm.ActivityInfo
import app.core.AdNetwork
import app.core.ApkFeatureChecks
import app.core.HealthDataTypes
import app.core.ScreenOrientation
import com.dorletec.generator.FirebaseManifestEntries.ManifestComponent
import java.io.ByteArrayOutputStream

object ManifestWriter {

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    fun writeCameraLoadingActivity(element: XmlElementWriter) {
        element.writeMessage(1) {
            writeString(3, "activity")
            writeAttribute(ANDROID_NS, "theme", "@android:style/Theme.Translucent.NoTitleBar.Fullscreen",
                android.R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen))
            writeAttribute(ANDROID_NS, "name", "io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity",
                android.R.attr.name, CStr("io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity"))
        }
    }

    fun addActivityTemplate(orientationValue: Int, ids: TemplateResourceIds, config: ApkConfig, element: XmlElementWriter) {
        val wrapperName = "com.dorletec.template.WebViewActivity"
        element.writeMessage(1) {
            writeString(3, "activity")
            writeAttribute(ANDROID_NS, "name", wrapperName, android.R.attr.name, CStr(wrapperName))
            writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
            writeAttribute(ANDROID_NS, "resizeableActivity", "true", android.R.attr.resizeableActivity, CBool(true))
            // The textual value is the number itself, e.g. 1 for portrait, 0 for landscape and -1
            // for unspecified.
            writeAttribute(ANDROID_NS, "screenOrientation", orientationValue.toString(),
                android.R.attr.screenOrientation, CInt(orientationValue))
            val themeUsed = ids.selectTheme(config)
            // The resource form must match the id passed to CRef; it is chosen by comparing the
            // selected theme with the fullscreen one, so any other theme is labelled with the
            // plain template style.
            writeAttribute(ANDROID_NS, "theme",
                if (themeUsed == ids.fullscreenTheme) "@style/Theme.DorleTec.Template.Fullscreen" else "@style/Theme.DorleTec.Template",
                android.R.attr.theme, CRef(themeUsed))
            // keyboardHidden | orientation | screenLayout | uiMode | screenSize | smallestScreenSize
            writeAttribute(ANDROID_NS, "configChanges", "0x0FA0", android.R.attr.configChanges, CHex(0x0FA0))
            // adjustResize
            writeAttribute(ANDROID_NS, "windowSoftInputMode", "adjustResize", android.R.attr.windowSoftInputMode, CHex(0x10))
            if (config.enablePipMode) {
                writeAttribute(ANDROID_NS, "supportsPictureInPicture", "true", android.R.attr.supportsPictureInPicture, CBool(true))
            }
        }
    }

    fun writeHealthPermissionsCategory(element: XmlElementWriter) {
        element.writeAttribute(ANDROID_NS, "name", "android.intent.category.HEALTH_PERMISSIONS", android.R.attr.name,
            CStr("android.intent.category.HEALTH_PERMISSIONS"))
    }

    fun writeExactAlarmStateChangedAction(element: XmlElementWriter) {
        element.writeAttribute(ANDROID_NS, "name", "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED",
            android.R.attr.name, CStr("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"))
    }

    fun XmlElementWriter.writeCustomActivity(name: String, exported: Boolean, orient: Int, themeRef: Int) {
        writeMessage(5) { writeCustomActivityGroup(name, exported, orient, themeRef, this) }
    }

    fun XmlElementWriter.writeLauncherAliases(config: ApkConfig, ids: TemplateResourceIds) {
        for (alias in LauncherAliasPlanner.planAliases(config, ids.launcherIcon, ids.launcherRoundIcon)) {
            writeMessage(5) { writeAliasGroup(config, alias, this) }
        }
    }

    fun XmlElementWriter.writeJobService(name: String) {
        writeMessage(5) { writeJobServiceGroup(name, this) }
    }

    fun XmlElementWriter.writeIntentFilter() {
        writeElement("intent-filter") { writeMainIntentFilter(this) }
    }

    fun XmlElementWriter.writeInitOrderProvider(name: String, authorities: String, initOrder: Int) {
        writeMessage(5) { writeInitOrderProviderEntry(name, authorities, initOrder, this) }
    }

    fun XmlElementWriter.writeAttribute(ns: String, name: String, value: String, resId: Int, compiled: AttrValue) {
        writeMessage(4) { writeNodeBody(ns, name, value, resId, compiled, this) }
    }

    fun XmlElementWriter.writeReceiver(name: String) {
        writeElement("receiver") { writeExportedName(name, this) }
    }

    /**
     * Within a node, field 3 holds the tag, field 4 each attribute and field 5 each child, and the
     * namespace declaration is written first as field 1.
     */
    fun writeManifest(manifest: XmlElementWriter, config: ApkConfig, ids: TemplateResourceIds) {
        manifest.writeMessage(1) { writeNamespaceDecl(this) }
        manifest.writeString(3, "manifest")
        // The package attribute is written with no namespace and resource id 0, unlike the
        // android: attributes after it.
        manifest.writeAttribute("", "package", config.packageName, 0, CStr(config.packageName))
        manifest.writeAttribute(ANDROID_NS, "versionCode", config.versionCode.toString(),
            android.R.attr.versionCode, CInt(config.versionCode))
        manifest.writeAttribute(ANDROID_NS, "versionName", config.appVersion,
            android.R.attr.versionName, CStr(config.appVersion))

        manifest.writeElement("uses-sdk") { writeSdkVersions(config, this) }

        // Each feature here is declared with required set to false so that devices lacking it can
        // still install the app.
        manifest.writeUsesFeature("android.software.leanback", false)
        manifest.writeUsesFeature("android.hardware.touchscreen", false)
        if (config.permissions.camera) {
            manifest.writeUsesFeature("android.hardware.camera", false)
        }
        if (config.permissions.microphone) {
            manifest.writeUsesFeature("android.hardware.microphone", false)
        }
        if (config.permissions.locationFine || config.permissions.locationCoarse) {
            manifest.writeUsesFeature("android.hardware.location", false)
        }
        if (config.permissions.locationFine) {
            // GPS is declared only for fine location; coarse location alone declares just the
            // general location feature.
            manifest.writeUsesFeature("android.hardware.location.gps", false)
        }
        if (config.permissions.nfc) {
            manifest.writeUsesFeature("android.hardware.nfc", false)
        }

        for (permission in AppPermissions.getRequiredPermissions()) {
            manifest.writeUsesPermission(permission)
        }
        for (permission in AppPermissions.getPermissionsFor(config)) {
            manifest.writeUsesPermission(permission)
        }
        if (BillingManifestEntries.isIapRequired(config)) {
            manifest.writeUsesPermission("com.android.vending.BILLING")
        }
        for (permission in FirebaseManifestEntries.buildPermissions(config)) {
            manifest.writeUsesPermission(permission)
        }
        for (permission in config.permissions.listPermissions()) {
            manifest.writeUsesPermission(
                permission,
                maxSdk = config.permissions.getMaxSdkFor(permission),
                permFlags = config.permissions.getFlagsFor(permission),
            )
        }
        for (permission in ApkFeatureChecks.getHealthPermissions(config)) {
            manifest.writeUsesPermission(permission)
        }
        if (config.enableOneSignal) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
            manifest.writeElement("permission") { writePermission(config, this) }
            // The C2D_MESSAGE name is built from the package, so "com.example.app" gives
            // "com.example.app.permission.C2D_MESSAGE".
            for (permission in listOf(
                "${config.packageName}.permission.C2D_MESSAGE",
                "android.permission.WAKE_LOCK",
                "com.google.android.c2dm.permission.RECEIVE",
                "android.permission.RECEIVE_BOOT_COMPLETED",
            )) {
                manifest.writeUsesPermission(permission)
            }
        }

        // When OneSignal is on, its block above already declares POST_NOTIFICATIONS, WAKE_LOCK and
        // the c2dm RECEIVE permission, so these are skipped to avoid writing them twice.
        if (config.enableAppMintPush && !config.enableOneSignal) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
            manifest.writeUsesPermission("android.permission.WAKE_LOCK")
            manifest.writeUsesPermission("com.google.android.c2dm.permission.RECEIVE")
        }

        // POST_NOTIFICATIONS is declared once, by the first feature that needs it.
        if (config.enableMediaNotification && !config.enableOneSignal && !config.enableAppMintPush) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
        }

        // This is the last feature in the POST_NOTIFICATIONS chain and must exclude every feature
        // above that already declared it.
        if ((config.permissions.notifications || config.permissions.reminders)
            && !config.enableOneSignal && !config.enableAppMintPush && !config.enableMediaNotification
        ) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
        }

        if (config.permissions.reminders) {
            manifest.writeUsesPermission(
                "android.permission.SCHEDULE_EXACT_ALARM",
                maxSdk = config.permissions.getMaxSdkFor("android.permission.SCHEDULE_EXACT_ALARM"),
            )
            if (config.permissions.useExactAlarm) {
                manifest.writeUsesPermission("android.permission.USE_EXACT_ALARM")
            }
            // OneSignal already declares RECEIVE_BOOT_COMPLETED, so it is written here only when
            // OneSignal is off.
            if (!config.enableOneSignal) {
                manifest.writeUsesPermission("android.permission.RECEIVE_BOOT_COMPLETED")
            }
            manifest.writeUsesPermission("android.permission.USE_FULL_SCREEN_INTENT")
        }

        // Admob permission.
        if (config.enableAds && (config.adNetwork == AdNetwork.ADMOB ||
                config.adNetwork == AdNetwork.BOTH)) {
            manifest.writeUsesPermission("com.google.android.gms.permission.AD_ID")
            for (permission in listOf(
                "android.permission.ACCESS_ADSERVICES_AD_ID",
                "android.permission.ACCESS_ADSERVICES_ATTRIBUTION",
                "android.permission.ACCESS_ADSERVICES_TOPICS",
            )) {
                manifest.writeUsesPermission(permission)
            }
        }

        for (permission in ManifestComponents.unrequiredPermissions(config)) {
            manifest.writeUsesPermission(permission)
        }

        // The main activity and queries are written after all permissions, so they follow the
        // uses-permission elements in the output.
        manifest.addMainActivity(config, ids)
        manifest.addMainQueries(config)
    }

    fun XmlElementWriter.writeService(name: String, enabled: Boolean? = null) {
        writeMessage(5) { writeEnabledEntry(name, enabled, this) }
    }

    fun XmlElementWriter.writeUsesPermission(name: String, maxSdk: Int? = null, permFlags: Int? = null) {
        writeElement("uses-permission") { writeUsesPermissionEntry(name, maxSdk, permFlags, this) }
    }

    fun XmlElementWriter.writeMetaData(
        name: String,
        str: String? = null,
        ref: Int? = null,
        intVal: Int? = null,
        boolVal: Boolean? = null,
    ) {
        writeElement("meta-data") { writeMetaValue(name, boolVal, str, intVal, ref, this) }
    }

    fun XmlElementWriter.writeWorkManagerEntries(config: ApkConfig) {
        writeMessage(5) { writeProviderNode(config, this) }
        writeMessage(5) { writeJobServiceNode(this) }
        writeService("androidx.work.impl.background.systemalarm.SystemAlarmService")
        writeService("androidx.work.impl.foreground.SystemForegroundService")
        writeMessage(5) { writeReceiverList(this) }
        writeMessage(5) { writeRescheduleReceiverList(this) }
        writeMessage(5) { writeConstraintProxySection(this) }
        writeMessage(5) { writeMultiInstanceServiceSection(this) }
        // The unnamed receiver section is added only when background work is enabled; the other
        // WorkManager entries are always written.
        if (config.permissions.backgroundWork) {
            writeMessage(5) { writeUnnamedReceiverSection(this) }
        }
    }

    fun XmlElementWriter.writeComponents(config: ApkConfig) {
        val components = ManifestComponents
        val background = components.backgroundConfigFor(config)
        for (component in components.buildComponents(config)) {
            writeMessage(5) { writeComponentNode(component, background, this) }
        }
    }

    fun XmlElementWriter.addMainQueries(config: ApkConfig) {
        writeElement("queries") { writeQueries(config, this) }
    }

    fun XmlElementWriter.writePluginEntries(config: ApkConfig) {
        writeMessage(5) { writeBarcodeActivityNode(this) }
        writeMessage(5) { writeDocumentScannerNode(this) }
        writeMessage(5) { writeProviderList(config, this) }
        writeMessage(5) { writeServiceList(this) }
        writeMessage(5) { writeMetadataServiceList(this) }
    }

    /**
     * Every element written this way becomes a field-5 child of the current node, with the tag and
     * its contents built by writeNestedBlock.
     */
    fun XmlElementWriter.writeElement(tag: String, block: XmlElementWriter.() -> Unit) {
        writeMessage(5) { writeNestedBlock(tag, block, this) }
    }

    fun XmlElementWriter.writeLocalNotifications(config: ApkConfig, ids: TemplateResourceIds) {
        for (className in listOf(
            "com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher",
            "com.capacitorjs.plugins.localnotifications.NotificationDismissReceiver",
        )) {
            writeMessage(5) { writeNamedReceiverList(className, this) }
        }
        writeMessage(5) { writeLocalNotificationReceiverList(this) }
        writeMessage(5) { writeLocalNotificationsSection(config, ids, this) }
    }

    fun buildManifest(config: ApkConfig, ids: TemplateResourceIds): ByteArray =
        encodeMessage { writeApplicationChildren(config, ids, this) }

    /**
     * Each call uses a fresh writer, so the returned bytes hold only what the block wrote, with no
     * outer key or length.
     */
    fun encodeMessage(block: XmlElementWriter.() -> Unit): ByteArray {
        val writer = XmlElementWriter()
        writer.block()
        return writer.toByteArray()
    }

    fun XmlElementWriter.writePushServiceEntries(config: ApkConfig) {
        writeMessage(5) { writeApplicationNode(this) }
        writeMessage(5) { writeAppMintServiceSection(this) }
        writeMessage(5) { addProviderBlock(config, this) }
        writeMessage(5) { addFirebaseServiceBlock(this) }
    }

    fun XmlElementWriter.writeUsesFeature(name: String, required: Boolean) {
        writeElement("uses-feature") { writeRequiredNamed(name, required, this) }
    }

    fun XmlElementWriter.addOneSignal(config: ApkConfig, ids: TemplateResourceIds) {
        writeMessage(5) { writeFcmReceiverSection(config, this) }
        writeReceiver("com.onesignal.notifications.receivers.NotificationDismissReceiver")
        writeMessage(5) { addBootReceiverBlock(this) }
        writeMessage(5) { addActivityBlock(this) }
        for (name in listOf(
            "com.onesignal.notifications.activities.NotificationOpenedActivity",
            "com.onesignal.notifications.activities.NotificationOpenedActivityAndroid22AndOlder",
        )) {
            writeMessage(5) { writeActivityWrapper(name, this) }
        }
        // The activity element sits in field 1 of a field-5 child, the same nesting the other
        // child helpers produce.
        writeMessage(5) {
            writeMessage(1) {
                writeString(3, "activity")
                writeAttribute(ANDROID_NS, "name", "com.onesignal.core.activities.PermissionsActivity",
                    android.R.attr.name, CStr("com.onesignal.core.activities.PermissionsActivity"))
                writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
                writeAttribute(ANDROID_NS, "theme", "@style/OneSignal.Theme.Translucent",
                    android.R.attr.theme, CRef(ids.oneSignalPermissionsTheme))
            }
        }
        writeJobService("com.onesignal.core.services.SyncJobService")
        writeJobService("com.onesignal.SyncJobService")
        writeMessage(5) { writeReceiverGroup(this) }
        writeMessage(5) { writeMessagingServiceGroup(this) }
        writeMessage(5) { writeFirebaseInitProviderEntry(config, this) }
        writeMessage(5) { writeFirebaseComponentServiceEntry(this) }
    }

    fun XmlElementWriter.writeFirebaseComponent(entry: ManifestComponent) {
        writeElement(entry.tag) { writeActivity(entry, this) }
    }

    fun XmlElementWriter.writeReminderEntries(alarmClock: Boolean) {
        writeMessage(5) { addReminderAlarmBlock(this) }
        writeMessage(5) { addReminderBootBlock(this) }
        // The alarm ring service is added only for alarm-clock reminders; the alarm and boot
        // receivers are always written.
        if (alarmClock) {
            writeMessage(5) {
                writeMessage(1) { writeAlarmRingService(this) }
            }
        }
    }

    fun XmlElementWriter.writeWidgetReceiver(ids: TemplateResourceIds) {
        writeMessage(5) { addWidgetReceiverBlock(ids, this) }
    }

    fun XmlElementWriter.addHealthConnect(config: ApkConfig, ids: TemplateResourceIds) {
        // Nothing at all is written for Health Connect unless the config has health permissions.
        if (!ApkFeatureChecks.hasHealthPermissions(config)) {
            return
        }
        val healthTypes = HealthDataTypes
        writeMessage(5) { addRationaleActivityBlock(ids, this) }
        writeMessage(5) { writeHealthPermissionAlias(this) }
        writeMessage(5) {
            writeMessage(1) { writeHealthDataService(this) }
        }
    }

    fun XmlElementWriter.addMainActivity(config: ApkConfig, ids: TemplateResourceIds) {
        // Used as an expression with no else branch, so adding a ScreenOrientation value fails to
        // compile until it is mapped here.
        val orientationValue = when (config.screenOrientation) {
            ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ScreenOrientation.UNSPECIFIED -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        writeMessage(5) { addTemplateBlock(config, ids, orientationValue, this) }
    }

    /** Compiled value of a manifest attribute. */
    sealed class AttrValue

    data class CBool(val v: Boolean) : AttrValue()

    data class CHex(val v: Int) : AttrValue()

    data class CInt(val v: Int) : AttrValue()

    data class CRef(val id: Int) : AttrValue()

    data class CStr(val v: String) : AttrValue()

    // Protobuf-style wire encoding: a field key, then a varint or a length-delimited payload.
    class XmlElementWriter {
        val out = ByteArrayOutputStream()

        fun toByteArray(): ByteArray = out.toByteArray()

        /**
         * Wire type 0 with a one-byte payload of 1 or 0.
         */
        fun writeBool(fn: Int, v: Boolean) {
            writeVarint((fn shl 3).toLong())
            writeVarint(if (v) 1L else 0L)
        }

        /**
         * The Int is sign-extended to Long before encoding, so a negative value such as -1 takes
         * ten bytes rather than five.
         */
        fun writeInt32(fn: Int, v: Int) {
            writeVarint((fn shl 3).toLong())
            writeVarint(v.toLong())
        }

        /**
         * The child is encoded into its own buffer first because the length prefix must precede
         * the payload and is only known once the block has finished. An empty block still emits
         * the key and a zero length, so two bytes for a small field number.
         */
        fun writeMessage(fn: Int, block: XmlElementWriter.() -> Unit) {
            val child = XmlElementWriter()
            child.block()
            val bytes = child.out.toByteArray()
            // The key is the field number shifted left three with wire type 2 (length-delimited);
            // field 5 gives 0x2A and field 1 gives 0x0A.
            writeVarint(((fn shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            out.write(bytes)
        }

        /**
         * The length prefix counts UTF-8 bytes, not characters, so a two-byte character like "é"
         * adds 2 to the length.
         */
        fun writeString(fn: Int, v: String) {
            val bytes = v.toByteArray(Charsets.UTF_8)
            writeVarint(((fn shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            out.write(bytes)
        }

        /**
         * Masking to 32 bits maps a negative Int onto 0..4294967295, so -1 is written as
         * 0xFFFFFFFF in five bytes instead of ten.
         */
        fun writeUInt32(fn: Int, v: Int) {
            writeVarint((fn shl 3).toLong())
            writeVarint(v.toLong() and 0xffffffffL)
        }

        // Base-128 varint, low seven bits first.
        fun writeVarint(value: Long) {
            var remaining = value
            while (true) {
                val next = remaining ushr 7
                if (next == 0L) {
                    break
                }
                out.write((remaining.toInt() and 0x7f) or 0x80)
                remaining = next
            }
            out.write(remaining.toInt() and 0x7f)
        }
    }
}

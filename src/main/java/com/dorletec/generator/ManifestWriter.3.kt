package com.dorletec.generator

import android.content.Intent
import app.core.ApkFeatureChecks
import app.core.BackgroundConfig

// This file is an excerpt of class ManifestWriter. It holds the attribute value types and the
// functions that write manifest service, activity, provider, queries and intent-filter elements.
// Members declared in other parts and used here:
//   class XmlElementWriter (writeString, writeFixed32, writeMessage)
//   fun XmlElementWriter.writeAttribute(ns: String, name: String, value: String, resId: Int, compiled: AttrValue)
//   fun XmlElementWriter.writeElement(tag: String, block: XmlElementWriter.() -> Unit)
//   fun writeTaggedChild(s: String, function: (XmlElementWriter) -> Unit, writer: XmlElementWriter)
//   fun writeMainActivity(theme: Int, resourceIds: TemplateResourceIds, config: ApkConfig, writer: XmlElementWriter)
//   fun writeDataIntentFilter(s: String, writer: XmlElementWriter)
//   fun writeActionFilter(s: String, writer: XmlElementWriter)
//   fun writeHomeLauncherFilter(writer: XmlElementWriter)
//   fun writeNamedActionSection(s: String, writer: XmlElementWriter)
//   fun writeNamedElement(s: String, writer: XmlElementWriter)
//   fun writeConfigActionSection(s: String, writer: XmlElementWriter)
//   fun writeNamedElementChild(s: String, writer: XmlElementWriter)
//   fun addNameAttribute(s: String, writer: XmlElementWriter)
//   fun addNameValue(s: String, writer: XmlElementWriter)
object ManifestWriter {
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    // Compiled form of an attribute value, written next to its string form.
    sealed class AttrValue

    data class CStr(val v: String) : AttrValue()

    data class CInt(val v: Int) : AttrValue()

    data class CBool(val v: Boolean) : AttrValue()

    /**
     * An integer flag value kept separate from CInt; used here for bit masks such as configChanges
     * and foregroundServiceType.
     */
    data class CHex(val v: Int) : AttrValue()

    data class CRef(val id: Int) : AttrValue()

    private fun writeUsesPermission(name: String, maxSdkVersion: Int?, usesPermissionFlags: Int?, writer: XmlElementWriter) {
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        if (maxSdkVersion != null) {
            writer.writeAttribute(ANDROID_NS, "maxSdkVersion", maxSdkVersion.toString(), android.R.attr.maxSdkVersion, CInt(maxSdkVersion))
        }
        if (usesPermissionFlags != null) {
            // The string form is always "neverForLocation"; the compiled form holds whatever flags
            // the caller passed.
            writer.writeAttribute(ANDROID_NS, "usesPermissionFlags", "neverForLocation", android.R.attr.usesPermissionFlags, CHex(usesPermissionFlags))
        }
    }

    private fun writeService(name: String, enabled: Boolean?, writer: XmlElementWriter) {
        // Field 3 carries the element's tag name; every element writer here sets it first.
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        if (enabled != null) {
            writer.writeAttribute(ANDROID_NS, "enabled", enabled.toString(), android.R.attr.enabled, CBool(enabled))
        }
        // Exported is always false for these services; only enabled is optional and depends on the
        // caller.
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "directBootAware", "false", android.R.attr.directBootAware, CBool(false))
    }

    private fun writeAdService(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.android.gms.ads.AdService", android.R.attr.name, CStr("com.google.android.gms.ads.AdService"))
        writer.writeAttribute(ANDROID_NS, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
    }

    private fun writeMetaValue(name: String, boolValue: Boolean?, stringValue: String?, intValue: Int?, refValue: Int?, writer: XmlElementWriter) {
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        // The first non-null value wins, in the order bool, string, int, ref. If all four are
        // null, the element gets a name but no value attribute.
        when {
            boolValue != null -> writer.writeAttribute(ANDROID_NS, "value", boolValue.toString(), android.R.attr.value, CBool(boolValue))
            stringValue != null -> writer.writeAttribute(ANDROID_NS, "value", stringValue, android.R.attr.value, CStr(stringValue))
            intValue != null -> writer.writeAttribute(ANDROID_NS, "value", intValue.toString(), android.R.attr.value, CInt(intValue))
            // The string form is fixed at "@ref"; only the compiled CRef holds the resource id.
            refValue != null -> writer.writeAttribute(ANDROID_NS, "value", "@ref", android.R.attr.value, CRef(refValue))
        }
    }

    private fun writeResourceRef(value: AttrValue, writer: XmlElementWriter) {
        // Precondition: value must be a CRef; any other AttrValue throws ClassCastException here.
        writer.writeFixed32(2, (value as CRef).id)
    }

    // --- leaf <action>/<category>/<data> elements --------------------------------------

    private fun writeViewAction(writer: XmlElementWriter) =
        writer.writeAttribute(
            ANDROID_NS,
            "name",
            Intent.ACTION_VIEW,
            android.R.attr.name,
            CStr(Intent.ACTION_VIEW)
        )

    private fun writeBrowsableCategory(writer: XmlElementWriter) =
        writer.writeAttribute(ANDROID_NS, "name", Intent.CATEGORY_BROWSABLE, android.R.attr.name, CStr(Intent.CATEGORY_BROWSABLE))

    private fun writeHttpsData(writer: XmlElementWriter) =
        writer.writeAttribute(ANDROID_NS, "scheme", "https", android.R.attr.scheme, CStr("https"))

    // <intent> query for https links opened in a browser.
    private fun writeViewIntent(writer: XmlElementWriter) {
        // Child order inside the <intent> is action, then category, then data.
        writer.writeElement("action") { writeViewAction(this) }
        writer.writeElement("category") { writeBrowsableCategory(this) }
        writer.writeElement("data") { writeHttpsData(this) }
    }

    /**
     * Query elements are emitted in a fixed order. Any source list that is empty simply adds no
     * elements.
     */
    private fun writeQueries(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeElement("intent") { writeViewIntent(this) }
        // Each scheme gets its own <intent> element rather than sharing one.
        for (scheme in listOf("geo", "google.navigation", "tel", "mailto", "sms", "whatsapp", "intent", "upi")) {
            writer.writeElement("intent") { writeDataIntentFilter(scheme, this) }
        }
        for (query in DefaultQueries.intentQueries()) {
            writer.writeElement("intent") { writeActionFilter(query, this) }
        }
        writer.writeElement("intent") { writeHomeLauncherFilter(this) }
        // Billing service queries are added only when billing is enabled for this config.
        if (BillingSupport.isEnabled(config)) {
            for (action in listOf(
                "com.android.vending.billing.InAppBillingService.BIND",
                "com.google.android.apps.play.billingtestcompanion.BillingOverrideService.BIND",
            )) {
                writer.writeElement("intent") { writeNamedActionSection(action, this) }
            }
        }
        for (packageName in DefaultQueries.packageQueries(config)) {
            writer.writeElement("package") { writeNamedElement(packageName, this) }
        }
        for (query in ConfigQueries.intentQueries(config)) {
            writer.writeElement("intent") { writeConfigActionSection(query, this) }
        }
        for (packageName in ConfigQueries.packageQueries(config)) {
            writer.writeElement("package") { writeNamedElementChild(packageName, this) }
        }
        for (packageName in ExtraPackageQueries.packageQueries(config)) {
            writer.writeElement("package") { addNameAttribute(packageName, this) }
        }
        // The Health Connect package query is added only when the config uses that feature.
        if (ApkFeatureChecks.usesHealthConnect(config)) {
            writer.writeElement("package") { addNameValue("com.google.android.apps.healthdata", this) }
        }
    }

    // --- wrappers that nest an element in field 1 of a message --------------------------

    private fun writeAdServiceMessage(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeAdService(this) }
    }

    private fun writeInitProviderMessage(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeInitProvider(config, this) }
    }

    private fun writeActivityMessage(name: String, hardwareAccelerated: Boolean, theme: Int, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeActivity(name, hardwareAccelerated, theme, this) }
    }

    private fun writeComponentMessage(
        component: ManifestComponents.Component,
        backgroundConfig: BackgroundConfig?,
        writer: XmlElementWriter,
    ) {
        writer.writeMessage(1) { writeComponent(component, backgroundConfig, this) }
    }

    private fun writeBarcodeActivityMessage(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeBarcodeActivity(this) }
    }

    private fun writeNotificationActivityMessage(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeNotificationActivity(this) }
    }

    private fun writeJobServiceMessage(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeJobService(this) }
    }

    private fun writeDocumentScannerActivityMessage(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeDocumentScannerActivity(this) }
    }

    private fun writeTaggedChildMessage(s: String, function: (XmlElementWriter) -> Unit, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeTaggedChild(s, function, this) }
    }

    private fun writeMainActivityMessage(theme: Int, resourceIds: TemplateResourceIds, config: ApkConfig, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeMainActivity(theme, resourceIds, config, this) }
    }

    private fun writeInitProvider(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeString(3, "provider")
        writer.writeAttribute(ANDROID_NS, "name", "androidx.startup.InitializationProvider", android.R.attr.name, CStr("androidx.startup.InitializationProvider"))
        // The authority is derived from the package name, so it stays unique per app. For example,
        // "com.example.app" gives "com.example.app.androidx-startup".
        writer.writeAttribute(ANDROID_NS, "authorities", "${config.packageName}.androidx-startup", android.R.attr.authorities, CStr("${config.packageName}.androidx-startup"))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        val names = listOf(
            "androidx.lifecycle.ProcessLifecycleInitializer",
            "androidx.emoji2.text.EmojiCompatInitializer",
            "androidx.work.WorkManagerInitializer",
            "androidx.profileinstaller.ProfileInstallerInitializer",
        )
        // androidx.startup discovers initializers through meta-data entries whose value is
        // "androidx.startup". Each name in the list gets one entry, in list order.
        names.forEach { initializer ->
            writer.writeElement("meta-data") {
                writeAttribute(ANDROID_NS, "name", initializer, android.R.attr.name, CStr(initializer))
                writeAttribute(ANDROID_NS, "value", "androidx.startup", android.R.attr.value, CStr("androidx.startup"))
            }
        }
    }

    private fun writeActivity(name: String, hardwareAccelerated: Boolean, theme: Int, writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        // Only the compiled reference carries the theme id passed in; the string form is the same
        // fixed text for every theme.
        writer.writeAttribute(ANDROID_NS, "configChanges", "0x40000FFF", android.R.attr.configChanges, CHex(0x40000FFF))
        writer.writeAttribute(ANDROID_NS, "hardwareAccelerated", hardwareAccelerated.toString(), android.R.attr.hardwareAccelerated, CBool(hardwareAccelerated))
        writer.writeAttribute(ANDROID_NS, "theme", "@android:style/…", android.R.attr.theme, CRef(theme))
    }

    private fun writeComponent(
        component: ManifestComponents.Component,
        backgroundConfig: BackgroundConfig?,
        writer: XmlElementWriter,
    ) {
        // The component's own tag is used, so one writer serves every kind of component listed in
        // ManifestComponents.
        writer.writeString(3, component.tag)
        writer.writeAttribute(ANDROID_NS, "name", component.name, android.R.attr.name, CStr(component.name))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        // Written only when the component declares a type. The string form comes from
        // backgroundConfig, or is empty when that is null, while the compiled value always holds
        // the component's own type bits.
        component.foregroundServiceType?.let { type ->
            val types = backgroundConfig?.foregroundServiceTypes() ?: ""
            writer.writeAttribute(
                ANDROID_NS,
                "foregroundServiceType",
                types,
                android.R.attr.foregroundServiceType,
                CHex(type)
            )
        }
        // All actions share one intent-filter. With no actions, no filter is written at all,
        // rather than an empty one.
        if (component.actions.isNotEmpty()) {
            writer.writeElement("intent-filter") {
                component.actions.forEach { action ->
                    writeElement("action") {
                        writeAttribute(ANDROID_NS, "name", action, android.R.attr.name, CStr(action))
                    }
                }
            }
        }
        // property is destructured as a (name, value) pair and becomes one <property> child when
        // present.
        component.property?.let { (name, value) ->
            writer.writeElement("property") {
                writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
                writeAttribute(ANDROID_NS, "value", value, android.R.attr.value, CStr(value))
            }
        }
    }

    private fun writeDocumentScannerActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity", android.R.attr.name, CStr("com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity"))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "screenOrientation", "1", android.R.attr.screenOrientation, CInt(1))
        // The string form names the same platform style that the compiled reference points to.
        writer.writeAttribute(ANDROID_NS, "theme", "@android:style/Theme.Black.NoTitleBar.Fullscreen", android.R.attr.theme, CRef(android.R.style.Theme_Black_NoTitleBar_Fullscreen))
    }

    private fun writeBarcodeActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity", android.R.attr.name, CStr("com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity"))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "screenOrientation", "1", android.R.attr.screenOrientation, CInt(1))
    }

    private fun writeNotificationActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.android.gms.ads.NotificationHandlerActivity", android.R.attr.name, CStr("com.google.android.gms.ads.NotificationHandlerActivity"))
        writer.writeAttribute(ANDROID_NS, "excludeFromRecents", "true", android.R.attr.excludeFromRecents, CBool(true))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "launchMode", "2", android.R.attr.launchMode, CInt(2))
        // An empty taskAffinity string is written in both the string and compiled forms.
        writer.writeAttribute(ANDROID_NS, "taskAffinity", "", android.R.attr.taskAffinity, CStr(""))
    }

    private fun writeJobService(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", "androidx.work.impl.background.systemjob.SystemJobService", android.R.attr.name, CStr("androidx.work.impl.background.systemjob.SystemJobService"))
        // Exported so the system job scheduler can bind it. The permission restricts binding to
        // callers holding BIND_JOB_SERVICE.
        writer.writeAttribute(ANDROID_NS, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(ANDROID_NS, "directBootAware", "false", android.R.attr.directBootAware, CBool(false))
        writer.writeAttribute(ANDROID_NS, "permission", "android.permission.BIND_JOB_SERVICE", android.R.attr.permission, CStr("android.permission.BIND_JOB_SERVICE"))
    }

}

package com.dorletec.generator

object ManifestWriter {
    /**
     * Every attribute below is bound to this namespace and paired with the matching android.R.attr
     * id, so the raw text and the resource id describe the same attribute.
     */
    private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"

    // Compiled attribute values written next to the raw attribute text.
    data class CBool(val v: Boolean) : AttrValue()

    data class CInt(val v: Int) : AttrValue()

    /**
     * Holds a resource id rather than text, so the raw attribute text written beside it can differ
     * in form, as with the theme reference below.
     */
    data class CRef(val id: Int) : AttrValue()

    data class CStr(val v: String) : AttrValue()

    fun XmlElementWriter.writeC2dmReceiveAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.google.android.c2dm.intent.RECEIVE", android.R.attr.name,
            CStr("com.google.android.c2dm.intent.RECEIVE"),
        )
    }

    /**
     * Writes android:name with the same string as raw text and as CStr. The name writers that
     * follow do the same.
     */
    fun XmlElementWriter.writeNameAttribute(value: String) {
        writeAttribute(ANDROID_NAMESPACE, "name", value, android.R.attr.name, CStr(value))
    }

    fun XmlElementWriter.writeSmsReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.SmsReceiver", android.R.attr.name, CStr("com.dorletec.template.SmsReceiver"),
        )
        // Exported so broadcasts from outside the app can reach it. The permission below limits
        // senders to holders of BROADCAST_SMS.
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        writeAttribute(
            ANDROID_NAMESPACE, "permission",
            "android.permission.BROADCAST_SMS", android.R.attr.permission,
            CStr("android.permission.BROADCAST_SMS"),
        )
        writeElement("intent-filter") { writeSmsReceivedFilter() }
    }

    /**
     * Node writers wrap the matching element writer in writeMessage(1) and add nothing else.
     */
    fun XmlElementWriter.writeFirebaseInitProviderNode(config: ApkConfig) {
        writeMessage(1) { writeFirebaseInitProvider(config) }
    }

    fun XmlElementWriter.writeBrowsableCategory() {
        writeAttribute(
            ANDROID_NAMESPACE, "name", "android.intent.category.BROWSABLE",
            android.R.attr.name, CStr("android.intent.category.BROWSABLE"),
        )
    }

    fun XmlElementWriter.writeNameValue(value: String) {
        writeAttribute(ANDROID_NAMESPACE, "name", value, android.R.attr.name, CStr(value))
    }

    fun XmlElementWriter.writePackageName(config: ApkConfig) {
        writeAttribute(
            ANDROID_NAMESPACE, "name", config.packageName,
            android.R.attr.name, CStr(config.packageName),
        )
    }

    fun XmlElementWriter.writeNameString(value: String) {
        writeAttribute(ANDROID_NAMESPACE, "name", value, android.R.attr.name, CStr(value))
    }

    fun XmlElementWriter.writeSmsReceivedFilter() {
        writeElement("action") { writeSmsReceivedAction() }
    }

    fun XmlElementWriter.writeFirebaseInitProvider(config: ApkConfig) {
        // The element name is written before its attributes, and attributes before any child
        // elements. Each element writer here keeps that order.
        writeString(3, "provider")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.google.firebase.provider.FirebaseInitProvider", android.R.attr.name,
            CStr("com.google.firebase.provider.FirebaseInitProvider"),
        )
        // The authority is derived from the package so that two generated apps never claim the
        // same authority, which Android requires to be unique on a device. For example, package
        // "com.example.app" gives "com.example.app.firebaseinitprovider".
        writeAttribute(
            ANDROID_NAMESPACE, "authorities",
            config.packageName + ".firebaseinitprovider", android.R.attr.authorities,
            CStr(config.packageName + ".firebaseinitprovider"),
        )
        // The raw "true" and CBool(true) must agree. The same pairing holds for every boolean
        // attribute here.
        writeAttribute(ANDROID_NAMESPACE, "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
        writeAttribute(ANDROID_NAMESPACE, "exported", "false", android.R.attr.exported, CBool(false))
        // Among providers in the same process, a higher initOrder is created first. The raw "100"
        // and CInt(100) must stay equal.
        writeAttribute(ANDROID_NAMESPACE, "initOrder", "100", android.R.attr.initOrder, CInt(100))
    }

    fun XmlElementWriter.writeScheme(scheme: String) {
        writeAttribute(ANDROID_NAMESPACE, "scheme", scheme, android.R.attr.scheme, CStr(scheme))
    }

    fun XmlElementWriter.writeGivenName(value: String) {
        writeAttribute(ANDROID_NAMESPACE, "name", value, android.R.attr.name, CStr(value))
    }

    fun XmlElementWriter.writeOneSignalBootReceiverNode() {
        writeMessage(1) { writeOneSignalBootReceiver() }
    }

    fun XmlElementWriter.writeSmsReceivedAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "android.provider.Telephony.SMS_RECEIVED", android.R.attr.name,
            CStr("android.provider.Telephony.SMS_RECEIVED"),
        )
    }

    fun XmlElementWriter.writeComponentDiscoveryServiceNode() {
        writeMessage(1) { writeComponentDiscoveryService() }
    }

    /**
     * The VIEW action, DEFAULT category and the content and file schemes are always written. With
     * an empty list, those two scheme-only data elements are the only data.
     */
    fun XmlElementWriter.writeOpenFileIntentFilter(entries: List<String>) {
        writeElement("action") { writeViewAction() }
        writeElement("category") { writeDefaultCategory() }
        writeElement("data") { writeContentScheme() }
        writeElement("data") { writeFileScheme() }
        for (entry in entries) {
            writeElement("data") { writeDataEntry(entry) }
        }
    }

    fun XmlElementWriter.writeSchemeAndHost(scheme: String, host: String?) {
        writeAttribute(ANDROID_NAMESPACE, "scheme", scheme, android.R.attr.scheme, CStr(scheme))
        // With a null host, only the scheme is written, so the data element matches on scheme
        // alone.
        if (host != null) {
            writeAttribute(ANDROID_NAMESPACE, "host", host, android.R.attr.host, CStr(host))
        }
    }

    fun XmlElementWriter.writeOneSignalBootReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.onesignal.notifications.receivers.BootUpReceiver", android.R.attr.name,
            CStr("com.onesignal.notifications.receivers.BootUpReceiver"),
        )
        // Exported so boot broadcasts sent from outside the app are delivered to it.
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        writeElement("intent-filter") { writeBootIntentFilter() }
    }

    fun XmlElementWriter.writeReminderAlarmReceiverNode() {
        writeMessage(1) { writeReminderAlarmReceiver() }
    }

    fun XmlElementWriter.writeComponentDiscoveryService() {
        writeString(3, "service")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.google.firebase.components.ComponentDiscoveryService", android.R.attr.name,
            CStr("com.google.firebase.components.ComponentDiscoveryService"),
        )
        writeAttribute(ANDROID_NAMESPACE, "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
        writeAttribute(ANDROID_NAMESPACE, "exported", "false", android.R.attr.exported, CBool(false))
        // Each registrar gets its own meta-data child, written in list order.
        for (registrar in listOf(
            "com.google.firebase.messaging.FirebaseMessagingRegistrar",
            "com.google.firebase.messaging.FirebaseMessagingKtxRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsKtxRegistrar",
            "com.google.firebase.ktx.FirebaseCommonLegacyRegistrar",
            "com.google.firebase.FirebaseCommonKtxRegistrar",
            "com.google.firebase.datatransport.TransportRegistrar",
        )) {
            writeElement("meta-data") { writeComponentRegistrarMetaData(registrar) }
        }
    }

    fun XmlElementWriter.writeViewAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name", "android.intent.action.VIEW",
            android.R.attr.name, CStr("android.intent.action.VIEW"),
        )
    }

    /**
     * Both actions sit in one filter, so either broadcast starts the receiver.
     */
    fun XmlElementWriter.writeBootIntentFilter() {
        writeElement("action") { writeBootCompletedAction() }
        writeElement("action") { writeQuickbootPoweronAction() }
    }

    fun XmlElementWriter.writeReminderAlarmReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.ReminderAlarmReceiver", android.R.attr.name,
            CStr("com.dorletec.template.ReminderAlarmReceiver"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "false", android.R.attr.exported, CBool(false))
        writeAttribute(ANDROID_NAMESPACE, "enabled", "true", android.R.attr.enabled, CBool(true))
    }

    fun XmlElementWriter.writeWidgetProviderNode(resources: TemplateResourceIds) {
        writeMessage(1) { writeWidgetProvider(resources) }
    }

    /**
     * The key is the fixed prefix joined to the registrar class. For example,
     * "com.google.firebase.components:com.google.firebase.datatransport.TransportRegistrar", whose
     * value is always the ComponentRegistrar interface name.
     */
    fun XmlElementWriter.writeComponentRegistrarMetaData(registrar: String) {
        writeAttribute(
            ANDROID_NAMESPACE, "name", "com.google.firebase.components:" + registrar,
            android.R.attr.name, CStr("com.google.firebase.components:" + registrar),
        )
        writeAttribute(
            ANDROID_NAMESPACE, "value",
            "com.google.firebase.components.ComponentRegistrar", android.R.attr.value,
            CStr("com.google.firebase.components.ComponentRegistrar"),
        )
    }

    fun XmlElementWriter.writeDefaultCategory() {
        writeAttribute(
            ANDROID_NAMESPACE, "name", "android.intent.category.DEFAULT",
            android.R.attr.name, CStr("android.intent.category.DEFAULT"),
        )
    }

    fun XmlElementWriter.writeHealthRationaleActivityNode(resources: TemplateResourceIds) {
        writeMessage(1) { writeHealthRationaleActivity(resources) }
    }

    fun XmlElementWriter.writeBootCompletedAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "android.intent.action.BOOT_COMPLETED", android.R.attr.name,
            CStr("android.intent.action.BOOT_COMPLETED"),
        )
    }

    fun XmlElementWriter.writeReminderBootReceiverNode() {
        writeMessage(1) { writeReminderBootReceiver() }
    }

    fun XmlElementWriter.writeWidgetProvider(resources: TemplateResourceIds) {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.plugins.AppwrightWidgetProvider", android.R.attr.name,
            CStr("com.dorletec.template.plugins.AppwrightWidgetProvider"),
        )
        // Exported so the system can deliver the widget update action and read the provider's
        // meta-data.
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        writeElement("intent-filter") { writeWidgetUpdateFilter() }
        writeElement("meta-data") { writeWidgetProviderMetaData(resources) }
    }

    fun XmlElementWriter.writeContentScheme() {
        writeAttribute(ANDROID_NAMESPACE, "scheme", "content", android.R.attr.scheme, CStr("content"))
    }

    fun XmlElementWriter.writeHealthRationaleActivity(resources: TemplateResourceIds) {
        writeString(3, "activity")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.HealthPermissionsRationaleActivity", android.R.attr.name,
            CStr("com.dorletec.template.HealthPermissionsRationaleActivity"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        // The raw text names the style, but the compiled value is resources.themeStyleId. Both
        // must point at the same style, or the text and the resolved reference disagree.
        writeAttribute(
            ANDROID_NAMESPACE, "theme", "@style/Theme.DorleTec",
            android.R.attr.theme, CRef(resources.themeStyleId),
        )
        writeElement("intent-filter") { writeHealthRationaleFilter() }
    }

    fun XmlElementWriter.writeQuickbootPoweronAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "android.intent.action.QUICKBOOT_POWERON", android.R.attr.name,
            CStr("android.intent.action.QUICKBOOT_POWERON"),
        )
    }

    fun XmlElementWriter.writeReminderBootReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.ReminderBootReceiver", android.R.attr.name,
            CStr("com.dorletec.template.ReminderBootReceiver"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "false", android.R.attr.exported, CBool(false))
        writeAttribute(ANDROID_NAMESPACE, "enabled", "true", android.R.attr.enabled, CBool(true))
        writeElement("intent-filter") { writeReminderBootFilter() }
    }

    fun XmlElementWriter.writeWidgetUpdateFilter() {
        writeElement("action") { writeWidgetUpdateAction() }
    }

    fun XmlElementWriter.writeConfiguredNode(config: ApkConfig, resources: TemplateResourceIds, value: Int) {
        writeMessage(1) { writeConfiguredElement(config, resources, value) }
    }

    fun XmlElementWriter.writeFileScheme() {
        writeAttribute(ANDROID_NAMESPACE, "scheme", "file", android.R.attr.scheme, CStr("file"))
    }

    fun XmlElementWriter.writeHealthRationaleFilter() {
        writeElement("action") { writeHealthRationaleAction() }
    }

    fun XmlElementWriter.writeExtraElementNode() {
        writeMessage(1) { writeExtraElement() }
    }

    /**
     * Six separate action elements in one filter; any one of them matches.
     */
    fun XmlElementWriter.writeReminderBootFilter() {
        writeElement("action") { writeFirstReminderBootAction() }
        writeElement("action") { writeSecondReminderBootAction() }
        writeElement("action") { writeThirdReminderBootAction() }
        writeElement("action") { writeFourthReminderBootAction() }
        writeElement("action") { writeFifthReminderBootAction() }
        writeElement("action") { writeSixthReminderBootAction() }
    }

    fun XmlElementWriter.writeWidgetUpdateAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "android.appwidget.action.APPWIDGET_UPDATE", android.R.attr.name,
            CStr("android.appwidget.action.APPWIDGET_UPDATE"),
        )
    }
}

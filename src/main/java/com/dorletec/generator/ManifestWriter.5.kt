package com.dorletec.generator

import com.dorletec.generator.SpliceEngine.ActivityConfig
import com.dorletec.generator.SpliceEngine.ComponentFilter

// The ManifestWriter object holds the writers for the Firebase, OneSignal, WorkManager, Room and
// Capacitor manifest sections, along with the activity and intent-filter writers and the typed
// attribute values.
object ManifestWriter {

    /** Typed value that an attribute is compiled to in the binary manifest. */
    sealed class AttrValue

    data class CBool(val v: Boolean) : AttrValue()

    /**
     * Holds a plain Int like CInt. The difference is that callers pair it with hex raw text, as
     * configChanges does.
     */
    data class CHex(val v: Int) : AttrValue()

    data class CInt(val v: Int) : AttrValue()

    /**
     * Holds a resource id rather than a string, so the raw text written alongside it is only
     * descriptive.
     */
    data class CRef(val id: Int) : AttrValue()

    data class CStr(val v: String) : AttrValue()

    /**
     * Writes the FirebaseInstanceIdReceiver `<receiver>` element, including its
     * intent-filter and `<meta-data>`.
     */
    fun writeFirebaseIidReceiver(w: ElementWriter) {
        /**
         * The element name is written before any attribute. Child elements are written only after
         * all attributes.
         */
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.firebase.iid.FirebaseInstanceIdReceiver", android.R.attr.name, CStr("com.google.firebase.iid.FirebaseInstanceIdReceiver"))
        /**
         * Every attribute is written twice, as raw text and as a typed value. "true".toBoolean()
         * keeps the two in step, and a change to one must also be made to the other.
         */
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "true", android.R.attr.exported, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", "com.google.android.c2dm.permission.SEND", android.R.attr.permission, CStr("com.google.android.c2dm.permission.SEND"))
        /**
         * The intent-filter is written before the meta-data, so it appears first among the
         * receiver's children.
         */
        writeElement(w, "intent-filter") { ifReceiverBlock(it) }
        writeElement(w, "meta-data") { addCloudMessagingMetadataEntry(it) }
    }

    fun writeViewActionName(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW", android.R.attr.name, CStr("android.intent.action.VIEW"))
    }

    /** Local-notifications FileProvider entry. */
    fun writeLocalNotificationsSection(config: ApkConfig, res: ResIds, w: ElementWriter) {
        // The provider writer expects an element that is already open. This wrapper opens it with
        // writeMessage, and the other "Section" helpers follow the same pattern.
        w.writeMessage(1) { writeLocalNotificationsProvider(config, res, it) }
    }

    fun writeModuleDependenciesSection(w: ElementWriter) {
        writeElement(w, "action") { writeModuleDependenciesMeta(it) }
    }

    fun appendNamedChild(name: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun writeConstraintProxySection(w: ElementWriter) {
        w.writeMessage(1) { writeConstraintProxyReceiver(it) }
    }

    fun ifReceiverBlock(w: ElementWriter) {
        writeElement(w, "action") { addC2dmReceiveName(it) }
    }

    fun writeDefaultCategory2(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", android.R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    /** Local-notifications FileProvider (exported=false, grantUriPermissions). */
    fun writeLocalNotificationsProvider(config: ApkConfig, res: ResIds, w: ElementWriter) {
        w.writeString(3, "provider")
        // The authority is derived from the package name. For example, "com.example.app" gives
        // "com.example.app.localnotifications.fileprovider". Two apps with different package names
        // therefore never share an authority.
        val authority = "${config.packageName}.localnotifications.fileprovider"
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.capacitorjs.plugins.localnotifications.LocalNotificationsAssetProvider", android.R.attr.name, CStr("com.capacitorjs.plugins.localnotifications.LocalNotificationsAssetProvider"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "authorities", authority, android.R.attr.authorities, CStr(authority))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool("true".toBoolean()))
        writeElement(w, "meta-data") { writeFileProviderPaths2(res, it) }
    }

    fun writeModuleDependenciesMeta(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.gms.metadata.MODULE_DEPENDENCIES", android.R.attr.name, CStr("com.google.android.gms.metadata.MODULE_DEPENDENCIES"))
    }

    fun writeNamedActionSection(action: String, w: ElementWriter) {
        writeElement(w, "action") { aw -> writeNamedAction2(action, aw) }
    }

    fun writeConstraintProxyReceiver(w: ElementWriter) {
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver", android.R.attr.name, CStr("androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver"))
        // WorkManager's proxy receiver is written as not exported and not direct-boot aware. Its
        // only child is the UpdateProxies action filter.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "false", android.R.attr.directBootAware, CBool("false".toBoolean()))
        writeElement(w, "intent-filter") { ifSimpleBlock(it) }
    }

    fun addC2dmReceiveName(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.c2dm.intent.RECEIVE", android.R.attr.name, CStr("com.google.android.c2dm.intent.RECEIVE"))
    }

    fun addBrowsableCategory3(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.BROWSABLE", android.R.attr.name, CStr("android.intent.category.BROWSABLE"))
    }

    fun writeFileProviderPaths2(res: ResIds, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.support.FILE_PROVIDER_PATHS", android.R.attr.name, CStr("android.support.FILE_PROVIDER_PATHS"))
        // The raw text names the xml resource, while the typed value is the id taken from ResIds.
        // Both must refer to the same resource.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "resource", "@xml/localnotifications_provider_paths", android.R.attr.resource, CRef(res.localNotificationsPaths))
    }

    fun writePhotopickerMetadata(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "photopicker_activity:0:required", android.R.attr.name, CStr("photopicker_activity:0:required"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "value", "", android.R.attr.value, CStr(""))
    }

    fun writeNamedAction2(action: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", action, android.R.attr.name, CStr(action))
    }

    fun ifSimpleBlock(w: ElementWriter) {
        writeElement(w, "action") { action -> androidNetworkName(action) }
    }

    fun addCloudMessagingMetadataEntry(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED", android.R.attr.name, CStr("com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "value", "true", android.R.attr.value, CBool("true".toBoolean()))
    }

    fun writeHttpHostData(host: String, w: ElementWriter) {
        // Only the http scheme is written here, together with the host. https hosts go through
        // writeHttpsHostData, so a host that needs both schemes needs both calls.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "scheme", "http", android.R.attr.scheme, CStr("http"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "host", host, android.R.attr.host, CStr(host))
    }

    fun appendNameAttribute(name: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun androidNetworkName(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.work.impl.background.systemalarm.UpdateProxies", android.R.attr.name, CStr("androidx.work.impl.background.systemalarm.UpdateProxies"))
    }

    /**
     * Writes the MultiInstanceInvalidationService.
     */
    fun writeMultiInstanceService(w: ElementWriter) {
        w.writeMessage(1) { addMultiInstanceService(it) }
    }

    fun addMultiInstanceService(w: ElementWriter) {
        w.writeString(3, "service")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.room.MultiInstanceInvalidationService", android.R.attr.name, CStr("androidx.room.MultiInstanceInvalidationService"))
        // CBool(false) and CBool("false".toBoolean()) produce the same value.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool(false))
        // The Room service is direct-boot aware and not exported.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
    }

    fun writeAppMintServiceSection(w: ElementWriter) {
        w.writeMessage(1) { addAppMintMessagingService(it) }
    }

    fun writeHttpsHostData(host: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "scheme", "https", android.R.attr.scheme, CStr("https"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "host", host, android.R.attr.host, CStr(host))
    }

    fun writeNameRequired(name: String, required: Boolean, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
        // The required flag is written both as the text "true" or "false" and as a typed boolean.
        // Both come from the same parameter.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "required", required.toString(), android.R.attr.required, CBool(required))
    }

    fun addFcmReceiver(config: ApkConfig, w: ElementWriter) {
        w.writeMessage(1) { writeFcmBroadcastReceiver(config, it) }
    }

    fun writeNamedActionSection2(action: String, w: ElementWriter) {
        writeElement(w, "action") { ae -> writeNameAttribute(action, ae) }
    }

    fun addAppMintMessagingService(w: ElementWriter) {
        w.writeString(3, "service")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.dorletec.template.AppMintMessagingService", android.R.attr.name, CStr("com.dorletec.template.AppMintMessagingService"))
        // The messaging service is direct-boot aware and not exported. It receives MESSAGING_EVENT
        // through its single intent-filter.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "true", android.R.attr.directBootAware, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeElement(w, "intent-filter") { writeMessagingEventAction(it) }
    }

    fun addDataIntentFilter2(scheme: String, w: ElementWriter) {
        // Children are written in a fixed order: VIEW action, DEFAULT category, BROWSABLE
        // category, then the data entry carrying the given scheme.
        writeElement(w, "action") { dataViewAction(it) }
        writeElement(w, "category") { dataDefaultCategory3(it) }
        writeElement(w, "category") { addBrowsableCategory(it) }
        writeElement(w, "data") { addSchemeData(scheme, it) }
    }

    fun writeFcmBroadcastReceiver(config: ApkConfig, w: ElementWriter) {
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.onesignal.notifications.receivers.FCMBroadcastReceiver", android.R.attr.name, CStr("com.onesignal.notifications.receivers.FCMBroadcastReceiver"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "true", android.R.attr.exported, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", "com.google.android.c2dm.permission.SEND", android.R.attr.permission, CStr("com.google.android.c2dm.permission.SEND"))
        writeElement(w, "intent-filter") { writeActionAndCategory(config, it) }
    }

    fun writeNameAttribute(action: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", action, android.R.attr.name, CStr(action))
    }

    fun writeMessagingEventAction(w: ElementWriter) {
        writeElement(w, "action") { writeMessagingEventName(it) }
    }

    fun dataViewAction(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW", android.R.attr.name, CStr("android.intent.action.VIEW"))
    }

    fun writeActivity(activity: ActivityConfig, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", activity.name, android.R.attr.name, CStr(activity.name))
        // Theme, configChanges, enabled and permission are written only when set. A null value
        // leaves the attribute out entirely.
        activity.theme?.let {
            // The typed value is the theme's resource id. The raw text falls back to the literal
            // "@ref" when no themeName is given, so only the id is reliable here.
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "theme", activity.themeName ?: "@ref", android.R.attr.theme, CRef(it))
        }
        activity.configChanges?.let {
            // The raw text is zero-padded to at least four hex digits: 0x30 becomes "0x0030" and
            // 0x4A0 becomes "0x04A0". A value above 0xFFFF keeps all its digits, so 0x12345
            // becomes "0x12345". The typed CHex carries the same integer.
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "configChanges", "0x%04X".format(it), android.R.attr.configChanges, CHex(it))
        }
        activity.enabled?.let {
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "enabled", it.toString(), android.R.attr.enabled, CBool(it))
        }
        // Unlike the optional attributes, exported is always written, taking its value straight
        // from the config.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", activity.exported.toString(), android.R.attr.exported, CBool(activity.exported))
        activity.permission?.let {
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", it, android.R.attr.permission, CStr(it))
        }
        // Each filter becomes its own `<intent-filter>`, in list order. An empty list writes no
        // filters at all.
        for (filter in activity.filters) {
            writeElement(w, "intent-filter") { appendIntentFilterEntry(filter, it) }
        }
    }

    fun writeActionAndCategory(config: ApkConfig, w: ElementWriter) {
        writeElement(w, "action") { addC2dmReceiveAction(it) }
        writeElement(w, "category") { addPackageNameAttribute(config, it) }
    }

    fun writeNamedElementChild(name: String, w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun writeUnnamedReceiverSection(w: ElementWriter) {
        w.writeMessage(1) { addSmsReceiver(it) }
    }

    fun writeMessagingEventName(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.firebase.MESSAGING_EVENT", android.R.attr.name, CStr("com.google.firebase.MESSAGING_EVENT"))
    }

    fun dataDefaultCategory3(w: ElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", android.R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    /** A SpliceEngine.ComponentFilter rendered as an `<intent-filter>`. */
    fun appendIntentFilterEntry(filter: ComponentFilter, w: ElementWriter) {
        // Children are written as all actions, then all categories, then all data entries. The
        // order within each list is kept. If all three lists are empty, the result is an
        // `<intent-filter>` with no children.
        filter.actions.forEach { action ->
            writeElement(w, "action") { addNamedItem(action, it) }
        }
        filter.categories.forEach { category ->
            writeElement(w, "category") { addNamedEntry(category, it) }
        }
        // Each data entry is destructured as a (scheme, host) pair. Both parts go to a single
        // `<data>` element.
        filter.data.forEach { (scheme, host) ->
            writeElement(w, "data") { addSchemeHostData(scheme, host, it) }
        }
    }
}

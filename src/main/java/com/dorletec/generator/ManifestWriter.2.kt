package com.dorletec.generator

import android.R

// This excerpt of ManifestWriter holds the functions that write individual Android manifest
// elements (providers, services, activities, intent filters, permissions) and the typed
// attribute values they use. It relies on the following members declared in other parts:
//   fun writeService(name: String, enabled: Boolean?, writer: XmlElementWriter)
//   fun writeResourceRef(attr: AttrValue, writer: XmlElementWriter)
//   fun writeAttribute(writer: XmlElementWriter, namespace: String, name: String, value: String, resId: Int, compiled: AttrValue)
//   fun writeElement(writer: XmlElementWriter, tag: String, block: (XmlElementWriter) -> Unit)
//   class XmlElementWriter
// ===========================================================================

internal object ManifestWriter {

    private const val AD_ACTIVITY_CONFIG_HEX = 0xFB0

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private const val CAMERA_PATHS_RES = "@xml/ioncamera_paths"
    private const val FILE_VIEWER_PATHS_RES = "@xml/ionfileviewer_paths"
    private const val FIREBASE_INIT_PROVIDER = "com.google.firebase.provider.FirebaseInitProvider"
    private const val FIREBASE_COMPONENT_DISCOVERY_SVC = "com.google.firebase.components.ComponentDiscoveryService"
    private const val COMPONENT_META_NAME_PREFIX = "com.google.firebase.components:"
    private const val COMPONENT_META_VALUE = "com.google.firebase.components.ComponentRegistrar"

    /**
     * Writes the `<provider>` for the ionic camera library's
     * `IONCAMRFileProvider`, plus its `android.support.FILE_PROVIDER_PATHS`
     * meta-data.
     *
     * Attribute name/authorities/exported/grantUriPermissions are HARDCODED:
     *   - `name`: io.ionic.libs.ioncameralib.IONCAMRFileProvider
     *   - `authorities`: ${pkg}.camera.provider
     *   - `exported`: false
     *   - `grantUriPermissions`: true
     */
    internal fun writeCameraProvider(
        config: ApkConfig,
        lookup: ResourceLookup,
        out: XmlElementWriter,
    ) {
        // Field 3 holds the element's tag name, and the attributes follow as separate records.
        out.writeString(3, "provider")
        writeAttribute(
            out, ANDROID_NS,
            "name", "io.ionic.libs.ioncameralib.IONCAMRFileProvider",
            R.attr.name,
            CStr("io.ionic.libs.ioncameralib.IONCAMRFileProvider"),
        )
        // The authority derives from the package name, so "com.example.app" gives
        // "com.example.app.camera.provider". The suffix differs from the file viewer's
        // ".opener.provider", because two providers claiming one authority cannot both install.
        writeAttribute(
            out, ANDROID_NS,
            "authorities", "${config.packageName}.camera.provider",
            R.attr.authorities,
            CStr("${config.packageName}.camera.provider"),
        )
        writeAttribute(
            out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false),
        )
        writeAttribute(
            out, ANDROID_NS,
            "grantUriPermissions", "true", R.attr.grantUriPermissions, CBool(true),
        )
        // <meta-data android:name="android.support.FILE_PROVIDER_PATHS"
        //            android:resource="@xml/ioncamera_paths" />
        writeElement(out, "meta-data") {
            writeAttribute(
                it, ANDROID_NS,
                "name", PROVIDER_PATHS_META_NAME, R.attr.name,
                CStr(PROVIDER_PATHS_META_NAME),
            )
            // The text names @xml/ioncamera_paths, but the compiled reference comes from
            // lookup.cameraPaths, so both must resolve to the same resource.
            writeAttribute(
                it, ANDROID_NS,
                "resource", CAMERA_PATHS_RES, R.attr.resource,
                CRef(lookup.cameraPaths),
            )
        }
    }

    // -- <provider> -- ionfileviewer plugin's FileProvider --

    // The element itself is written as field 1 of its enclosing node.
    private fun writeFileViewerProviderNode(
        config: ApkConfig,
        lookup: ResourceLookup,
        out: XmlElementWriter,
    ) {
        out.writeMessage(1) { writeFileViewerProvider(config, lookup, it) }
    }

    /**
     * Writes the `<provider>` for `IONFLVWFileProvider`, plus its
     * `android.support.FILE_PROVIDER_PATHS` meta-data.
     *
     * Attribute name / authorities / exported / grantUriPermissions are
     * HARDCODED:
     *   - `name`: io.ionic.libs.ionfileviewerlib.IONFLVWFileProvider
     *   - `authorities`: ${pkg}.opener.provider
     *   - `exported`: false
     *   - `grantUriPermissions`: true
     */
    internal fun writeFileViewerProvider(
        config: ApkConfig,
        lookup: ResourceLookup,
        out: XmlElementWriter,
    ) {
        out.writeString(3, "provider")
        writeAttribute(
            out, ANDROID_NS,
            "name", "io.ionic.libs.ionfileviewerlib.IONFLVWFileProvider",
            R.attr.name,
            CStr("io.ionic.libs.ionfileviewerlib.IONFLVWFileProvider"),
        )
        writeAttribute(
            out, ANDROID_NS,
            "authorities", "${config.packageName}.opener.provider",
            R.attr.authorities,
            CStr("${config.packageName}.opener.provider"),
        )
        writeAttribute(
            out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false),
        )
        writeAttribute(
            out, ANDROID_NS,
            "grantUriPermissions", "true", R.attr.grantUriPermissions, CBool(true),
        )
        writeElement(out, "meta-data") {
            writeAttribute(
                it, ANDROID_NS,
                "name", PROVIDER_PATHS_META_NAME, R.attr.name,
                CStr(PROVIDER_PATHS_META_NAME),
            )
            // As with the camera provider, the text and lookup.fileViewerPaths must name the same
            // resource.
            writeAttribute(
                it, ANDROID_NS,
                "resource", FILE_VIEWER_PATHS_RES, R.attr.resource,
                CRef(lookup.fileViewerPaths),
            )
        }
    }

    private fun writeCredentialsServiceNode(out: XmlElementWriter) {
        out.writeMessage(1) { writeCredentialsService(it) }
    }

    private fun writeCredentialsService(out: XmlElementWriter) {
        out.writeString(3, "service")
        val pkgName = "androidx.credentials.playservices.CredentialProviderMetadataHolder"
        writeAttribute(out, ANDROID_NS, "name", pkgName, R.attr.name, CStr(pkgName))
        writeAttribute(out, ANDROID_NS, "enabled", "true", R.attr.enabled, CBool(true))
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
    }

    private fun writeServiceNode(name: String, enabled: Boolean?, out: XmlElementWriter) {
        out.writeMessage(1) { writeService(name, enabled, it) }
    }

    private fun writeExportedName(name: String, out: XmlElementWriter) {
        writeAttribute(out, ANDROID_NS, "name", name, R.attr.name, CStr(name))
        writeAttribute(out, ANDROID_NS, "exported", "true", R.attr.exported, CBool(true))
    }

    private fun writePlayCoreActivityNode(lookup: ResourceLookup, out: XmlElementWriter) {
        out.writeMessage(1) { writePlayCoreActivity(lookup, it) }
    }

    private fun writePlayCoreActivity(lookup: ResourceLookup, out: XmlElementWriter) {
        out.writeString(3, "activity")

        // Attrs: 0 theme, 1 name, 2 exported. Have the theme as a compiled
        // reference to `@style/Theme.PlayCore.Transparent`.
        writeAttribute(
            out, ANDROID_NS, "theme", "@style/Theme.PlayCore.Transparent",
            R.attr.theme, CRef(lookup.playCoreTheme),
        )
        val pkgName = "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"
        writeAttribute(out, ANDROID_NS, "name", pkgName, R.attr.name, CStr(pkgName))
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))

        // No children.
    }

    private fun writeAdActivityNode(out: XmlElementWriter) {
        out.writeMessage(1) { writeAdActivity(it) }
    }

    private fun writeAdActivity(out: XmlElementWriter) {
        out.writeString(3, "activity")

        val pkgName = "com.google.android.gms.ads.AdActivity"
        writeAttribute(out, ANDROID_NS, "name", pkgName, R.attr.name, CStr(pkgName))

        // The text "0x0FB0" and AD_ACTIVITY_CONFIG_HEX (0xFB0) hold the same mask. Change both
        // together, or the raw text and the compiled value disagree.
        writeAttribute(
            out, ANDROID_NS,
            "configChanges", "0x0FB0",
            R.attr.configChanges, CHex(AD_ACTIVITY_CONFIG_HEX),
        )
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
        // A framework style, so its id comes straight from android.R rather than from
        // ResourceLookup.
        writeAttribute(
            out, ANDROID_NS, "theme", "@android:style/Theme.Translucent",
            R.attr.theme, CRef(android.R.style.Theme_Translucent),
        )
    }

    // Namespace declaration for the `android` prefix.
    private fun writeAndroidNamespace(out: XmlElementWriter) {
        // Field 1 is the prefix and field 2 the URI. Attribute records carry the URI (ANDROID_NS),
        // not the prefix.
        out.writeString(1, "android")
        out.writeString(2, ANDROID_NS)
    }

    /**
     * Each version is written twice, as decimal text and as a compiled int, taken from the same
     * config field.
     */
    private fun writeUsesSdk(config: ApkConfig, out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS, "minSdkVersion", config.minSdk.toString(),
            R.attr.minSdkVersion, CInt(config.minSdk),
        )
        writeAttribute(
            out, ANDROID_NS, "targetSdkVersion", config.targetSdk.toString(),
            R.attr.targetSdkVersion, CInt(config.targetSdk),
        )
    }

    private fun writeC2dMessagePermission(config: ApkConfig, out: XmlElementWriter) {
        // The name is tied to the package, so "com.example.app" gives
        // "com.example.app.permission.C2D_MESSAGE". The protectionLevel text "2" and CInt(2) must
        // stay equal.
        val permName = "${config.packageName}.permission.C2D_MESSAGE"
        writeAttribute(out, ANDROID_NS, "name", permName, R.attr.name, CStr(permName))
        writeAttribute(out, ANDROID_NS, "protectionLevel", "2", R.attr.protectionLevel, CInt(2))
    }

    private fun writeInitOrderProviderNode(
        name: String,
        authorities: String,
        initOrder: Int,
        out: XmlElementWriter,
    ) {
        out.writeMessage(1) { writeInitOrderProvider(name, authorities, initOrder, it) }
    }

    /**
     * Callers choose the name, authorities and initOrder, and exported is always false. The
     * initOrder text and compiled int come from the same argument, so they cannot drift.
     */
    private fun writeInitOrderProvider(
        name: String,
        authorities: String,
        initOrder: Int,
        out: XmlElementWriter,
    ) {
        out.writeString(3, "provider")
        writeAttribute(out, ANDROID_NS, "name", name, R.attr.name, CStr(name))
        writeAttribute(
            out, ANDROID_NS, "authorities", authorities,
            R.attr.authorities, CStr(authorities),
        )
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
        writeAttribute(
            out, ANDROID_NS, "initOrder", initOrder.toString(),
            R.attr.initOrder, CInt(initOrder),
        )
    }

    private const val PROVIDER_PATHS_META_NAME = "android.support.FILE_PROVIDER_PATHS"

    private fun writeFirebaseInitProviderNode(config: ApkConfig, out: XmlElementWriter) {
        out.writeMessage(1) { writeFirebaseInitProvider(config, it) }
    }

    private fun writeFirebaseInitProvider(config: ApkConfig, out: XmlElementWriter) {
        out.writeString(3, "provider")

        writeAttribute(
            out, ANDROID_NS, "name", FIREBASE_INIT_PROVIDER,
            R.attr.name, CStr(FIREBASE_INIT_PROVIDER),
        )
        // For example, "com.example.app" gives "com.example.app.firebaseinitprovider". Keying it
        // to the package keeps it distinct between apps on one device.
        val authorities = "${config.packageName}.firebaseinitprovider"
        writeAttribute(
            out, ANDROID_NS, "authorities", authorities,
            R.attr.authorities, CStr(authorities),
        )
        writeAttribute(
            out, ANDROID_NS, "directBootAware", "true",
            R.attr.directBootAware, CBool(true),
        )
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
        // Within one process, providers with a higher initOrder are created first, so 100 ranks
        // this provider ahead of any with a lower value.
        writeAttribute(out, ANDROID_NS, "initOrder", "100", R.attr.initOrder, CInt(100))
    }

    private fun writeFirebaseComponentServiceNode(out: XmlElementWriter) {
        out.writeMessage(1) { writeFirebaseComponentService(it) }
    }

    private fun writeFirebaseComponentService(out: XmlElementWriter) {
        out.writeString(3, "service")
        writeAttribute(
            out, ANDROID_NS, "name", FIREBASE_COMPONENT_DISCOVERY_SVC,
            R.attr.name, CStr(FIREBASE_COMPONENT_DISCOVERY_SVC),
        )
        writeAttribute(
            out, ANDROID_NS, "directBootAware", "true",
            R.attr.directBootAware, CBool(true),
        )
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
        // Each registrar becomes its own meta-data child. For example, TransportRegistrar yields
        // the name
        // "com.google.firebase.components:com.google.firebase.datatransport.TransportRegistrar"
        // with value COMPONENT_META_VALUE. A repeated entry would emit a second meta-data with the
        // same name.
        for (registrar in listOf(
            "com.google.firebase.messaging.FirebaseMessagingRegistrar",
            "com.google.firebase.messaging.FirebaseMessagingKtxRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsKtxRegistrar",
            "com.google.firebase.ktx.FirebaseCommonLegacyRegistrar",
            "com.google.firebase.FirebaseCommonKtxRegistrar",
            "com.google.firebase.datatransport.TransportRegistrar",
        )) {
            writeElement(out, "meta-data") {
                writeComponentRegistrarMeta(registrar, it)
            }
        }
    }

    private fun writeComponentRegistrarMeta(registrar: String, out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS, "name",
            "$COMPONENT_META_NAME_PREFIX$registrar",
            R.attr.name, CStr("$COMPONENT_META_NAME_PREFIX$registrar"),
        )
        writeAttribute(
            out, ANDROID_NS, "value", COMPONENT_META_VALUE,
            R.attr.value, CStr(COMPONENT_META_VALUE),
        )
    }

    private fun writeMainIntentFilter(out: XmlElementWriter) {
        // Order: action, category, category.
        writeElement(out, "action") { writeMainAction(it) }
        writeElement(out, "category") { writeLauncherCategory(it) }
        // With both LAUNCHER and LEANBACK_LAUNCHER, the same activity is listed by both phone and
        // TV launchers.
        writeElement(out, "category") { writeLeanbackCategory(it) }
    }

    private fun writeMessagingIntentFilter(out: XmlElementWriter) {
        writeElement(out, "action") { writeMessagingAction(it) }
    }

    private fun writeMainAction(out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS,
            "name", "android.intent.action.MAIN",
            R.attr.name, CStr("android.intent.action.MAIN"),
        )
    }

    private fun writeLauncherCategory(out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS,
            "name", "android.intent.category.LAUNCHER",
            R.attr.name, CStr("android.intent.category.LAUNCHER"),
        )
    }

    private fun writeLeanbackCategory(out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS,
            "name", "android.intent.category.LEANBACK_LAUNCHER",
            R.attr.name, CStr("android.intent.category.LEANBACK_LAUNCHER"),
        )
    }

    private fun writeMessagingAction(out: XmlElementWriter) {
        writeAttribute(
            out, ANDROID_NS,
            "name", "com.google.firebase.MESSAGING_EVENT",
            R.attr.name, CStr("com.google.firebase.MESSAGING_EVENT"),
        )
    }

    /**
     * Writes one attribute record: field 1 namespace URI, 2 name, 3 raw text, 5 framework
     * attribute id, 6 compiled value. An empty namespace drops field 1, a zero resId drops field
     * 5, and a null compiled value drops field 6, so an unprefixed attribute can carry only its
     * name and text.
     */
    private fun writeNodeBody(
        namespace: String,
        name: String,
        value: String,
        resId: Int,
        compiled: AttrValue?,
        out: XmlElementWriter,
    ) {
        if (namespace.isNotEmpty()) out.writeString(1, namespace)
        out.writeString(2, name)
        out.writeString(3, value)
        if (resId != 0) out.writeFixed32(5, resId)
        if (compiled != null) out.writeMessage(6, writeValue(compiled))
    }

    /**
     * Strings go under field 2 and references under field 1. Ints, booleans and hex values all
     * share field 7 and are told apart only by the inner field: 6 for an int, 8 for a boolean, 7
     * for a fixed 32-bit hex.
     */
    private fun writeValue(value: AttrValue): XmlElementWriter.() -> Unit = {
        when (value) {
            is CStr -> writeMessage(2, writeStringValue(value))
            is CInt -> writeMessage(7, writeIntValue(value))
            is CBool -> writeMessage(7, writeBoolValue(value))
            is CHex -> writeMessage(7, writeHexValue(value))
            is CRef -> writeMessage(1) { writeResourceRef(value, it) }
        }
    }

    private fun writeStringValue(v: CStr): XmlElementWriter.() -> Unit = {
        writeString(1, v.v)
    }

    private fun writeIntValue(v: CInt): XmlElementWriter.() -> Unit = {
        writeInt(6, v.v)
    }

    private fun writeBoolValue(v: CBool): XmlElementWriter.() -> Unit = {
        writeBool(8, v.v)
    }

    private fun writeHexValue(v: CHex): XmlElementWriter.() -> Unit = {
        writeFixed32(7, v.v)
    }

    /**
     * Each subclass maps to one branch in writeValue, so adding a subclass needs a new branch
     * there.
     */
    sealed class AttrValue
    data class CStr(val v: String) : AttrValue()
    data class CInt(val v: Int) : AttrValue()
    data class CBool(val v: Boolean) : AttrValue()
    /**
     * Same Int payload as CInt, but it is written as fixed 32-bit under inner field 7, so use it
     * for masks whose text is hex.
     */
    data class CHex(val v: Int) : AttrValue()
    data class CRef(val id: Int) : AttrValue()
}

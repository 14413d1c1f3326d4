/*
 * Builds an Android manifest as nested, length-delimited binary messages, not as XML text.
 * buildManifest runs encodeMessage on a fresh XmlElementWriter, which goes through
 * writeManifestNode and writeManifest and, by way of addMainActivity, into
 * writeApplicationElement. Each element is field 1 of a node message, with its tag in field 3,
 * each attribute in field 4 and each child node in field 5. So writeElement(tag) gives the same
 * shape as writeMessage(5) wrapped around a *Node function. Every attribute carries both raw text
 * and a typed AttrValue. The only state is each writer's own byte buffer, and children come out in
 * exactly the order of the calls, with ApkConfig checks deciding which sections appear.
 */
package com.dorletec.generator

import android.R
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import app.core.AdMobConfig
import app.core.AdNetwork
import app.core.AdPlacement
import app.core.ApkFeatureChecks
import app.core.ApkGenerationRules
import app.core.AppLinkUtils
import app.core.AuthRedirectUrls
import app.core.BackgroundConfig
import app.core.HealthDataTypes
import app.core.ScreenOrientation
import com.dorletec.generator.FirebaseManifestEntries.Component as ManifestComponent
import com.dorletec.generator.FirebaseManifestEntries.Filter as ComponentFilter
import java.io.ByteArrayOutputStream

/**
 * Holds only constants and functions and keeps nothing between calls. Everything a call produces
 * goes into the XmlElementWriter passed to it, so separate manifests built with separate writers
 * share no state.
 */
object ManifestWriter {
    // The manifest element writers for provider, service, receiver,
    // activity and alias elements.
    private const val NS_ANDROID = "http://schemas.android.com/apk/res/android"
    private const val TAG_ACTIVITY = "activity"
    private const val TAG_PROVIDER = "provider"
    private const val TAG_META_DATA = "meta-data"
    /**
     * Raw text for the hidden activity's theme. The compiled reference comes from
     * resources.themeHidden, so renaming the style means changing this text and that id together.
     */
    internal const val THEME_HIDDEN_DEFAULT = "@style/Theme.Hidden"
    private const val FILE_PROVIDER_NAME = "androidx.core.content.FileProvider"
    /**
     * Holds the same string as PROVIDER_PATHS_META_NAME and the literal in
     * writeFileProviderPaths2. Each provider writer reads its own copy, so editing one of them
     * leaves the others unchanged.
     */
    private const val FILE_PROVIDER_PATHS_NAME = "android.support.FILE_PROVIDER_PATHS"
    private const val NOTIFICATION_SOUND_PROVIDER_NAME = "com.dorletec.template.NotificationSoundProvider"
    private const val HEALTH_DATA_SERVICE_NAME = "androidx.health.platform.client.impl.sdkservice.HealthDataSdkService"
    private const val HEALTH_DATA_BIND_ACTION = "androidx.health.platform.client.ACTION_BIND_SDK_SERVICE"
    private const val FIREBASE_INSTANCE_ID_RECEIVER_NAME = "com.google.firebase.iid.FirebaseInstanceIdReceiver"
    private const val FIREBASE_CLOUD_MESSAGING_ACTION = "com.google.android.c2dm.intent.RECEIVE"
    private const val FIREBASE_C2DM_PERMISSION = "com.google.android.c2dm.permission.SEND"
    private const val FIREBASE_FINISHED_AFTER_HANDLED_KEY = "com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED"
    private const val ANDROIDX_METADATA_HOLDER_SERVICE_NAME = "androidx.camera.core.impl.MetadataHolderService"
    private const val IONIC_CAMERA_IMAGE_EDITOR_ACTIVITY_NAME =
        "io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity"
    private const val IONIC_CAMERA_PHOTO_PICKER_ACTIVITY_NAME =
        "io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity"
    private const val CREDENTIALS_HIDDEN_ACTIVITY_NAME = "androidx.credentials.playservices.HiddenActivity"

    // The *Node functions wrap an element in message field 1; field 3 holds the element's tag.

    @JvmStatic
    fun imageEditorActivityNode(writer: XmlElementWriter) {
        // writeApplicationElement calls this inside writeMessage(5), so the result is a child node
        // of <application> whose field 1 holds the activity element. That is the two-level nesting
        // writeElement produces in one call.
        writer.writeMessage(1) { imageEditorActivityElement(this) }
    }

    /**
     * Wraps fileProviderElement at field 1. config supplies the package name for the authority and
     * resources supplies the id of the paths xml; both are read only while the element is being
     * written.
     */
    @JvmStatic
    fun fileProviderNode(config: ApkConfig, resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeMessage(1) { fileProviderElement(config, resources, this) }
    }

    /**
     * addHealthConnect places this element body at field 1 of a node, and only when
     * ApkFeatureChecks.hasHealthPermissions(config) is true. The tag comes first, then name,
     * enabled=true and exported=true, then one intent-filter child that carries the SDK bind
     * action.
     */
    @JvmStatic
    fun healthDataServiceElement(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", HEALTH_DATA_SERVICE_NAME, android.R.attr.name, CStr(HEALTH_DATA_SERVICE_NAME))
        writer.writeAttribute(NS_ANDROID, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        // writeElement adds the intent-filter as a field-5 child, so in the element's bytes it
        // comes after the three attribute messages written above.
        writer.writeElement("intent-filter") { healthDataIntentFilter(this) }
    }

    @JvmStatic
    fun instanceIdReceiverNode(writer: XmlElementWriter) {
        writer.writeMessage(1) { instanceIdReceiverElement(this) }
    }

    /**
     * writeReminderEntries writes this service only when its alarmClock flag is true. The raw text
     * names the foreground service type, and CHex(2) is the mask the compiled value carries, so a
     * change to either one has to be made to both.
     */
    @JvmStatic
    fun alarmRingServiceElement(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", "com.dorletec.template.AlarmRingService", android.R.attr.name, CStr("com.dorletec.template.AlarmRingService"))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(NS_ANDROID, "foregroundServiceType", "mediaPlayback", android.R.attr.foregroundServiceType, CHex(2))
    }

    /**
     * The theme is a framework style, so its compiled reference takes the id straight from
     * android.R and needs no TemplateResourceIds entry. This element writes no exported attribute,
     * unlike the photo picker activity that sits next to it.
     */
    @JvmStatic
    fun imageEditorActivityElement(writer: XmlElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "theme", "@android:style/Theme.Black.NoTitleBar", android.R.attr.theme, CRef(android.R.style.Theme_Black_NoTitleBar))
        writer.writeAttribute(NS_ANDROID, "name", IONIC_CAMERA_IMAGE_EDITOR_ACTIVITY_NAME, android.R.attr.name, CStr(IONIC_CAMERA_IMAGE_EDITOR_ACTIVITY_NAME))
    }

    /**
     * The authority is the package name with ".fileprovider" appended: for package "a.b", both the
     * text and the compiled string are "a.b.fileprovider". The meta-data child points the provider
     * at the paths xml whose id is resources.filePaths.
     */
    @JvmStatic
    fun fileProviderElement(config: ApkConfig, resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeString(3, TAG_PROVIDER)
        writer.writeAttribute(NS_ANDROID, "name", FILE_PROVIDER_NAME, android.R.attr.name, CStr(FILE_PROVIDER_NAME))
        writer.writeAttribute(NS_ANDROID, "authorities", config.packageName + ".fileprovider", android.R.attr.authorities, CStr(config.packageName + ".fileprovider"))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(NS_ANDROID, "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool(true))
        writer.writeElement(TAG_META_DATA) { fileProviderPathsMetaData(resources, this) }
    }

    @JvmStatic
    fun healthDataIntentFilter(writer: XmlElementWriter) {
        writer.writeElement("action") { healthDataBindAction(this) }
    }

    /**
     * Writes the instance-id receiver on the OneSignal path; addOneSignal reaches it through
     * instanceIdReceiverNode. writeFirebaseIidReceiver writes the same attributes and children for
     * the push path. The permission attribute names what a broadcast sender must hold, and the
     * children come in the order intent-filter, then meta-data.
     */
    @JvmStatic
    fun instanceIdReceiverElement(writer: XmlElementWriter) {
        writer.writeString(3, "receiver")
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_INSTANCE_ID_RECEIVER_NAME, android.R.attr.name, CStr(FIREBASE_INSTANCE_ID_RECEIVER_NAME))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(NS_ANDROID, "permission", FIREBASE_C2DM_PERMISSION, android.R.attr.permission, CStr(FIREBASE_C2DM_PERMISSION))
        writer.writeElement("intent-filter") { instanceIdIntentFilter(this) }
        writer.writeElement(TAG_META_DATA) { finishedAfterHandledMetaData(this) }
    }

    @JvmStatic
    fun photoPickerActivityNode(writer: XmlElementWriter) {
        writer.writeMessage(1) { photoPickerActivityElement(this) }
    }

    @JvmStatic
    fun fileProviderPathsMetaData(resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FILE_PROVIDER_PATHS_NAME, android.R.attr.name, CStr(FILE_PROVIDER_PATHS_NAME))
        writer.writeAttribute(NS_ANDROID, "resource", "@xml/file_paths", android.R.attr.resource, CRef(resources.filePaths))
    }

    @JvmStatic
    fun healthDataBindAction(writer: XmlElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", HEALTH_DATA_BIND_ACTION, android.R.attr.name, CStr(HEALTH_DATA_BIND_ACTION))
    }

    @JvmStatic
    fun instanceIdIntentFilter(writer: XmlElementWriter) {
        writer.writeElement("action") { c2dmReceiveAction(this) }
    }

    /**
     * Wraps customActivityElement at field 1. writeCustomActivity adds the surrounding field-5
     * level, so the pair together add one <activity> child to <application>.
     */
    @JvmStatic
    fun customActivityNode(className: String, exported: Boolean, orientation: Int, themeResId: Int, writer: XmlElementWriter) {
        writer.writeMessage(1) { customActivityElement(className, exported, orientation, themeResId, this) }
    }

    /**
     * Not exported and uses a framework translucent fullscreen theme. The theme is written before
     * the name here; this changes only the order of the attribute messages, not what they hold.
     */
    @JvmStatic
    fun photoPickerActivityElement(writer: XmlElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "theme", "@android:style/Theme.Translucent.NoTitleBar.Fullscreen", android.R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen))
        writer.writeAttribute(NS_ANDROID, "name", IONIC_CAMERA_PHOTO_PICKER_ACTIVITY_NAME, android.R.attr.name, CStr(IONIC_CAMERA_PHOTO_PICKER_ACTIVITY_NAME))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
    }

    /**
     * writeApplicationElement writes this provider only when
     * ApkGenerationRules.needsPermissions(config) is true.
     */
    @JvmStatic
    fun notificationSoundProviderNode(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeMessage(1) { notificationSoundProviderElement(config, this) }
    }

    @JvmStatic
    fun c2dmReceiveAction(writer: XmlElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_CLOUD_MESSAGING_ACTION, android.R.attr.name, CStr(FIREBASE_CLOUD_MESSAGING_ACTION))
    }

    /**
     * The activity is always written as resizeable. exported follows the flag, and its text is
     * exported.toString(), so true gives "true". Worked case:
     * writeCustomActivity("…PinLockActivity", false, 1, ids.themeTemplate) writes exported "false"
     * and screenOrientation "1", because 1 is not negative.
     */
    @JvmStatic
    fun customActivityElement(className: String, exported: Boolean, orientation: Int, themeResId: Int, writer: XmlElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "name", className, android.R.attr.name, CStr(className))
        writer.writeAttribute(NS_ANDROID, "exported", exported.toString(), android.R.attr.exported, CBool(exported))
        writer.writeAttribute(NS_ANDROID, "resizeableActivity", "true", android.R.attr.resizeableActivity, CBool(true))
        // A negative orientation leaves screenOrientation unset.
        if (orientation >= 0) {
            writer.writeAttribute(NS_ANDROID, "screenOrientation", orientation.toString(), android.R.attr.screenOrientation, CInt(orientation))
        }
        // The text is the fixed placeholder "@theme"; only themeResId is a resolvable reference,
        // which for the PIN lock activity is ids.themeTemplate.
        writer.writeAttribute(NS_ANDROID, "theme", "@theme", android.R.attr.theme, CRef(themeResId))
    }

    @JvmStatic
    fun metadataHolderServiceNode(writer: XmlElementWriter) {
        writer.writeMessage(1) { metadataHolderServiceElement(this) }
    }

    /**
     * The authority is the package name plus ".notifsounds". This provider is exported=true and
     * grants URI permissions. Unlike the FileProvider elements, it has no meta-data child pointing
     * at a paths xml.
     */
    @JvmStatic
    fun notificationSoundProviderElement(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeString(3, TAG_PROVIDER)
        writer.writeAttribute(NS_ANDROID, "name", NOTIFICATION_SOUND_PROVIDER_NAME, android.R.attr.name, CStr(NOTIFICATION_SOUND_PROVIDER_NAME))
        writer.writeAttribute(NS_ANDROID, "authorities", config.packageName + ".notifsounds", android.R.attr.authorities, CStr(config.packageName + ".notifsounds"))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(NS_ANDROID, "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool(true))
    }

    /**
     * writeLauncherAliases calls this once per LauncherAlias. Each alias becomes its own
     * <activity-alias> child of <application>, in the order LauncherAliasPlanner.buildAliases
     * returns them.
     */
    @JvmStatic
    fun launcherAliasNode(config: ApkConfig, alias: LauncherAlias, writer: XmlElementWriter) {
        writer.writeMessage(1) { launcherAliasElement(config, alias, this) }
    }

    @JvmStatic
    fun finishedAfterHandledMetaData(writer: XmlElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_FINISHED_AFTER_HANDLED_KEY, android.R.attr.name, CStr(FIREBASE_FINISHED_AFTER_HANDLED_KEY))
        writer.writeAttribute(NS_ANDROID, "value", "true", android.R.attr.value, CBool(true))
    }

    /**
     * Declared with enabled=false and exported=false, so the element exists in the manifest while
     * the component stays disabled.
     */
    @JvmStatic
    fun metadataHolderServiceElement(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", ANDROIDX_METADATA_HOLDER_SERVICE_NAME, android.R.attr.name, CStr(ANDROIDX_METADATA_HOLDER_SERVICE_NAME))
        writer.writeAttribute(NS_ANDROID, "enabled", "false", android.R.attr.enabled, CBool(false))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
    }

    @JvmStatic
    fun hiddenActivityNode(resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeMessage(1) { hiddenActivityElement(resources, this) }
    }

    @JvmStatic
    fun launcherAliasElement(config: ApkConfig, alias: LauncherAlias, writer: XmlElementWriter) {
        writer.writeString(3, "activity-alias")
        writer.writeAttribute(NS_ANDROID, "label", config.appName, android.R.attr.label, CStr(config.appName))
        writer.writeAttribute(NS_ANDROID, "icon", "@mipmap/icon", android.R.attr.icon, CRef(alias.iconId))
        writer.writeAttribute(NS_ANDROID, "name", alias.className, android.R.attr.name, CStr(alias.className))
        writer.writeAttribute(NS_ANDROID, "enabled", alias.isEnabled.toString(), android.R.attr.enabled, CBool(alias.isEnabled))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(NS_ANDROID, "targetActivity", "com.dorletec.template.SplashActivity", android.R.attr.targetActivity, CStr("com.dorletec.template.SplashActivity"))
        writer.writeAttribute(NS_ANDROID, "roundIcon", "@mipmap/icon", android.R.attr.roundIcon, CRef(alias.iconId))
        // Each alias gets the MAIN/LAUNCHER/LEANBACK_LAUNCHER filter. SplashActivity writes that
        // same filter on itself only when LauncherAliasPlanner.hasAlternateIcons(config) is false.
        writer.writeIntentFilter()
    }

    @JvmStatic
    fun messagingServiceNode(writer: XmlElementWriter) {
        writer.writeMessage(1) { messagingServiceElement(this) }
    }

    /**
     * Used by writeJobService for the two OneSignal sync services. The writeMessage(5) level is
     * added in that extension.
     */
    @JvmStatic
    fun jobServiceNode(className: String, writer: XmlElementWriter) {
        writer.writeMessage(1) { jobServiceElement(className, this) }
    }

    @JvmStatic
    fun cameraProviderNode(config: ApkConfig, resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeCameraProvider(config, resources, this) }
    }

    /**
     * Credentials hidden activity: enabled, not exported, with the theme text from
     * THEME_HIDDEN_DEFAULT and the id from resources.themeHidden.
     */
    @JvmStatic
    fun hiddenActivityElement(resources: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "name", CREDENTIALS_HIDDEN_ACTIVITY_NAME, android.R.attr.name, CStr(CREDENTIALS_HIDDEN_ACTIVITY_NAME))
        writer.writeAttribute(NS_ANDROID, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        // The text "0x05A0" and CHex(1440) are the same number written two ways (0x05A0 = 1440),
        // so a change to one must be made to the other.
        writer.writeAttribute(NS_ANDROID, "configChanges", "0x05A0", android.R.attr.configChanges, CHex(1440))
        writer.writeAttribute(NS_ANDROID, "theme", THEME_HIDDEN_DEFAULT, android.R.attr.theme, CRef(resources.themeHidden))
    }

    /**
     * Messaging service for the OneSignal path (messagingServiceNode in addOneSignal). It is
     * directBootAware and not exported, and its only child is an intent-filter with the
     * MESSAGING_EVENT action.
     */
    @JvmStatic
    fun messagingServiceElement(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", "com.google.firebase.messaging.FirebaseMessagingService", android.R.attr.name, CStr("com.google.firebase.messaging.FirebaseMessagingService"))
        writer.writeAttribute(NS_ANDROID, "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeElement("intent-filter") { writeMessagingIntentFilter(this) }
    }

    /**
     * Job services are written not exported and carry BIND_JOB_SERVICE as the permission a caller
     * must hold.
     */
    @JvmStatic
    fun jobServiceElement(className: String, writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", className, android.R.attr.name, CStr(className))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(NS_ANDROID, "permission", "android.permission.BIND_JOB_SERVICE", android.R.attr.permission, CStr("android.permission.BIND_JOB_SERVICE"))
    }

    // Functions that write individual Android manifest
    // elements (providers, services, activities, intent filters, permissions) and the typed
    // attribute encoding they use.

    private const val AD_ACTIVITY_CONFIG_HEX = 0xFB0

    /**
     * NS_ANDROID, AndroidNs, ANDROID_NAMESPACE and the literal URIs further down all hold this
     * same string. It ends up in field 1 of every android: attribute message and has to match the
     * URI declared by writeAndroidNamespace.
     */
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private const val CAMERA_PATHS_RES = "@xml/ioncamera_paths"
    private const val FILE_VIEWER_PATHS_RES = "@xml/ionfileviewer_paths"
    private const val FIREBASE_INIT_PROVIDER = "com.google.firebase.provider.FirebaseInitProvider"
    private const val FIREBASE_COMPONENT_DISCOVERY_SVC = "com.google.firebase.components.ComponentDiscoveryService"
    /**
     * Joined directly to a registrar class name: the prefix plus
     * "com.google.firebase.datatransport.TransportRegistrar" gives the meta-data name
     * "com.google.firebase.components:com.google.firebase.datatransport.TransportRegistrar".
     */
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
        lookup: TemplateResourceIds,
        out: XmlElementWriter,
    ) {
        out.writeString(3, "provider")
        writeAttribute(
            out, ANDROID_NS,
            "name", "io.ionic.libs.ioncameralib.IONCAMRFileProvider",
            R.attr.name,
            CStr("io.ionic.libs.ioncameralib.IONCAMRFileProvider"),
        )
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
            // In this writeElement overload the block type is (XmlElementWriter) -> Unit, so the
            // child writer arrives as `it` and is passed explicitly to writeAttribute.
            writeAttribute(
                it, ANDROID_NS,
                "name", PROVIDER_PATHS_META_NAME, R.attr.name,
                CStr(PROVIDER_PATHS_META_NAME),
            )
            // The raw text names the camera paths xml, but the resolvable value is
            // lookup.cameraPaths, so both must refer to the same resource.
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
        lookup: TemplateResourceIds,
        out: XmlElementWriter,
    ) {
        out.writeMessage(1) { writeFileViewerProvider(config, lookup, this) }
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
        lookup: TemplateResourceIds,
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
        // Same meta-data name as the camera provider; only the resource differs, here
        // lookup.fileViewerPaths. The three providers can coexist because each uses a different
        // authority suffix.
        writeElement(out, "meta-data") {
            writeAttribute(
                it, ANDROID_NS,
                "name", PROVIDER_PATHS_META_NAME, R.attr.name,
                CStr(PROVIDER_PATHS_META_NAME),
            )
            writeAttribute(
                it, ANDROID_NS,
                "resource", FILE_VIEWER_PATHS_RES, R.attr.resource,
                CRef(lookup.fileViewerPaths),
            )
        }
    }

    private fun writeCredentialsServiceNode(out: XmlElementWriter) {
        out.writeMessage(1) { writeCredentialsService(this) }
    }

    /**
     * Writes an element body with no children: name, enabled=true, exported=false.
     * writeCredentialsServiceNode puts it at field 1, and writeApplicationElement adds the field-5
     * level.
     */
    private fun writeCredentialsService(out: XmlElementWriter) {
        out.writeString(3, "service")
        val pkgName = "androidx.credentials.playservices.CredentialProviderMetadataHolder"
        writeAttribute(out, ANDROID_NS, "name", pkgName, R.attr.name, CStr(pkgName))
        writeAttribute(out, ANDROID_NS, "enabled", "true", R.attr.enabled, CBool(true))
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
    }

    /**
     * Middle layer of the extension writeService: it wraps the private writeService body at field
     * 1, so the element sits inside a node message.
     */
    private fun writeServiceNode(name: String, enabled: Boolean?, out: XmlElementWriter) {
        out.writeMessage(1) { writeService(name, enabled, this) }
    }

    /**
     * Only writeReceiver uses this, for the OneSignal NotificationDismissReceiver. That receiver
     * gets just a name and exported=true, with no intent-filter.
     */
    private fun writeExportedName(name: String, out: XmlElementWriter) {
        writeAttribute(out, ANDROID_NS, "name", name, R.attr.name, CStr(name))
        writeAttribute(out, ANDROID_NS, "exported", "true", R.attr.exported, CBool(true))
    }

    private fun writePlayCoreActivityNode(lookup: TemplateResourceIds, out: XmlElementWriter) {
        out.writeMessage(1) { writePlayCoreActivity(lookup, this) }
    }

    private fun writePlayCoreActivity(lookup: TemplateResourceIds, out: XmlElementWriter) {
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
        out.writeMessage(1) { writeAdActivity(this) }
    }

    /**
     * Written only when the AdMob condition in writeApplicationElement holds. Attributes come in
     * the order name, configChanges, exported, theme.
     */
    private fun writeAdActivity(out: XmlElementWriter) {
        out.writeString(3, "activity")

        val pkgName = "com.google.android.gms.ads.AdActivity"
        writeAttribute(out, ANDROID_NS, "name", pkgName, R.attr.name, CStr(pkgName))

        // The text "0x0FB0" and AD_ACTIVITY_CONFIG_HEX (0xFB0 = 4016) are the same value. CHex
        // sends it as an unsigned varint inside the compiled primitive.
        writeAttribute(
            out, ANDROID_NS,
            "configChanges", "0x0FB0",
            R.attr.configChanges, CHex(AD_ACTIVITY_CONFIG_HEX),
        )
        writeAttribute(out, ANDROID_NS, "exported", "false", R.attr.exported, CBool(false))
        // A framework style, so its id comes straight from android.R rather than from
        // TemplateResourceIds.
        writeAttribute(
            out, ANDROID_NS, "theme", "@android:style/Theme.Translucent",
            R.attr.theme, CRef(android.R.style.Theme_Translucent),
        )
    }

    // Namespace declaration for the `android` prefix.
    private fun writeAndroidNamespace(out: XmlElementWriter) {
        // Field 1 is the prefix and field 2 the URI of the namespace declaration that
        // writeManifest puts at field 1 of the manifest element. This is the only place the
        // "android" prefix is written; attributes carry only the URI.
        out.writeString(1, "android")
        out.writeString(2, ANDROID_NS)
    }

    /**
     * Both SDK levels are written as decimal text and as CInt taken from the same config fields,
     * so the text and the compiled value cannot drift apart.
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

    /**
     * The permission name is the package plus ".permission.C2D_MESSAGE". writeManifest's OneSignal
     * block writes this element and then requests the same name as a uses-permission.
     * protectionLevel is kept as the plain number 2, both as text and as CInt.
     */
    private fun writeC2dMessagePermission(config: ApkConfig, out: XmlElementWriter) {
        val permName = "${config.packageName}.permission.C2D_MESSAGE"
        writeAttribute(out, ANDROID_NS, "name", permName, R.attr.name, CStr(permName))
        writeAttribute(out, ANDROID_NS, "protectionLevel", "2", R.attr.protectionLevel, CInt(2))
    }

    /**
     * writeInitOrderProvider (the extension) calls this inside writeMessage(5). Its one shown
     * caller is MobileAdsInitProvider, with initOrder 100 and authority package +
     * ".mobileadsinitprovider".
     */
    private fun writeInitOrderProviderNode(
        name: String,
        authorities: String,
        initOrder: Int,
        out: XmlElementWriter,
    ) {
        out.writeMessage(1) { writeInitOrderProvider(name, authorities, initOrder, this) }
    }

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

    /**
     * Same string as FILE_PROVIDER_PATHS_NAME. The camera and file-viewer providers read this
     * copy.
     */
    private const val PROVIDER_PATHS_META_NAME = "android.support.FILE_PROVIDER_PATHS"

    private fun writeFirebaseInitProviderNode(config: ApkConfig, out: XmlElementWriter) {
        out.writeMessage(1) { writeFirebaseInitProvider(config, this) }
    }

    /**
     * Firebase init provider for the OneSignal path (addOneSignal).
     * XmlElementWriter.writeFirebaseInitProvider writes the same attributes for the push path.
     * Only one of the two paths can run for a given config, because one needs enableOneSignal true
     * and the other needs it false, so the authority "<package>.firebaseinitprovider" is declared
     * at most once.
     */
    private fun writeFirebaseInitProvider(config: ApkConfig, out: XmlElementWriter) {
        out.writeString(3, "provider")

        writeAttribute(
            out, ANDROID_NS, "name", FIREBASE_INIT_PROVIDER,
            R.attr.name, CStr(FIREBASE_INIT_PROVIDER),
        )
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
        writeAttribute(out, ANDROID_NS, "initOrder", "100", R.attr.initOrder, CInt(100))
    }

    private fun writeFirebaseComponentServiceNode(out: XmlElementWriter) {
        out.writeMessage(1) { writeFirebaseComponentService(this) }
    }

    /**
     * Component discovery service for the OneSignal path. writeComponentDiscoveryService writes
     * the same service and registrar list for the push path, under the same either-or condition as
     * the init providers.
     */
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
        // Each of the seven registrars becomes its own meta-data child, in list order.
        // writeComponentRegistrarMeta prefixes the name and writes the fixed ComponentRegistrar
        // value.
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
        // LEANBACK_LAUNCHER is added wherever this filter is used. writeManifest declares
        // android.software.leanback as not required, so the category does not restrict the app to
        // TV devices.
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
     * Encodes the body of one attribute message. For writeAttribute(ANDROID_NS, "exported",
     * "false", android.R.attr.exported, CBool(false)) the fields are: 1 the URI, 2 "exported", 3
     * "false", 5 the attr id, and 6 a compiled item whose field 7 holds a primitive with bool
     * field 8 set to 0.
     */
    private fun writeNodeBody(
        namespace: String,
        name: String,
        value: String,
        resId: Int,
        compiled: AttrValue?,
        out: XmlElementWriter,
    ) {
        // An empty namespace omits field 1 entirely, which is how writeManifest writes the
        // unprefixed "package" attribute.
        if (namespace.isNotEmpty()) out.writeString(1, namespace)
        out.writeString(2, name)
        out.writeString(3, value)
        // A resId of 0 leaves out field 5. "package" passes 0; every android: attribute passes its
        // android.R.attr id.
        if (resId != 0) out.writeUInt32(5, resId)
        // compiled is nullable here, but every writeAttribute caller passes a non-null AttrValue,
        // so field 6 is written for each attribute.
        if (compiled != null) out.writeMessage(6, writeValue(compiled))
    }

    /**
     * Returns a block, not writing directly, so writeMessage(6) can run it against the
     * compiled-item child. CStr goes to field 2 and CRef to field 1. CInt, CBool and CHex all
     * share field 7 and differ only in their inner field: 6, 8 and 7.
     */
    private fun writeValue(value: AttrValue): XmlElementWriter.() -> Unit = {
        when (value) {
            is CStr -> writeMessage(2, writeStringValue(value))
            is CInt -> writeMessage(7, writeIntValue(value))
            is CBool -> writeMessage(7, writeBoolValue(value))
            is CHex -> writeMessage(7, writeHexValue(value))
            is CRef -> writeMessage(1) { writeResourceRef(value, this) }
        }
    }

    private fun writeStringValue(v: CStr): XmlElementWriter.() -> Unit = {
        writeString(1, v.v)
    }

    private fun writeIntValue(v: CInt): XmlElementWriter.() -> Unit = {
        writeInt32(6, v.v)
    }

    private fun writeBoolValue(v: CBool): XmlElementWriter.() -> Unit = {
        writeBool(8, v.v)
    }

    private fun writeHexValue(v: CHex): XmlElementWriter.() -> Unit = {
        writeUInt32(7, v.v)
    }

    // Functions that write manifest service, activity, provider, queries and intent-filter elements.

    private fun writeUsesPermission(name: String, maxSdkVersion: Int?, usesPermissionFlags: Int?, writer: XmlElementWriter) {
        // Body of a uses-permission element, called from the extension writeUsesPermission.
        // maxSdkVersion and usesPermissionFlags are written only when non-null. The flags
        // attribute's text is always "neverForLocation"; only its compiled mask follows the
        // argument.
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        if (maxSdkVersion != null) {
            writer.writeAttribute(ANDROID_NS, "maxSdkVersion", maxSdkVersion.toString(), android.R.attr.maxSdkVersion, CInt(maxSdkVersion))
        }
        if (usesPermissionFlags != null) {
            writer.writeAttribute(ANDROID_NS, "usesPermissionFlags", "neverForLocation", android.R.attr.usesPermissionFlags, CHex(usesPermissionFlags))
        }
    }

    /**
     * Used by the extension writeService for SystemAlarmService and SystemForegroundService, both
     * called with enabled=null, so their elements have no enabled attribute. exported and
     * directBootAware are always written as false.
     */
    private fun writeService(name: String, enabled: Boolean?, writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        if (enabled != null) {
            writer.writeAttribute(ANDROID_NS, "enabled", enabled.toString(), android.R.attr.enabled, CBool(enabled))
        }
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "directBootAware", "false", android.R.attr.directBootAware, CBool(false))
    }

    private fun writeAdService(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.android.gms.ads.AdService", android.R.attr.name, CStr("com.google.android.gms.ads.AdService"))
        writer.writeAttribute(ANDROID_NS, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
    }

    /**
     * Takes the first non-null value in the order bool, string, int, ref. If all four are null,
     * the meta-data gets only a name. Worked case: writeMetaDataEntry(writer,
     * "com.google.android.gms.version", intValue = 12451000) leaves only intValue set and so
     * writes CInt.
     */
    private fun writeMetaValue(name: String, boolValue: Boolean?, stringValue: String?, intValue: Int?, refValue: Int?, writer: XmlElementWriter) {
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        // A when with no else: when no value is given, nothing after the name is written and no
        // error is raised.
        when {
            boolValue != null -> writer.writeAttribute(ANDROID_NS, "value", boolValue.toString(), android.R.attr.value, CBool(boolValue))
            stringValue != null -> writer.writeAttribute(ANDROID_NS, "value", stringValue, android.R.attr.value, CStr(stringValue))
            intValue != null -> writer.writeAttribute(ANDROID_NS, "value", intValue.toString(), android.R.attr.value, CInt(intValue))
            refValue != null -> writer.writeAttribute(ANDROID_NS, "value", "@ref", android.R.attr.value, CRef(refValue))
        }
    }

    /**
     * writeValue calls this only from its CRef branch, so the cast matches there. Any other
     * AttrValue passed in would throw ClassCastException.
     */
    private fun writeResourceRef(value: AttrValue, writer: XmlElementWriter) {
        writer.writeUInt32(2, (value as CRef).id)
    }

    // --- leaf <action>/<category>/<data> elements --------------------------------------

    @JvmName("writeViewActionTo")
    private fun writeViewAction(writer: XmlElementWriter) =
        writer.writeAttribute(
            ANDROID_NS,
            "name",
            Intent.ACTION_VIEW,
            android.R.attr.name,
            CStr(Intent.ACTION_VIEW)
        )

    @JvmName("writeBrowsableCategoryTo")
    private fun writeBrowsableCategory(writer: XmlElementWriter) =
        writer.writeAttribute(ANDROID_NS, "name", Intent.CATEGORY_BROWSABLE, android.R.attr.name, CStr(Intent.CATEGORY_BROWSABLE))

    private fun writeHttpsData(writer: XmlElementWriter) =
        writer.writeAttribute(ANDROID_NS, "scheme", "https", android.R.attr.scheme, CStr("https"))

    // <intent> query for https links opened in a browser.
    private fun writeViewIntent(writer: XmlElementWriter) {
        writer.writeElement("action") { writeViewAction(this) }
        writer.writeElement("category") { writeBrowsableCategory(this) }
        writer.writeElement("data") { writeHttpsData(this) }
    }

    /**
     * Writes the children of <queries> in a fixed order: the https browser intent, the eight
     * scheme intents, the action intents, the HOME intent, the billing intents when IAP is
     * required, then <package> entries from three planners, and finally the health app package.
     */
    private fun writeQueries(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeElement("intent") { writeViewIntent(this) }
        // Each scheme yields an <intent> holding a VIEW action and a data element with only that
        // scheme. For example, "tel" gives action android.intent.action.VIEW and data scheme
        // "tel".
        for (scheme in listOf("geo", "google.navigation", "tel", "mailto", "sms", "whatsapp", "intent", "upi")) {
            writer.writeElement("intent") { writeSchemeIntentFilter(scheme) }
        }
        // Each entry in AppPermissions.intentActions becomes an <intent> with one action element
        // named by that entry.
        for (query in AppPermissions.intentActions) {
            writer.writeElement("intent") { writeActionIntentFilter(query) }
        }
        writer.writeElement("intent") { writeHomeIntentFilter() }
        // The two billing bind actions appear only when config.isIapRequired(). writeManifest and
        // writeApplicationElement test the same call for the BILLING permission and the proxy
        // activities.
        if (config.isIapRequired()) {
            for (action in listOf(
                "com.android.vending.billing.InAppBillingService.BIND",
                "com.google.android.apps.play.billingtestcompanion.BillingOverrideService.BIND",
            )) {
                writer.writeElement("intent") { writeNamedActionSection(action, this) }
            }
        }
        // Every name returned by these planners becomes a <package> element carrying only
        // android:name.
        for (packageName in AppPermissions.getRelatedPackages(config)) {
            writer.writeElement("package") { appendNamedChild(packageName, this) }
        }
        for (query in AppPermissions.intentActions) {
            writer.writeElement("intent") { writeNamedActionSection2(query, this) }
        }
        for (packageName in FirebaseManifestEntries.buildExcludedLibraries(config)) {
            writer.writeElement("package") { writeNamedElementChild(packageName, this) }
        }
        for (packageName in LauncherAliasPlanner.listRootPackages(config)) {
            writer.writeElement("package") { appendNameAttribute(packageName, this) }
        }
        // Uses the same check as addHealthConnect, so the health app package is queried exactly
        // when the health components are written.
        if (ApkFeatureChecks.hasHealthPermissions(config)) {
            writer.writeElement("package") { writeNameValue("com.google.android.apps.healthdata") }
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

    /**
     * Middle step of writeElement: inside the field-5 node it opens the field-1 element, and
     * writeElementBody writes the tag before running the block. That puts the tag ahead of the
     * element's attributes and children in the bytes.
     */
    private fun writeTaggedChildMessage(s: String, function: (XmlElementWriter) -> Unit, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeElementBody(s, function) }
    }

    /**
     * The first Int is passed as writeActivity's screenOrientation. writeApplicationElement passes
     * the orientation here, so the value lands in SplashActivity's screenOrientation attribute.
     */
    private fun writeMainActivityMessage(theme: Int, resourceIds: TemplateResourceIds, config: ApkConfig, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeActivity(config, resourceIds, theme) }
    }

    /**
     * androidx.startup provider with authority "<package>.androidx-startup". Each of the four
     * initializers becomes a meta-data child whose value is the string "androidx.startup".
     */
    private fun writeInitProvider(config: ApkConfig, writer: XmlElementWriter) {
        writer.writeString(3, "provider")
        writer.writeAttribute(ANDROID_NS, "name", "androidx.startup.InitializationProvider", android.R.attr.name, CStr("androidx.startup.InitializationProvider"))
        writer.writeAttribute(ANDROID_NS, "authorities", "${config.packageName}.androidx-startup", android.R.attr.authorities, CStr("${config.packageName}.androidx-startup"))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        val names = listOf(
            "androidx.lifecycle.ProcessLifecycleInitializer",
            "androidx.emoji2.text.EmojiCompatInitializer",
            "androidx.work.WorkManagerInitializer",
            "androidx.profileinstaller.ProfileInstallerInitializer",
        )
        // The list order is the order of the meta-data children.
        names.forEach { initializer ->
            writer.writeElement("meta-data") {
                writeAttribute(ANDROID_NS, "name", initializer, android.R.attr.name, CStr(initializer))
                writeAttribute(ANDROID_NS, "value", "androidx.startup", android.R.attr.value, CStr("androidx.startup"))
            }
        }
    }

    /**
     * Used for the five ad SDK activities listed in writeApplicationElement. hardwareAccelerated
     * comes from each entry, and the theme text is a placeholder beside the resolvable framework
     * style id.
     */
    private fun writeActivity(name: String, hardwareAccelerated: Boolean, theme: Int, writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", name, android.R.attr.name, CStr(name))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        // The text "0x40000FFF" and CHex(0x40000FFF) come from the same literal. CHex goes through
        // writeUInt32, so the value is sent as unsigned.
        writer.writeAttribute(ANDROID_NS, "configChanges", "0x40000FFF", android.R.attr.configChanges, CHex(0x40000FFF))
        writer.writeAttribute(ANDROID_NS, "hardwareAccelerated", hardwareAccelerated.toString(), android.R.attr.hardwareAccelerated, CBool(hardwareAccelerated))
        writer.writeAttribute(ANDROID_NS, "theme", "@android:style/…", android.R.attr.theme, CRef(theme))
    }

    /**
     * Writes any component from ManifestComponents; component.tag supplies the element tag, so one
     * function serves services, receivers and the other tags. Every such component is written with
     * exported=false.
     */
    private fun writeComponent(
        component: ManifestComponents.Component,
        backgroundConfig: BackgroundConfig?,
        writer: XmlElementWriter,
    ) {
        writer.writeString(3, component.tag)
        writer.writeAttribute(ANDROID_NS, "name", component.name, android.R.attr.name, CStr(component.name))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        component.foregroundServiceType?.let { type ->
            val types = backgroundConfig?.joinServiceTypes() ?: ""
            writer.writeAttribute(
                ANDROID_NS,
                "foregroundServiceType",
                types,
                android.R.attr.foregroundServiceType,
                CHex(type)
            )
        }
        // An empty action list writes no intent-filter. Otherwise one filter holds one action per
        // entry, in list order.
        if (component.actions.isNotEmpty()) {
            writer.writeElement("intent-filter") {
                component.actions.forEach { action ->
                    writeElement("action") {
                        writeAttribute(ANDROID_NS, "name", action, android.R.attr.name, CStr(action))
                    }
                }
            }
        }
        // property is destructured as a pair and written as a <property> child with string name
        // and value.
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
        writer.writeAttribute(ANDROID_NS, "theme", "@android:style/Theme.Black.NoTitleBar.Fullscreen", android.R.attr.theme, CRef(android.R.style.Theme_Black_NoTitleBar_Fullscreen))
    }

    private fun writeBarcodeActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity", android.R.attr.name, CStr("com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity"))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "screenOrientation", "1", android.R.attr.screenOrientation, CInt(1))
    }

    /**
     * Writes launchMode as the plain number 2 in both text and CInt. taskAffinity is written as an
     * empty string rather than left out: the text is "" and the compiled value is CStr("").
     */
    private fun writeNotificationActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute(ANDROID_NS, "name", "com.google.android.gms.ads.NotificationHandlerActivity", android.R.attr.name, CStr("com.google.android.gms.ads.NotificationHandlerActivity"))
        writer.writeAttribute(ANDROID_NS, "excludeFromRecents", "true", android.R.attr.excludeFromRecents, CBool(true))
        writer.writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(ANDROID_NS, "launchMode", "2", android.R.attr.launchMode, CInt(2))
        writer.writeAttribute(ANDROID_NS, "taskAffinity", "", android.R.attr.taskAffinity, CStr(""))
    }

    /**
     * Unlike the other WorkManager components, this service is exported=true, with
     * BIND_JOB_SERVICE as the permission a caller must hold.
     */
    private fun writeJobService(writer: XmlElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(ANDROID_NS, "name", "androidx.work.impl.background.systemjob.SystemJobService", android.R.attr.name, CStr("androidx.work.impl.background.systemjob.SystemJobService"))
        writer.writeAttribute(ANDROID_NS, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(ANDROID_NS, "directBootAware", "false", android.R.attr.directBootAware, CBool(false))
        writer.writeAttribute(ANDROID_NS, "permission", "android.permission.BIND_JOB_SERVICE", android.R.attr.permission, CStr("android.permission.BIND_JOB_SERVICE"))
    }

    private const val AndroidNs = "http://schemas.android.com/apk/res/android"

    // Writes the element's tag name, then lets [block] add its attributes and children.
    fun XmlElementWriter.writeElementBody(tag: String, block: XmlElementWriter.() -> Unit) {
        writeString(3, tag)
        block()
    }

    /**
     * Top of the tree: buildManifest runs this on the root writer, so the output's first and only
     * field is node field 1 holding the manifest element.
     */
    fun XmlElementWriter.writeManifestNode(config: ApkConfig, resources: TemplateResourceIds) {
        writeMessage(1) {
            writeManifest(this, config, resources)
        }
    }

    /**
     * SplashActivity is the exported entry activity. screenOrientation comes from addMainActivity
     * through writeApplicationElement, so a -1 from UNSPECIFIED is written as text "-1" and
     * CInt(-1), not left out. The theme resolves to resources.themeSplash.
     */
    fun XmlElementWriter.writeActivity(
        config: ApkConfig,
        resources: TemplateResourceIds,
        screenOrientation: Int,
    ) {
        writeString(3, "activity")
        writeAttribute(
            AndroidNs,
            "name",
            value = "com.dorletec.template.SplashActivity",
            resId = android.R.attr.name,
            compiled = CStr("com.dorletec.template.SplashActivity"),
        )
        writeAttribute(
            AndroidNs,
            "exported",
            value = "true",
            resId = android.R.attr.exported,
            compiled = CBool(true),
        )
        writeAttribute(
            AndroidNs,
            "resizeableActivity",
            value = "true",
            resId = android.R.attr.resizeableActivity,
            compiled = CBool(true),
        )
        writeAttribute(
            AndroidNs,
            "screenOrientation",
            value = screenOrientation.toString(),
            resId = android.R.attr.screenOrientation,
            compiled = CInt(screenOrientation),
        )
        writeAttribute(
            AndroidNs,
            "theme",
            value = "@style/Theme.DorleTec.Splash",
            resId = android.R.attr.theme,
            compiled = CRef(resources.themeSplash),
        )
        // When alternate icons exist, the launcher filter moves to the activity-alias elements,
        // each of which calls writeIntentFilter itself.
        if (!LauncherAliasPlanner.hasAlternateIcons(config)) {
            writeIntentFilter()
        }
        // This filter is always written and receives auth redirects: VIEW, DEFAULT, BROWSABLE, and
        // data with scheme "appmintauth" and the host produced by writeAuthSchemeHost.
        writeElement("intent-filter") {
            writeElement("action") {
                writeViewAction()
            }
            writeElement("category") {
                writeDefaultCategory()
            }
            writeElement("category") {
                writeBrowsableCategory()
            }
            writeElement("data") {
                writeAuthSchemeHost(config)
            }
        }
        // Deep link intent-filters: one for the website host, one for the app-name scheme
        if (config.enableDeepLinks) {
            // A parse that throws, or a URL without a host, gives a null host; either way the
            // website filter is skipped.
            val deepLinkHost = try {
                Uri.parse(config.websiteUrl)
            } catch (e: Exception) {
                null
            }?.host
            // A null or empty host is skipped, so no filter is written with an empty host.
            if (!deepLinkHost.isNullOrEmpty()) {
                writeElement("intent-filter") {
                    writeDeepLinkIntentFilter(deepLinkHost)
                }
            }
            // The slug becomes a custom scheme filter. An app name that sanitizes to an empty
            // string produces no filter, leaving only the website filter when a host exists.
            val appSlug = AppLinkUtils.sanitizeAppName(config.appName)
            if (appSlug.isNotEmpty()) {
                writeElement("intent-filter") {
                    addDataIntentFilter2(appSlug, this)
                }
            }
        }
        // Share-view filter for the configured MIME types
        val imageMimes = ApkConfig.shareViewMimeTypes(config)
        // No view filter is written when shareViewMimeTypes returns an empty list.
        if (imageMimes.isNotEmpty()) {
            writeElement("intent-filter") {
                writeOpenFileIntentFilter(imageMimes)
            }
        }
        // Share-target filters: one for ACTION_SEND and one for ACTION_SEND_MULTIPLE.
        val sendMimes = ApkConfig.shareSendMimeTypes(config)
        if (sendMimes.isNotEmpty()) {
            listOf("android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE").forEach { action ->
                writeElement("intent-filter") {
                    writeMimeTypeIntentFilter(sendMimes, action, this)
                }
            }
        }
    }

    /**
     * autoVerify is an attribute of the intent-filter itself, so it is written before the
     * children. The http and https data elements share the same host, so one filter covers both
     * schemes for the website host.
     */
    fun XmlElementWriter.writeDeepLinkIntentFilter(host: String) {
        writeAttribute(
            AndroidNs,
            "autoVerify",
            value = "true",
            resId = android.R.attr.autoVerify,
            compiled = CBool(true),
        )
        writeElement("action") {
            writeViewActionName(this)
        }
        writeElement("category") {
            writeDefaultCategory2(this)
        }
        writeElement("category") {
            addBrowsableCategory3(this)
        }
        writeElement("data") {
            writeHttpHostData(host, this)
        }
        writeElement("data") {
            writeHttpsHostData(host, this)
        }
    }

    /**
     * Used by writeQueries for the eight schemes. It writes no category, unlike the https browser
     * intent from writeViewIntent.
     */
    fun XmlElementWriter.writeSchemeIntentFilter(scheme: String) {
        writeElement("action") {
            writeViewAction()
        }
        writeElement("data") {
            writeSchemeData(scheme)
        }
    }

    fun XmlElementWriter.writeActionIntentFilter(action: String) {
        writeElement("action") {
            writeNamedAction(action)
        }
    }

    /**
     * The HOME query intent: action MAIN with category HOME and no data element.
     */
    fun XmlElementWriter.writeHomeIntentFilter() {
        writeElement("action") {
            writeNamedIntentAction("android.intent.action.MAIN")
        }
        writeElement("category") {
            writeNameString("android.intent.category.HOME")
        }
    }

    fun XmlElementWriter.writeFirebaseIidReceiverNode() {
        writeMessage(1) {
            writeFirebaseIidReceiver(this)
        }
    }

    /**
     * writeLocalNotifications calls this for TimedNotificationPublisher and
     * NotificationDismissReceiver. Each becomes a receiver with only a name and exported=false.
     */
    fun XmlElementWriter.writeNamedReceiverList(name: String) {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = name,
                resId = android.R.attr.name,
                compiled = CStr(name),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
        }
    }

    /**
     * The \$ escape keeps a literal dollar sign, so the name is the nested class
     * ForceStopRunnable$BroadcastReceiver rather than a Kotlin string template.
     */
    fun XmlElementWriter.writeForceStopReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "androidx.work.impl.utils.ForceStopRunnable\$BroadcastReceiver",
                resId = android.R.attr.name,
                compiled = CStr("androidx.work.impl.utils.ForceStopRunnable\$BroadcastReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "false",
                resId = android.R.attr.directBootAware,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "true",
                resId = android.R.attr.enabled,
                compiled = CBool(true),
            )
        }
    }

    /**
     * Declared with enabled=false, so its boot and time-change filter is in the manifest while the
     * receiver starts disabled.
     */
    fun XmlElementWriter.writeRescheduleReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "androidx.work.impl.background.systemalarm.RescheduleReceiver",
                resId = android.R.attr.name,
                compiled = CStr("androidx.work.impl.background.systemalarm.RescheduleReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "false",
                resId = android.R.attr.directBootAware,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "false",
                resId = android.R.attr.enabled,
                compiled = CBool(false),
            )
            writeElement("intent-filter") {
                writeElement("action") {
                    writeNamedAction("android.intent.action.BOOT_COMPLETED")
                }
                writeElement("action") {
                    writeNamedAction("android.intent.action.TIME_SET")
                }
                writeElement("action") {
                    writeNamedAction("android.intent.action.TIMEZONE_CHANGED")
                }
            }
        }
    }

    /**
     * Local-notification restore receiver. It is directBootAware, and its filter lists
     * LOCKED_BOOT_COMPLETED, BOOT_COMPLETED and QUICKBOOT_POWERON in that order.
     */
    fun XmlElementWriter.writeLocalNotificationReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver",
                resId = android.R.attr.name,
                compiled = CStr("com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "true",
                resId = android.R.attr.directBootAware,
                compiled = CBool(true),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            writeElement("intent-filter") {
                writeElement("action") {
                    writeNamedAction("android.intent.action.LOCKED_BOOT_COMPLETED")
                }
                writeElement("action") {
                    writeNamedAction("android.intent.action.BOOT_COMPLETED")
                }
                writeElement("action") {
                    writeNamedAction("android.intent.action.QUICKBOOT_POWERON")
                }
            }
        }
    }

    /**
     * ML Kit discovery service; each entry in AppPermissions.registrarComponents becomes a
     * meta-data child. writeFirebaseMetaData adds the "com.google.firebase.components:" prefix and
     * the ComponentRegistrar value.
     */
    fun XmlElementWriter.writeComponentService() {
        writeMessage(1) {
            writeString(3, "service")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.mlkit.common.internal.MlKitComponentDiscoveryService",
                resId = android.R.attr.name,
                compiled = CStr("com.google.mlkit.common.internal.MlKitComponentDiscoveryService"),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "true",
                resId = android.R.attr.directBootAware,
                compiled = CBool(true),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            AppPermissions.registrarComponents.forEach { suffix ->
                writeElement("meta-data") {
                    writeFirebaseMetaData(suffix)
                }
            }
        }
    }

    /**
     * Disabled, not-exported service whose intent-filter has the MODULE_DEPENDENCIES action. It
     * carries a photopicker meta-data whose value is an empty string.
     */
    fun XmlElementWriter.writeModuleDependencies() {
        writeMessage(1) {
            writeString(3, "service")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.android.gms.metadata.ModuleDependencies",
                resId = android.R.attr.name,
                compiled = CStr("com.google.android.gms.metadata.ModuleDependencies"),
            )
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "false",
                resId = android.R.attr.enabled,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            writeElement("intent-filter") {
                writeModuleDependenciesSection(this)
            }
            writeElement("meta-data") {
                writePhotopickerMetadata(this)
            }
        }
    }

    /**
     * ML Kit init provider with authority "<package>.mlkitinitprovider" and initOrder 99.
     * writePluginEntries writes it unconditionally.
     */
    fun XmlElementWriter.writeMlKitProvider(config: ApkConfig) {
        writeMessage(1) {
            writeString(3, "provider")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.mlkit.common.internal.MlKitInitProvider",
                resId = android.R.attr.name,
                compiled = CStr("com.google.mlkit.common.internal.MlKitInitProvider"),
            )
            writeAttribute(
                AndroidNs,
                "authorities",
                value = "${config.packageName}.mlkitinitprovider",
                resId = android.R.attr.authorities,
                compiled = CStr("${config.packageName}.mlkitinitprovider"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = CBool(false),
            )
            writeAttribute(
                AndroidNs,
                "initOrder",
                value = "99",
                resId = android.R.attr.initOrder,
                compiled = CInt(99),
            )
        }
    }

    fun XmlElementWriter.writeNamedAction(value: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = value,
            resId = android.R.attr.name,
            compiled = CStr(value),
        )
    }

    fun XmlElementWriter.writeNamedIntentAction(value: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = value,
            resId = android.R.attr.name,
            compiled = CStr(value),
        )
    }

    fun XmlElementWriter.writeViewAction() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.action.VIEW",
            resId = android.R.attr.name,
            compiled = CStr("android.intent.action.VIEW"),
        )
    }

    fun XmlElementWriter.writeDefaultCategory() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.category.DEFAULT",
            resId = android.R.attr.name,
            compiled = CStr("android.intent.category.DEFAULT"),
        )
    }

    fun XmlElementWriter.writeAuthSchemeHost(config: ApkConfig) {
        val authPackage = AuthRedirectUrls.lowercasePackageName(config.packageName)
        writeAttribute(
            AndroidNs,
            "scheme",
            value = "appmintauth",
            resId = android.R.attr.scheme,
            compiled = CStr("appmintauth"),
        )
        writeAttribute(
            AndroidNs,
            "host",
            value = authPackage,
            resId = android.R.attr.host,
            compiled = CStr(authPackage),
        )
    }

    fun XmlElementWriter.writeSchemeData(scheme: String) {
        writeAttribute(
            AndroidNs,
            "scheme",
            value = scheme,
            resId = android.R.attr.scheme,
            compiled = CStr(scheme),
        )
    }

    fun XmlElementWriter.writeFirebaseMetaData(component: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = "com.google.firebase.components:$component",
            resId = android.R.attr.name,
            compiled = CStr("com.google.firebase.components:$component"),
        )
        writeAttribute(
            AndroidNs,
            "value",
            value = "com.google.firebase.components.ComponentRegistrar",
            resId = android.R.attr.value,
            compiled = CStr("com.google.firebase.components.ComponentRegistrar"),
        )
    }

    // The ManifestWriter object holds the writers for the Firebase, OneSignal, WorkManager, Room and
    // Capacitor manifest sections, along with the activity and intent-filter writers and the typed
    // attribute values.

    /**
     * Writes the FirebaseInstanceIdReceiver `<receiver>` element, including its
     * intent-filter and `<meta-data>`.
     */
    fun writeFirebaseIidReceiver(w: XmlElementWriter) {
        // Push-path version of the instance-id receiver, reached through
        // writeFirebaseIidReceiverNode from writePushServiceEntries. String.toBoolean() is true
        // only for "true" (ignoring case), so CBool("true".toBoolean()) equals CBool(true).
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.firebase.iid.FirebaseInstanceIdReceiver", android.R.attr.name, CStr("com.google.firebase.iid.FirebaseInstanceIdReceiver"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "true", android.R.attr.exported, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", "com.google.android.c2dm.permission.SEND", android.R.attr.permission, CStr("com.google.android.c2dm.permission.SEND"))
        writeElement(w, "intent-filter") { ifReceiverBlock(it) }
        writeElement(w, "meta-data") { addCloudMessagingMetadataEntry(it) }
    }

    fun writeViewActionName(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW", android.R.attr.name, CStr("android.intent.action.VIEW"))
    }

    /** Local-notifications FileProvider entry. */
    fun writeLocalNotificationsSection(config: ApkConfig, res: TemplateResourceIds, w: XmlElementWriter) {
        w.writeMessage(1) { writeLocalNotificationsProvider(config, res, this) }
    }

    fun writeModuleDependenciesSection(w: XmlElementWriter) {
        writeElement(w, "action") { writeModuleDependenciesMeta(it) }
    }

    fun appendNamedChild(name: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun writeConstraintProxySection(w: XmlElementWriter) {
        w.writeMessage(1) { writeConstraintProxyReceiver(this) }
    }

    fun ifReceiverBlock(w: XmlElementWriter) {
        writeElement(w, "action") { addC2dmReceiveName(it) }
    }

    fun writeDefaultCategory2(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", android.R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    /** Local-notifications FileProvider (exported=false, grantUriPermissions). */
    fun writeLocalNotificationsProvider(config: ApkConfig, res: TemplateResourceIds, w: XmlElementWriter) {
        // Local-notifications provider with authority "<package>.localnotifications.fileprovider".
        // It is written only when ApkGenerationRules.needsPushServices(config) is true, through
        // writeLocalNotifications.
        w.writeString(3, "provider")
        val authority = "${config.packageName}.localnotifications.fileprovider"
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.capacitorjs.plugins.localnotifications.LocalNotificationsAssetProvider", android.R.attr.name, CStr("com.capacitorjs.plugins.localnotifications.LocalNotificationsAssetProvider"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "authorities", authority, android.R.attr.authorities, CStr(authority))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool("true".toBoolean()))
        writeElement(w, "meta-data") { writeFileProviderPaths2(res, it) }
    }

    fun writeModuleDependenciesMeta(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.gms.metadata.MODULE_DEPENDENCIES", android.R.attr.name, CStr("com.google.android.gms.metadata.MODULE_DEPENDENCIES"))
    }

    fun writeNamedActionSection(action: String, w: XmlElementWriter) {
        writeElement(w, "action") { aw -> writeNamedAction2(action, aw) }
    }

    /**
     * WorkManager constraint proxy receiver. Its intent-filter holds one action, written by
     * ifSimpleBlock and androidNetworkName.
     */
    fun writeConstraintProxyReceiver(w: XmlElementWriter) {
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver", android.R.attr.name, CStr("androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "false", android.R.attr.directBootAware, CBool("false".toBoolean()))
        writeElement(w, "intent-filter") { ifSimpleBlock(it) }
    }

    fun addC2dmReceiveName(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.c2dm.intent.RECEIVE", android.R.attr.name, CStr("com.google.android.c2dm.intent.RECEIVE"))
    }

    fun addBrowsableCategory3(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.BROWSABLE", android.R.attr.name, CStr("android.intent.category.BROWSABLE"))
    }

    fun writeFileProviderPaths2(res: TemplateResourceIds, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.support.FILE_PROVIDER_PATHS", android.R.attr.name, CStr("android.support.FILE_PROVIDER_PATHS"))
        // The raw text names the xml resource, while the typed value is the id taken from TemplateResourceIds.
        // Both must refer to the same resource.
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "resource", "@xml/localnotifications_provider_paths", android.R.attr.resource, CRef(res.localNotificationsPaths))
    }

    /**
     * The value is an empty string, written as text and as CStr(""), not left out.
     */
    fun writePhotopickerMetadata(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "photopicker_activity:0:required", android.R.attr.name, CStr("photopicker_activity:0:required"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "value", "", android.R.attr.value, CStr(""))
    }

    fun writeNamedAction2(action: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", action, android.R.attr.name, CStr(action))
    }

    fun ifSimpleBlock(w: XmlElementWriter) {
        writeElement(w, "action") { action -> androidNetworkName(action) }
    }

    fun addCloudMessagingMetadataEntry(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED", android.R.attr.name, CStr("com.google.android.gms.cloudmessaging.FINISHED_AFTER_HANDLED"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "value", "true", android.R.attr.value, CBool("true".toBoolean()))
    }

    fun writeHttpHostData(host: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "scheme", "http", android.R.attr.scheme, CStr("http"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "host", host, android.R.attr.host, CStr(host))
    }

    fun appendNameAttribute(name: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun androidNetworkName(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.work.impl.background.systemalarm.UpdateProxies", android.R.attr.name, CStr("androidx.work.impl.background.systemalarm.UpdateProxies"))
    }

    /**
     * Writes the MultiInstanceInvalidationService.
     */
    fun writeMultiInstanceService(w: XmlElementWriter) {
        w.writeMessage(1) { addMultiInstanceService(this) }
    }

    fun addMultiInstanceService(w: XmlElementWriter) {
        w.writeString(3, "service")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "androidx.room.MultiInstanceInvalidationService", android.R.attr.name, CStr("androidx.room.MultiInstanceInvalidationService"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool(false))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
    }

    fun writeAppMintServiceSection(w: XmlElementWriter) {
        w.writeMessage(1) { addAppMintMessagingService(this) }
    }

    fun writeHttpsHostData(host: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "scheme", "https", android.R.attr.scheme, CStr("https"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "host", host, android.R.attr.host, CStr(host))
    }

    fun writeNameRequired(name: String, required: Boolean, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "required", required.toString(), android.R.attr.required, CBool(required))
    }

    /**
     * The FCM receiver on the OneSignal path, added first in addOneSignal. Its filter pairs the
     * C2DM RECEIVE action with a category equal to the package name.
     */
    fun addFcmReceiver(config: ApkConfig, w: XmlElementWriter) {
        w.writeMessage(1) { writeFcmBroadcastReceiver(config, this) }
    }

    fun writeNamedActionSection2(action: String, w: XmlElementWriter) {
        writeElement(w, "action") { ae -> writeNameAttribute(action, ae) }
    }

    fun addAppMintMessagingService(w: XmlElementWriter) {
        w.writeString(3, "service")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.dorletec.template.AppMintMessagingService", android.R.attr.name, CStr("com.dorletec.template.AppMintMessagingService"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "directBootAware", "true", android.R.attr.directBootAware, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "false", android.R.attr.exported, CBool("false".toBoolean()))
        writeElement(w, "intent-filter") { writeMessagingEventAction(it) }
    }

    /**
     * Custom-scheme deep link filter: VIEW, DEFAULT and BROWSABLE, and one data element whose
     * scheme is the sanitized app name from writeActivity.
     */
    fun addDataIntentFilter2(scheme: String, w: XmlElementWriter) {
        writeElement(w, "action") { dataViewAction(it) }
        writeElement(w, "category") { dataDefaultCategory3(it) }
        writeElement(w, "category") { it.writeBrowsableCategory() }
        writeElement(w, "data") { it.writeScheme(scheme) }
    }

    fun writeFcmBroadcastReceiver(config: ApkConfig, w: XmlElementWriter) {
        w.writeString(3, "receiver")
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.onesignal.notifications.receivers.FCMBroadcastReceiver", android.R.attr.name, CStr("com.onesignal.notifications.receivers.FCMBroadcastReceiver"))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", "true", android.R.attr.exported, CBool("true".toBoolean()))
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", "com.google.android.c2dm.permission.SEND", android.R.attr.permission, CStr("com.google.android.c2dm.permission.SEND"))
        writeElement(w, "intent-filter") { writeActionAndCategory(config, it) }
    }

    fun writeNameAttribute(action: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", action, android.R.attr.name, CStr(action))
    }

    fun writeMessagingEventAction(w: XmlElementWriter) {
        writeElement(w, "action") { writeMessagingEventName(it) }
    }

    fun dataViewAction(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW", android.R.attr.name, CStr("android.intent.action.VIEW"))
    }

    /**
     * Writes the attributes and filters of a FirebaseManifestEntries component but not its tag;
     * writeFirebaseComponent supplies the tag through writeElement(entry.tag). Every optional
     * attribute is written only when non-null, and exported is always written.
     */
    fun writeActivity(activity: ManifestComponent, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", activity.name, android.R.attr.name, CStr(activity.name))
        activity.theme?.let {
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "theme", activity.themeName ?: "@ref", android.R.attr.theme, CRef(it))
        }
        activity.configChanges?.let {
            // The text uses at least four hex digits: 1440 gives "0x05A0" and 0x40000FFF gives
            // "0x40000FFF". The compiled CHex carries the same number.
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "configChanges", "0x%04X".format(it), android.R.attr.configChanges, CHex(it))
        }
        activity.enabled?.let {
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "enabled", it.toString(), android.R.attr.enabled, CBool(it))
        }
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "exported", activity.exported.toString(), android.R.attr.exported, CBool(activity.exported))
        activity.permission?.let {
            writeAttribute(w, "http://schemas.android.com/apk/res/android", "permission", it, android.R.attr.permission, CStr(it))
        }
        // Each filter becomes its own intent-filter child, in list order.
        for (filter in activity.filters) {
            writeElement(w, "intent-filter") { appendIntentFilterEntry(filter, it) }
        }
    }

    fun writeActionAndCategory(config: ApkConfig, w: XmlElementWriter) {
        writeElement(w, "action") { it.writeC2dmReceiveAction() }
        writeElement(w, "category") { it.writePackageName(config) }
    }

    fun writeNamedElementChild(name: String, w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", name, android.R.attr.name, CStr(name))
    }

    fun writeUnnamedReceiverSection(w: XmlElementWriter) {
        w.writeMessage(1) { writeSmsReceiver() }
    }

    fun writeMessagingEventName(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "com.google.firebase.MESSAGING_EVENT", android.R.attr.name, CStr("com.google.firebase.MESSAGING_EVENT"))
    }

    fun dataDefaultCategory3(w: XmlElementWriter) {
        writeAttribute(w, "http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", android.R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    /** A SpliceEngine.ComponentFilter rendered as an `<intent-filter>`. */
    fun appendIntentFilterEntry(filter: ComponentFilter, w: XmlElementWriter) {
        // The children come in the order all actions, then all categories, then all data entries,
        // each in list order, whatever order the filter was built in.
        filter.actions.forEach { action ->
            writeElement(w, "action") { writeNamedAction2(action, it) }
        }
        filter.categories.forEach { category ->
            writeElement(w, "category") { writeNamedElementChild(category, it) }
        }
        // A pair with a null host writes only the scheme.
        filter.data.forEach { (scheme, host) ->
            writeElement(w, "data") { it.writeSchemeAndHost(scheme, host) }
        }
    }

    private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"

    fun XmlElementWriter.writeC2dmReceiveAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.google.android.c2dm.intent.RECEIVE", android.R.attr.name,
            CStr("com.google.android.c2dm.intent.RECEIVE"),
        )
    }

    fun XmlElementWriter.writeNameAttribute(value: String) {
        writeAttribute(ANDROID_NAMESPACE, "name", value, android.R.attr.name, CStr(value))
    }

    /**
     * SMS receiver, exported, with BROADCAST_SMS as the permission a sender must hold and an
     * SMS_RECEIVED filter. writeWorkManagerEntries writes it only when config.permissions.sms is
     * true.
     */
    fun XmlElementWriter.writeSmsReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.SmsReceiver", android.R.attr.name, CStr("com.dorletec.template.SmsReceiver"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        writeAttribute(
            ANDROID_NAMESPACE, "permission",
            "android.permission.BROADCAST_SMS", android.R.attr.permission,
            CStr("android.permission.BROADCAST_SMS"),
        )
        writeElement("intent-filter") { writeSmsReceivedFilter() }
    }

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

    /**
     * Push-path copy of the Firebase init provider. Its attributes are the same as those of the
     * private writeFirebaseInitProvider(config, out), except that directBootAware is written
     * before exported.
     */
    fun XmlElementWriter.writeFirebaseInitProvider(config: ApkConfig) {
        writeString(3, "provider")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.google.firebase.provider.FirebaseInitProvider", android.R.attr.name,
            CStr("com.google.firebase.provider.FirebaseInitProvider"),
        )
        writeAttribute(
            ANDROID_NAMESPACE, "authorities",
            config.packageName + ".firebaseinitprovider", android.R.attr.authorities,
            CStr(config.packageName + ".firebaseinitprovider"),
        )
        writeAttribute(ANDROID_NAMESPACE, "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
        writeAttribute(ANDROID_NAMESPACE, "exported", "false", android.R.attr.exported, CBool(false))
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

    fun XmlElementWriter.writeOpenFileIntentFilter(entries: List<String>) {
        writeElement("action") { writeViewAction() }
        writeElement("category") { writeDefaultCategory() }
        writeElement("data") { writeContentScheme() }
        writeElement("data") { writeFileScheme() }
        for (entry in entries) {
            writeElement("data") { writeMimeType(entry, this) }
        }
    }

    /**
     * A null host means a scheme-only data element.
     */
    fun XmlElementWriter.writeSchemeAndHost(scheme: String, host: String?) {
        writeAttribute(ANDROID_NAMESPACE, "scheme", scheme, android.R.attr.scheme, CStr(scheme))
        if (host != null) {
            writeAttribute(ANDROID_NAMESPACE, "host", host, android.R.attr.host, CStr(host))
        }
    }

    /**
     * OneSignal boot receiver, exported, with BOOT_COMPLETED and QUICKBOOT_POWERON actions.
     */
    fun XmlElementWriter.writeOneSignalBootReceiver() {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.onesignal.notifications.receivers.BootUpReceiver", android.R.attr.name,
            CStr("com.onesignal.notifications.receivers.BootUpReceiver"),
        )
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

    fun XmlElementWriter.writeBootIntentFilter() {
        writeElement("action") { writeBootCompletedAction() }
        writeElement("action") { writeQuickbootPoweronAction() }
    }

    /**
     * Reminder alarm receiver with no intent-filter, not exported and explicitly enabled.
     */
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

    /**
     * Widget provider receiver. writeApplicationElement adds it through writeWidgetReceiver with
     * no config check. The APPWIDGET_UPDATE filter and the meta-data pointing at ids.widgetInfo
     * come in that order.
     */
    fun XmlElementWriter.writeWidgetProvider(resources: TemplateResourceIds) {
        writeString(3, "receiver")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.plugins.AppwrightWidgetProvider", android.R.attr.name,
            CStr("com.dorletec.template.plugins.AppwrightWidgetProvider"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        writeElement("intent-filter") { writeWidgetUpdateFilter() }
        writeElement("meta-data") { writeWidgetProviderMetaData(resources, this) }
    }

    fun XmlElementWriter.writeContentScheme() {
        writeAttribute(ANDROID_NAMESPACE, "scheme", "content", android.R.attr.scheme, CStr("content"))
    }

    /**
     * Exported health rationale activity; its filter holds the ACTION_SHOW_PERMISSIONS_RATIONALE
     * action. The alias from writeHealthPermissionUsageAliasElement targets this activity by class
     * name, so renaming it means changing both.
     */
    fun XmlElementWriter.writeHealthRationaleActivity(resources: TemplateResourceIds) {
        writeString(3, "activity")
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "com.dorletec.template.HealthPermissionsRationaleActivity", android.R.attr.name,
            CStr("com.dorletec.template.HealthPermissionsRationaleActivity"),
        )
        writeAttribute(ANDROID_NAMESPACE, "exported", "true", android.R.attr.exported, CBool(true))
        // The raw text names the style, but the compiled value is resources.themeTemplate. Both
        // must point at the same style, or the text and the resolved reference disagree.
        writeAttribute(
            ANDROID_NAMESPACE, "theme", "@style/Theme.DorleTec",
            android.R.attr.theme, CRef(resources.themeTemplate),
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

    /**
     * Reminder boot receiver, not exported and enabled. Its six-action filter comes from
     * writeReminderBootFilter.
     */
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
        writeMessage(1) { writeActivity(config, resources, value) }
    }

    fun XmlElementWriter.writeFileScheme() {
        writeAttribute(ANDROID_NAMESPACE, "scheme", "file", android.R.attr.scheme, CStr("file"))
    }

    fun XmlElementWriter.writeHealthRationaleFilter() {
        writeElement("action") { writeHealthRationaleAction(this) }
    }

    fun XmlElementWriter.writeExtraElementNode() {
        writeMessage(1) { writeOneSignalUpgradeReceiver(this) }
    }

    /**
     * Each action writer is the (writer) overload, called with this. Actions appear in this order:
     * boot, quick boot, package replaced, timezone, time set, exact-alarm permission change.
     */
    fun XmlElementWriter.writeReminderBootFilter() {
        writeElement("action") { writeBootCompletedAction(this) }
        writeElement("action") { writeQuickBootAction(this) }
        writeElement("action") { writePackageReplacedAction(this) }
        writeElement("action") { writeTimezoneChangedAction(this) }
        writeElement("action") { writeTimeSetAction(this) }
        writeElement("action") { writeExactAlarmStateChangedAction(this) }
    }

    fun XmlElementWriter.writeWidgetUpdateAction() {
        writeAttribute(
            ANDROID_NAMESPACE, "name",
            "android.appwidget.action.APPWIDGET_UPDATE", android.R.attr.name,
            CStr("android.appwidget.action.APPWIDGET_UPDATE"),
        )
    }


    // ---------------------------------------------------------------------
    // Section writers
    // ---------------------------------------------------------------------

    fun writeApplicationElement(
        config: ApkConfig,
        ids: TemplateResourceIds,
        orientation: Int,
        writer: XmlElementWriter
    ) {
        // The attributes of <application> are written before any child, then the children follow
        // in the order of the calls below. The icon, round icon and theme texts are descriptive;
        // the resolvable values are ids.icLauncher, ids.icLauncherRound and ids.themeTemplate.
        writer.writeString(3, "application")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "label", config.appName, R.attr.label, CStr(config.appName))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "icon", "@mipmap/ic_launcher", R.attr.icon, CRef(ids.icLauncher))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "roundIcon", "@mipmap/ic_launcher_round", R.attr.roundIcon, CRef(ids.icLauncherRound))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "allowBackup", "true", R.attr.allowBackup, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "supportsRtl", "true", R.attr.supportsRtl, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "usesCleartextTraffic", "true", R.attr.usesCleartextTraffic, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@style/Theme.DorleTec", R.attr.theme, CRef(ids.themeTemplate))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "requestLegacyExternalStorage", "true", R.attr.requestLegacyExternalStorage, CBool(true))

        // The banner attribute exists only for TV builds. requireTvBanner is called only inside
        // this branch.
        if (ApkFeatureChecks.isAndroidTvEnabled(config)) {
            writer.writeAttribute("http://schemas.android.com/apk/res/android", "banner", "@drawable/appmint_tv_banner", R.attr.banner, CRef(ids.requireTvBanner()))
        }

        // Google Play services / ML Kit metadata
        writeMetaDataEntry(writer, "com.google.android.gms.version", intValue = 12451000)
        // A blank dependency string writes no ML Kit meta-data.
        val mlKitDeps = ApkFeatureChecks.getTextRecognitionConfig(config)
        if (mlKitDeps.isNotBlank()) {
            writeMetaDataEntry(writer, "com.google.mlkit.vision.DEPENDENCIES", mlKitDeps)
        }
        // Written whether or not ads are enabled; the value is whatever AdMobConfig.resolveAppId
        // returns. The optimization flags below are the only ad metadata that depends on
        // isAdsEnabled.
        writeMetaDataEntry(writer, "com.google.android.gms.ads.APPLICATION_ID", AdMobConfig.resolveAppId(config))
        // Each flag name becomes a meta-data with a boolean true value.
        if (AdMobConfig.isAdsEnabled(config)) {
            for (flag in AdMobConfig.OptimizationFlags) {
                writeMetaDataEntry(writer, flag, flag = true)
            }
        }
        // The same condition guards addOneSignal below, so the OneSignal metadata and the
        // OneSignal components are written together. "REMOTE" is written as a plain string value.
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            writeMetaDataEntry(writer, "onesignal_app_id", config.oneSignalAppId)
            writeMetaDataEntry(writer, "onesignal_google_project_number", "REMOTE")
            writeMetaDataEntry(writer, "com.onesignal.suppressLaunchURLs", flag = true)
        }

        // IAP billing proxy activities
        if (config.isIapRequired()) {
            writeMetaDataEntry(writer, "com.google.android.play.billingclient.version", "9.1.0")
            for (proxyClass in listOf(
                "com.android.billingclient.api.ProxyBillingActivity",
                "com.android.billingclient.api.ProxyBillingActivityV2"
            )) {
                // Each proxy class becomes an activity child through writeProxyBillingActivity,
                // placed between meta-data entries in the child list.
                writer.writeMessage(5) { writeProxyBillingActivity(proxyClass, this) }
            }
        }

        // Additional meta-data entries
        for (entry in FirebaseManifestEntries.buildMetaData(config)) {
            // A boolean takes precedence. Otherwise the string is used, and a missing string
            // becomes "" rather than a value-less meta-data.
            if (entry.bool != null) {
                writeMetaDataEntry(writer, entry.name, flag = entry.bool)
            } else {
                writeMetaDataEntry(writer, entry.name, entry.str ?: "")
            }
        }
        // Additional components
        for (component in FirebaseManifestEntries.buildComponents(config, ids)) {
            writer.writeFirebaseComponent(component)
        }

        // The main (splash) activity is added with orientation passed as
        // writeMainActivityMessage's first Int.
        writer.writeMessage(5) { writeMainActivityMessage(orientation, ids, config, this) }

        // Aliases follow the splash activity in the child list, and each one targets it through
        // targetActivity.
        writer.writeLauncherAliases(config, ids)

        // PIN lock activity is always declared
        writer.writeCustomActivity("com.dorletec.template.PinLockActivity", false, 1, ids.themeTemplate)

        // WebViewActivity gets the same orientation value as the splash activity.
        writer.writeMessage(5) { addActivityTemplate(orientation, ids, config, this) }

        writer.writeMessage(5) { fileProviderNode(config, ids, this) }

        // The notification sound provider depends on needsPermissions. The file providers above
        // and below it are written for every config.
        if (ApkGenerationRules.needsPermissions(config)) {
            writer.writeMessage(5) { notificationSoundProviderNode(config, this) }
        }

        writer.writeMessage(5) { hiddenActivityNode(ids, this) }

        writer.writeMessage(5) { writeCredentialsServiceNode(this) }

        // Browser controller wrapper (Capacitor browser plugin)
        writer.writeMessage(5) { writeBrowserControllerWrapper(this) }

        writer.writeMessage(5) { writeCameraLoadingActivity(this) }

        writer.writeMessage(5) { imageEditorActivityNode(this) }

        writer.writeMessage(5) { photoPickerActivityNode(this) }

        writer.writeMessage(5) { metadataHolderServiceNode(this) }

        writer.writeMessage(5) { cameraProviderNode(config, ids, this) }

        writer.writeMessage(5) { writeFileViewerProviderNode(config, ids, this) }

        writer.writeMessage(5) { writePlayCoreActivityNode(ids, this) }

        // The barcode and document scanner activities, ML Kit provider, discovery service and
        // module dependencies service are written with no config check.
        writer.writePluginEntries(config)

        // AdMob components
        if (config.enableAds &&
            (config.adNetwork == AdNetwork.ADMOB || config.adNetwork == AdNetwork.BOTH) &&
            (config.adPlacement != AdPlacement.NONE || config.enableInterstitial || config.enableRewardAd || config.adControl == "developer")
        ) {
            // The components also need a placement, interstitial, rewarded ads or developer
            // control. The AD_ID and ad services permissions in writeManifest need only enableAds
            // and an AdMob network.
            writer.writeMessage(5) { writeAdActivityNode(this) }
            writer.writeInitOrderProvider("com.google.android.gms.ads.MobileAdsInitProvider", config.packageName + ".mobileadsinitprovider", 100)
            writer.writeMessage(5) { writeAdServiceMessage(this) }

            // Unity Ads activities
            data class AdActivity(val name: String, val hwAccelerated: Boolean, val theme: Int)
            // The local data class only bundles the three arguments for writeActivityMessage. Each
            // entry becomes one activity child, in list order.
            val adActivityConfigs = listOf(
                AdActivity("com.unity3d.services.ads.adunit.AdUnitActivity", true, android.R.style.Theme_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity", false, android.R.style.Theme_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitTransparentActivity", true, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity", false, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
                AdActivity("com.unity3d.ads.adplayer.FullScreenWebViewDisplay", true, android.R.style.Theme_NoTitleBar_Fullscreen)
            )
            for (activity in adActivityConfigs) {
                writer.writeMessage(5) {
                    writeActivityMessage(activity.name, activity.hwAccelerated, activity.theme, this)
                }
            }
            writer.writeMessage(5) { writeNotificationActivityMessage(this) }
        }

        // OneSignal components
        if (config.enableOneSignal && config.oneSignalAppId.isNotEmpty()) {
            // Needs both enableOneSignal and a non-empty app id, whereas writeManifest's OneSignal
            // permission block checks enableOneSignal alone.
            writer.addOneSignal(config, ids)
        }

        // AppMint push (only when OneSignal is not active)
        if (config.enableAppMintPush && !config.enableOneSignal) {
            // Never runs together with addOneSignal: this needs enableOneSignal false,
            // addOneSignal needs it true. The instance-id receiver, init provider and discovery
            // service are therefore declared once.
            writer.writePushServiceEntries(config)
        }

        // Reminders / local notifications
        if (config.permissions.reminders) {
            writer.writeReminderEntries(config.permissions.alarmClock)
        }
        if (ApkGenerationRules.needsPushServices(config)) {
            // needsPushServices decides the local-notification receivers and provider, separately
            // from the reminders check above.
            writer.writeLocalNotifications(config, ids)
        }

        // These four writers run for every config. Any checks they make are inside them:
        // addHealthConnect returns early without health permissions, and writeWorkManagerEntries
        // tests only the SMS permission.
        writer.writeComponents(config)
        writer.writeWidgetReceiver(ids)
        writer.addHealthConnect(config, ids)
        writer.writeWorkManagerEntries(config)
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
        writer.writeString(3, "receiver")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.onesignal.notifications.receivers.UpgradeReceiver", R.attr.name, CStr("com.onesignal.notifications.receivers.UpgradeReceiver"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        writer.writeElement("intent-filter") { writeUpgradeReceiverIntentFilter(this) }
    }

    @JvmName("writeBootCompletedActionTo")
    fun writeBootCompletedAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.BOOT_COMPLETED", R.attr.name, CStr("android.intent.action.BOOT_COMPLETED"))
    }

    fun writeWidgetProviderMetaData(ids: TemplateResourceIds, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.appwidget.provider", R.attr.name, CStr("android.appwidget.provider"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "resource", "@xml/appwright_widget_info", R.attr.resource, CRef(ids.widgetInfo))
    }

    fun writeProxyBillingActivity(activityName: String, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeProxyBillingActivityElement(activityName, this) }
    }

    /**
     * Writes one action (SEND or SEND_MULTIPLE), the DEFAULT category, and one data element per
     * MIME type in list order. An empty list is never passed here, since writeActivity checks
     * isNotEmpty first.
     */
    fun writeMimeTypeIntentFilter(mimeTypes: List<String>, action: String, writer: XmlElementWriter) {
        writer.writeElement("action") { writeFilterAction(action, this) }
        writer.writeElement("category") { writeDefaultCategory(this) }
        for (mimeType in mimeTypes) {
            writer.writeElement("data") { writeFilterMimeType(mimeType, this) }
        }
    }

    fun writeHealthPermissionUsageAlias(writer: XmlElementWriter) {
        writer.writeMessage(1) { writeHealthPermissionUsageAliasElement(this) }
    }

    fun writeUpgradeReceiverIntentFilter(writer: XmlElementWriter) {
        writer.writeElement("action") { writeUpgradeReceiverAction(this) }
    }

    fun writeQuickBootAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.QUICKBOOT_POWERON", R.attr.name, CStr("android.intent.action.QUICKBOOT_POWERON"))
    }

    /**
     * Billing proxy activity: the text "0x05B0" and CHex(1456) are the same number (0x05B0 =
     * 1456). The theme is a framework translucent style.
     */
    fun writeProxyBillingActivityElement(activityName: String, writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", activityName, R.attr.name, CStr(activityName))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "false", R.attr.exported, CBool(false))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "configChanges", "0x05B0", R.attr.configChanges, CHex(1456))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
    }

    fun writeFilterAction(action: String, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", action, R.attr.name, CStr(action))
    }

    /**
     * Exported alias of HealthPermissionsRationaleActivity, guarded by
     * START_VIEW_PERMISSION_USAGE. Its filter pairs VIEW_PERMISSION_USAGE with the
     * HEALTH_PERMISSIONS category.
     */
    fun writeHealthPermissionUsageAliasElement(writer: XmlElementWriter) {
        writer.writeString(3, "activity-alias")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.dorletec.template.HealthPermissionUsageActivity", R.attr.name, CStr("com.dorletec.template.HealthPermissionUsageActivity"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "targetActivity", "com.dorletec.template.HealthPermissionsRationaleActivity", R.attr.targetActivity, CStr("com.dorletec.template.HealthPermissionsRationaleActivity"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "permission", "android.permission.START_VIEW_PERMISSION_USAGE", R.attr.permission, CStr("android.permission.START_VIEW_PERMISSION_USAGE"))
        writer.writeElement("intent-filter") { writeHealthPermissionUsageIntentFilter(this) }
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

    @JvmName("writeDefaultCategoryTo")
    fun writeDefaultCategory(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.category.DEFAULT", R.attr.name, CStr("android.intent.category.DEFAULT"))
    }

    fun writeHealthPermissionUsageIntentFilter(writer: XmlElementWriter) {
        writer.writeElement("action") { writeViewPermissionUsageAction(this) }
        writer.writeElement("category") { writeHealthPermissionsCategory(this) }
    }

    fun writeTrampolineActivity(activityName: String, writer: XmlElementWriter) {
        writer.writeMessage(1) { writeTrampolineActivityElement(activityName, this) }
    }

    fun writeTimezoneChangedAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.TIMEZONE_CHANGED", R.attr.name, CStr("android.intent.action.TIMEZONE_CHANGED"))
    }

    fun writeBrowserControllerActivity(writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "com.capacitorjs.plugins.browser.BrowserControllerActivity", R.attr.name, CStr("com.capacitorjs.plugins.browser.BrowserControllerActivity"))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "false", R.attr.exported, CBool(false))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "launchMode", "2", R.attr.launchMode, CInt(2))
    }

    fun writeFilterMimeType(mimeType: String, writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "mimeType", mimeType, R.attr.mimeType, CStr(mimeType))
    }

    fun writeViewPermissionUsageAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.VIEW_PERMISSION_USAGE", R.attr.name, CStr("android.intent.action.VIEW_PERMISSION_USAGE"))
    }

    /**
     * OneSignal notification-opened activities: exported, excluded from recents, noHistory, with
     * an empty taskAffinity written as "" and a translucent framework theme.
     */
    fun writeTrampolineActivityElement(activityName: String, writer: XmlElementWriter) {
        writer.writeString(3, "activity")
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", activityName, R.attr.name, CStr(activityName))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "excludeFromRecents", "true", R.attr.excludeFromRecents, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "exported", "true", R.attr.exported, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "noHistory", "true", R.attr.noHistory, CBool(true))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "taskAffinity", "", R.attr.taskAffinity, CStr(""))
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "theme", "@android:style/Theme.Translucent.NoTitleBar", R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar))
    }

    fun writeTimeSetAction(writer: XmlElementWriter) {
        writer.writeAttribute("http://schemas.android.com/apk/res/android", "name", "android.intent.action.TIME_SET", R.attr.name, CStr("android.intent.action.TIME_SET"))
    }



    /**
     * Writes the element body inline inside writeMessage(1) rather than through a separate element
     * function. writeApplicationElement adds the field-5 level.
     */
    fun writeCameraLoadingActivity(element: XmlElementWriter) {
        element.writeMessage(1) {
            writeString(3, "activity")
            writeAttribute(ANDROID_NS, "theme", "@android:style/Theme.Translucent.NoTitleBar.Fullscreen",
                android.R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen))
            writeAttribute(ANDROID_NS, "name", "io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity",
                android.R.attr.name, CStr("io.ionic.libs.ioncameralib.view.IONCAMRLoadingActivity"))
        }
    }

    /**
     * WebViewActivity is not exported and is resizeable. Its screenOrientation is written even
     * when negative, which differs from customActivityElement.
     */
    fun addActivityTemplate(orientationValue: Int, ids: TemplateResourceIds, config: ApkConfig, element: XmlElementWriter) {
        val wrapperName = "com.dorletec.template.WebViewActivity"
        element.writeMessage(1) {
            writeString(3, "activity")
            writeAttribute(ANDROID_NS, "name", wrapperName, android.R.attr.name, CStr(wrapperName))
            writeAttribute(ANDROID_NS, "exported", "false", android.R.attr.exported, CBool(false))
            writeAttribute(ANDROID_NS, "resizeableActivity", "true", android.R.attr.resizeableActivity, CBool(true))
            writeAttribute(ANDROID_NS, "screenOrientation", orientationValue.toString(),
                android.R.attr.screenOrientation, CInt(orientationValue))
            // ids.selectTheme decides the reference, and the text follows it: when the result
            // equals ids.themeFullscreen the text is "@style/Theme.DorleTec.Template.Fullscreen",
            // otherwise "@style/Theme.DorleTec.Template".
            val themeUsed = ids.selectTheme(config)
            writeAttribute(ANDROID_NS, "theme",
                if (themeUsed == ids.themeFullscreen) "@style/Theme.DorleTec.Template.Fullscreen" else "@style/Theme.DorleTec.Template",
                android.R.attr.theme, CRef(themeUsed))
            // keyboardHidden | orientation | screenLayout | uiMode | screenSize | smallestScreenSize
            writeAttribute(ANDROID_NS, "configChanges", "0x0FA0", android.R.attr.configChanges, CHex(0x0FA0))
            // adjustResize
            writeAttribute(ANDROID_NS, "windowSoftInputMode", "adjustResize", android.R.attr.windowSoftInputMode, CHex(0x10))
            // supportsPictureInPicture is written only when PiP is enabled; otherwise the
            // attribute is left out, not written as false.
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
        writeMessage(5) { customActivityNode(name, exported, orient, themeRef, this) }
    }

    /**
     * One activity-alias child per alias returned by buildAliases, which receives the launcher
     * icon id and the alternate icon ids.
     */
    fun XmlElementWriter.writeLauncherAliases(config: ApkConfig, ids: TemplateResourceIds) {
        for (alias in LauncherAliasPlanner.buildAliases(config, ids.icLauncher, ids.altIcons)) {
            writeMessage(5) { launcherAliasNode(config, alias, this) }
        }
    }

    fun XmlElementWriter.writeJobService(name: String) {
        writeMessage(5) { jobServiceNode(name, this) }
    }

    fun XmlElementWriter.writeIntentFilter() {
        writeElement("intent-filter") { writeMainIntentFilter(this) }
    }

    fun XmlElementWriter.writeInitOrderProvider(name: String, authorities: String, initOrder: Int) {
        writeMessage(5) { writeInitOrderProviderNode(name, authorities, initOrder, this) }
    }

    /**
     * Every extension-style attribute write passes through here: the attribute becomes a field-4
     * message whose body writeNodeBody fills. The non-extension writeAttribute(w, …) forwards to
     * this same function.
     */
    fun XmlElementWriter.writeAttribute(ns: String, name: String, value: String, resId: Int, compiled: AttrValue) {
        writeMessage(4) { writeNodeBody(ns, name, value, resId, compiled, this) }
    }

    fun XmlElementWriter.writeReceiver(name: String) {
        writeElement("receiver") { writeExportedName(name, this) }
    }

    /**
     * Order of the manifest's children: uses-sdk, then uses-feature, then uses-permission (plus
     * one <permission> for OneSignal), then <application> from addMainActivity, then <queries>.
     */
    fun writeManifest(manifest: XmlElementWriter, config: ApkConfig, ids: TemplateResourceIds) {
        // The namespace declaration sits in field 1 of the manifest element, next to its tag and
        // attributes, not as a child node.
        manifest.writeMessage(1) { writeAndroidNamespace(this) }
        manifest.writeString(3, "manifest")
        // "package" has no namespace and no resource id, so writeNodeBody omits fields 1 and 5 for
        // it.
        manifest.writeAttribute("", "package", config.packageName, 0, CStr(config.packageName))
        manifest.writeAttribute(ANDROID_NS, "versionCode", config.versionCode.toString(),
            android.R.attr.versionCode, CInt(config.versionCode))
        manifest.writeAttribute(ANDROID_NS, "versionName", config.appVersion,
            android.R.attr.versionName, CStr(config.appVersion))

        manifest.writeElement("uses-sdk") { writeUsesSdk(config, this) }

        // leanback and touchscreen are always declared as not required. The hardware features
        // below are added as not required only when the matching permission is on.
        manifest.writeUsesFeature("android.software.leanback", false)
        manifest.writeUsesFeature("android.hardware.touchscreen", false)
        if (config.permissions.camera) {
            manifest.writeUsesFeature("android.hardware.camera", false)
        }
        if (config.permissions.microphone) {
            manifest.writeUsesFeature("android.hardware.microphone", false)
        }
        // Either location permission adds the general location feature. Only fine location also
        // adds gps.
        if (config.permissions.locationFine || config.permissions.locationCoarse) {
            manifest.writeUsesFeature("android.hardware.location", false)
        }
        if (config.permissions.locationFine) {
            manifest.writeUsesFeature("android.hardware.location.gps", false)
        }
        if (config.permissions.nfc) {
            manifest.writeUsesFeature("android.hardware.nfc", false)
        }

        for (permission in AppPermissions.requiredPermissions) {
            manifest.writeUsesPermission(permission)
        }
        for (permission in AppPermissions.getPushPermissions(config)) {
            manifest.writeUsesPermission(permission)
        }
        if (config.isIapRequired()) {
            manifest.writeUsesPermission("com.android.vending.BILLING")
        }
        for (permission in FirebaseManifestEntries.buildPermissions(config)) {
            manifest.writeUsesPermission(permission)
        }
        // These permissions may carry maxSdkVersion and usesPermissionFlags from
        // config.permissions. A null from getMaxSdkFor or getFlagsFor leaves that attribute out.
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
            // Declares the package's own C2D_MESSAGE permission before requesting it in the loop
            // that follows.
            manifest.writeElement("permission") { writeC2dMessagePermission(config, this) }
            for (permission in listOf(
                "${config.packageName}.permission.C2D_MESSAGE",
                "android.permission.WAKE_LOCK",
                "com.google.android.c2dm.permission.RECEIVE",
                "android.permission.RECEIVE_BOOT_COMPLETED",
            )) {
                manifest.writeUsesPermission(permission)
            }
        }

        // AppMint push adds its permissions only when OneSignal is off, since the OneSignal block
        // already requests WAKE_LOCK and C2DM RECEIVE.
        if (config.enableAppMintPush && !config.enableOneSignal) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
            manifest.writeUsesPermission("android.permission.WAKE_LOCK")
            manifest.writeUsesPermission("com.google.android.c2dm.permission.RECEIVE")
        }

        // POST_NOTIFICATIONS is declared once, by the first feature that needs it.
        if (config.enableMediaNotification && !config.enableOneSignal && !config.enableAppMintPush) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
        }

        // Worked case: OneSignal off, AppMint push off, media notification on, reminders on. The
        // media branch writes POST_NOTIFICATIONS, and this branch is skipped because
        // enableMediaNotification is true.
        if ((config.permissions.notifications || config.permissions.reminders)
            && !config.enableOneSignal && !config.enableAppMintPush && !config.enableMediaNotification
        ) {
            manifest.writeUsesPermission("android.permission.POST_NOTIFICATIONS")
        }

        // Reminders add RECEIVE_BOOT_COMPLETED only without OneSignal, because the OneSignal block
        // already requested it.
        if (config.permissions.reminders) {
            manifest.writeUsesPermission(
                "android.permission.SCHEDULE_EXACT_ALARM",
                maxSdk = config.permissions.getMaxSdkFor("android.permission.SCHEDULE_EXACT_ALARM"),
            )
            if (config.permissions.useExactAlarm) {
                manifest.writeUsesPermission("android.permission.USE_EXACT_ALARM")
            }
            if (!config.enableOneSignal) {
                manifest.writeUsesPermission("android.permission.RECEIVE_BOOT_COMPLETED")
            }
            manifest.writeUsesPermission("android.permission.USE_FULL_SCREEN_INTENT")
        }

        // Admob permission.
        if (config.enableAds && (config.adNetwork == AdNetwork.ADMOB ||
                config.adNetwork == AdNetwork.BOTH)) {
            // Needs only enableAds and an AdMob network, which is a looser test than the one for
            // the ad components in writeApplicationElement.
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

        // <application> is written before <queries>, so it is the earlier of the two children of
        // <manifest>.
        manifest.addMainActivity(config, ids)
        manifest.addMainQueries(config)
    }

    fun XmlElementWriter.writeService(name: String, enabled: Boolean? = null) {
        writeMessage(5) { writeServiceNode(name, enabled, this) }
    }

    fun XmlElementWriter.writeUsesPermission(name: String, maxSdk: Int? = null, permFlags: Int? = null) {
        writeElement("uses-permission") { writeUsesPermission(name, maxSdk, permFlags, this) }
    }

    /**
     * writeMetaDataEntry never passes ref, so reference values reach writeMetaValue only when this
     * is called directly.
     */
    fun XmlElementWriter.writeMetaData(
        name: String,
        str: String? = null,
        ref: Int? = null,
        intVal: Int? = null,
        boolVal: Boolean? = null,
    ) {
        writeElement("meta-data") { writeMetaValue(name, boolVal, str, intVal, ref, this) }
    }

    /**
     * WorkManager and Room components come last in <application>, in the order written below; the
     * SMS receiver is added only with the SMS permission.
     */
    fun XmlElementWriter.writeWorkManagerEntries(config: ApkConfig) {
        writeMessage(5) { writeInitProviderMessage(config, this) }
        writeMessage(5) { writeJobServiceMessage(this) }
        writeService("androidx.work.impl.background.systemalarm.SystemAlarmService")
        writeService("androidx.work.impl.foreground.SystemForegroundService")
        writeMessage(5) { writeForceStopReceiver() }
        writeMessage(5) { writeRescheduleReceiver() }
        writeMessage(5) { writeConstraintProxySection(this) }
        writeMessage(5) { writeMultiInstanceService(this) }
        // config.permissions.sms controls only the SMS receiver. The WorkManager entries above are
        // written for every config.
        if (config.permissions.sms) {
            writeMessage(5) { writeUnnamedReceiverSection(this) }
        }
    }

    /**
     * activeBackgroundExecution is computed once and shared by every component, so all
     * foreground-service type texts come from the same joined value.
     */
    fun XmlElementWriter.writeComponents(config: ApkConfig) {
        val components = ManifestComponents
        val background = components.activeBackgroundExecution(config)
        for (component in components.buildComponents(config)) {
            writeMessage(5) { writeComponentMessage(component, background, this) }
        }
    }

    fun XmlElementWriter.addMainQueries(config: ApkConfig) {
        writeElement("queries") { writeQueries(config, this) }
    }

    fun XmlElementWriter.writePluginEntries(config: ApkConfig) {
        writeMessage(5) { writeBarcodeActivityMessage(this) }
        writeMessage(5) { writeDocumentScannerActivityMessage(this) }
        writeMessage(5) { writeMlKitProvider(config) }
        writeMessage(5) { writeComponentService() }
        writeMessage(5) { writeModuleDependencies() }
    }

    /**
     * Adds one child node: field 5 wraps a node, whose field 1 is the element, whose field 3 is
     * the tag, and then the block's attributes and children follow.
     */
    fun XmlElementWriter.writeElement(tag: String, block: XmlElementWriter.() -> Unit) {
        writeMessage(5) { writeTaggedChildMessage(tag, block, this) }
    }

    fun XmlElementWriter.writeLocalNotifications(config: ApkConfig, ids: TemplateResourceIds) {
        for (className in listOf(
            "com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher",
            "com.capacitorjs.plugins.localnotifications.NotificationDismissReceiver",
        )) {
            writeMessage(5) { writeNamedReceiverList(className) }
        }
        writeMessage(5) { writeLocalNotificationReceiver() }
        writeMessage(5) { writeLocalNotificationsSection(config, ids, this) }
    }

    /**
     * The returned bytes are a single top-level field 1 holding the manifest element. No header or
     * outer wrapper is added here.
     */
    fun buildManifest(config: ApkConfig, ids: TemplateResourceIds): ByteArray =
        encodeMessage { writeManifestNode(config, ids) }

    /**
     * Runs the block on a fresh writer and returns that writer's buffer. Nothing is written until
     * the block returns, and nested lengths are computed inside writeMessage.
     */
    fun encodeMessage(block: XmlElementWriter.() -> Unit): ByteArray {
        val writer = XmlElementWriter()
        writer.block()
        return writer.toByteArray()
    }

    /**
     * The push-path set: instance-id receiver, AppMint messaging service, Firebase init provider
     * and Firebase discovery service, in that order.
     */
    fun XmlElementWriter.writePushServiceEntries(config: ApkConfig) {
        writeMessage(5) { writeFirebaseIidReceiverNode() }
        writeMessage(5) { writeAppMintServiceSection(this) }
        writeMessage(5) { writeFirebaseInitProviderNode(config) }
        writeMessage(5) { writeComponentDiscoveryServiceNode() }
    }

    fun XmlElementWriter.writeUsesFeature(name: String, required: Boolean) {
        writeElement("uses-feature") { writeNameRequired(name, required, this) }
    }

    /**
     * Every OneSignal-related child of <application>, in a fixed order: FCM receiver, dismiss
     * receiver, boot and upgrade receivers, two trampolines, permissions activity, two sync job
     * services, then the Firebase receiver, service, init provider and discovery service.
     */
    fun XmlElementWriter.addOneSignal(config: ApkConfig, ids: TemplateResourceIds) {
        writeMessage(5) { addFcmReceiver(config, this) }
        writeReceiver("com.onesignal.notifications.receivers.NotificationDismissReceiver")
        writeMessage(5) { writeOneSignalBootReceiverNode() }
        writeMessage(5) { writeExtraElementNode() }
        for (name in listOf(
            "com.onesignal.notifications.activities.NotificationOpenedActivity",
            "com.onesignal.notifications.activities.NotificationOpenedActivityAndroid22AndOlder",
        )) {
            writeMessage(5) { writeTrampolineActivity(name, this) }
        }
        // The permissions activity is written inline; its theme resolves to
        // ids.oneSignalPermissionsTheme.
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
        writeMessage(5) { instanceIdReceiverNode(this) }
        writeMessage(5) { messagingServiceNode(this) }
        writeMessage(5) { writeFirebaseInitProviderNode(config, this) }
        writeMessage(5) { writeFirebaseComponentServiceNode(this) }
    }

    fun XmlElementWriter.writeFirebaseComponent(entry: ManifestComponent) {
        writeElement(entry.tag) { writeActivity(entry, this) }
    }

    fun XmlElementWriter.writeReminderEntries(alarmClock: Boolean) {
        writeMessage(5) { writeReminderAlarmReceiverNode() }
        writeMessage(5) { writeReminderBootReceiverNode() }
        if (alarmClock) {
            writeMessage(5) {
                writeMessage(1) { alarmRingServiceElement(this) }
            }
        }
    }

    fun XmlElementWriter.writeWidgetReceiver(ids: TemplateResourceIds) {
        writeMessage(5) { writeWidgetProviderNode(ids) }
    }

    fun XmlElementWriter.addHealthConnect(config: ApkConfig, ids: TemplateResourceIds) {
        if (!ApkFeatureChecks.hasHealthPermissions(config)) {
            return
        }
        val healthTypes = HealthDataTypes
        writeMessage(5) { writeHealthRationaleActivityNode(ids) }
        writeMessage(5) { writeHealthPermissionUsageAlias(this) }
        writeMessage(5) {
            writeMessage(1) { healthDataServiceElement(this) }
        }
    }

    /**
     * Despite its name, this adds the <application> child: it maps the orientation and then writes
     * the application element through addTemplateBlock.
     */
    fun XmlElementWriter.addMainActivity(config: ApkConfig, ids: TemplateResourceIds) {
        // The ActivityInfo constants are PORTRAIT = 1, LANDSCAPE = 0 and UNSPECIFIED = -1, and the
        // when covers every ScreenOrientation value.
        val orientationValue = when (config.screenOrientation) {
            ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ScreenOrientation.UNSPECIFIED -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        writeMessage(5) { addTemplateBlock(config, ids, orientationValue, this) }
    }

    // Helpers the parts call under these forms: the writer passed first instead of as receiver,
    // the <application> node, and meta-data entries with named values.
    @JvmName("writeAttributeTo")
    fun writeAttribute(w: XmlElementWriter, ns: String, name: String, value: String, resId: Int, compiled: AttrValue) =
        w.writeAttribute(ns, name, value, resId, compiled)

    @JvmName("writeElementTo")
    fun writeElement(w: XmlElementWriter, tag: String, block: (XmlElementWriter) -> Unit) = w.writeElement(tag, block)

    /**
     * Writes the application element at field 1. addMainActivity supplies the field-5 level around
     * it.
     */
    private fun addTemplateBlock(config: ApkConfig, ids: TemplateResourceIds, orientation: Int, w: XmlElementWriter) =
        w.writeMessage(1) { writeApplicationElement(config, ids, orientation, this) }

    /**
     * Maps the named arguments onto writeMetaData. Only one of value, intValue and flag is
     * expected per call, and writeMetaValue picks the boolean first when several are set.
     */
    private fun writeMetaDataEntry(w: XmlElementWriter, name: String, value: String? = null, intValue: Int? = null, flag: Boolean? = null) =
        w.writeMetaData(name, str = value, intVal = intValue, boolVal = flag)

    /**
     * Compiled value of a manifest attribute, written next to its raw text. CStr holds names, CBool
     * flags, CInt plain numbers (screenOrientation), CHex bit masks whose text is hex
     * (configChanges), and CRef a resource id (an android.R constant or a TemplateResourceIds
     * value), so the raw text beside a CRef is only descriptive.
     */
    sealed class AttrValue

    /**
     * An empty string is still written, as a zero-length string field inside compiled field 2.
     */
    data class CStr(val v: String) : AttrValue()

    /**
     * Sent through writeInt32, so a negative number such as -1 is sign-extended into a ten-byte
     * varint.
     */
    data class CInt(val v: Int) : AttrValue()

    data class CBool(val v: Boolean) : AttrValue()

    /**
     * Sent through writeUInt32, which masks to 32 bits, so even a mask with the top bit set takes
     * at most five bytes.
     */
    data class CHex(val v: Int) : AttrValue()

    /**
     * writeValue writes the id at field 2 inside compiled field 1. The raw text next to it does
     * not affect what id is stored.
     */
    data class CRef(val id: Int) : AttrValue()

    // Protobuf-style wire encoding: a field key, then a varint or a length-delimited payload.
    class XmlElementWriter {
        /**
         * Each writer owns its buffer. writeMessage creates a child writer per nested message and
         * copies its bytes in once the child is complete.
         */
        val out = ByteArrayOutputStream()

        fun toByteArray(): ByteArray = out.toByteArray()

        /**
         * The key has wire type 0. writeBool(8, true) writes 0x40, then 0x01; false writes 0x00
         * rather than leaving the field out.
         */
        fun writeBool(fn: Int, v: Boolean) {
            writeVarint((fn shl 3).toLong())
            writeVarint(if (v) 1L else 0L)
        }

        /**
         * v.toLong() keeps the sign, so writeInt32(6, -1) writes the key and then nine 0xFF bytes
         * followed by 0x01.
         */
        fun writeInt32(fn: Int, v: Int) {
            writeVarint((fn shl 3).toLong())
            writeVarint(v.toLong())
        }

        /**
         * The block runs on the child writer before anything is written here, so the payload
         * length is known before the key and length prefix. An empty block still writes the key
         * and a length of 0.
         */
        fun writeMessage(fn: Int, block: XmlElementWriter.() -> Unit) {
            val child = XmlElementWriter()
            child.block()
            val bytes = child.out.toByteArray()
            writeVarint(((fn shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            out.write(bytes)
        }

        /**
         * The length is counted in UTF-8 bytes, not characters. writeString(3, "service") writes
         * 0x1A, 0x07 and then seven bytes.
         */
        fun writeString(fn: Int, v: String) {
            val bytes = v.toByteArray(Charsets.UTF_8)
            writeVarint(((fn shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            out.write(bytes)
        }

        /**
         * Masking to 32 bits makes -1 encode as FF FF FF FF 0F, five bytes instead of ten.
         */
        fun writeUInt32(fn: Int, v: Int) {
            writeVarint((fn shl 3).toLong())
            writeVarint(v.toLong() and 0xffffffffL)
        }

        // Base-128 varint, low seven bits first.
        fun writeVarint(value: Long) {
            // Emits seven bits at a time, lowest first, and sets the high bit on every byte except
            // the last. 300 gives 0xAC then 0x02, and a key such as field 5 with wire type 2 is
            // the single byte 0x2A.
            var remaining = value
            while (true) {
                // ushr shifts in zeros, so a negative value still reaches zero after at most ten
                // bytes.
                val next = remaining ushr 7
                if (next == 0L) {
                    break
                }
                out.write((remaining.toInt() and 0x7f) or 0x80)
                remaining = next
            }
            // The final byte has its high bit clear, which marks the end of the varint; zero is
            // written as a single 0x00.
            out.write(remaining.toInt() and 0x7f)
        }
    }

}

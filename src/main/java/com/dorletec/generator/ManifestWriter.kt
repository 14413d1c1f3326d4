package com.dorletec.generator

// Attribute value types and the manifest element writers for provider, service, receiver,
// activity and alias elements. Members used here but declared elsewhere in this object:
// class ElementWriter
// fun writeCameraProvider(config: ApkConfig, resources: ResourceLookup, writer: ElementWriter)
// fun writeMessagingIntentFilter(writer: ElementWriter)
// fun ElementWriter.writeIntentFilter()
// fun ElementWriter.writeAttribute(ns: String, name: String, value: String, resId: Int, compiled: AttrValue)
// fun ElementWriter.writeElement(tag: String, block: (ElementWriter) -> Unit)
object ManifestWriter {
    private const val NS_ANDROID = "http://schemas.android.com/apk/res/android"
    private const val TAG_ACTIVITY = "activity"
    private const val TAG_PROVIDER = "provider"
    private const val TAG_META_DATA = "meta-data"
    internal const val THEME_HIDDEN_DEFAULT = "@style/Theme.Hidden"
    private const val FILE_PROVIDER_NAME = "androidx.core.content.FileProvider"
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

    /**
     * These are the encoded forms passed alongside each attribute's text. CBool holds flags, CStr
     * holds names, and CRef holds resource ids.
     */
    data class CBool(val v: Boolean) : AttrValue()

    /**
     * CHex and CInt both hold an Int. Which class is used decides how the value is typed when
     * encoded. Flag masks here use CHex, while screenOrientation uses CInt.
     */
    data class CHex(val v: Int) : AttrValue()

    data class CInt(val v: Int) : AttrValue()

    /**
     * id is a resource id. It is either an android.R constant or a value from ResourceLookup.
     */
    data class CRef(val id: Int) : AttrValue()

    data class CStr(val v: String) : AttrValue()

    sealed class AttrValue

    // The *Node functions wrap an element in message field 1; field 3 holds the element's tag.

    @JvmStatic
    fun imageEditorActivityNode(writer: ElementWriter) {
        writer.writeMessage(1) { imageEditorActivityElement(this) }
    }

    @JvmStatic
    fun fileProviderNode(config: ApkConfig, resources: ResourceLookup, writer: ElementWriter) {
        writer.writeMessage(1) { fileProviderElement(config, resources, this) }
    }

    @JvmStatic
    fun healthDataServiceElement(writer: ElementWriter) {
        // The tag is written before the attributes and children, matching every other element
        // writer here.
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", HEALTH_DATA_SERVICE_NAME, android.R.attr.name, CStr(HEALTH_DATA_SERVICE_NAME))
        writer.writeAttribute(NS_ANDROID, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeElement("intent-filter") { healthDataIntentFilter(this) }
    }

    @JvmStatic
    fun instanceIdReceiverNode(writer: ElementWriter) {
        writer.writeMessage(1) { instanceIdReceiverElement(this) }
    }

    @JvmStatic
    fun alarmRingServiceElement(writer: ElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", "com.dorletec.template.AlarmRingService", android.R.attr.name, CStr("com.dorletec.template.AlarmRingService"))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        // "mediaPlayback" is the text form and CHex(2) is its flag value. When the type changes,
        // both arguments must change together.
        writer.writeAttribute(NS_ANDROID, "foregroundServiceType", "mediaPlayback", android.R.attr.foregroundServiceType, CHex(2))
    }

    @JvmStatic
    fun imageEditorActivityElement(writer: ElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "theme", "@android:style/Theme.Black.NoTitleBar", android.R.attr.theme, CRef(android.R.style.Theme_Black_NoTitleBar))
        writer.writeAttribute(NS_ANDROID, "name", IONIC_CAMERA_IMAGE_EDITOR_ACTIVITY_NAME, android.R.attr.name, CStr(IONIC_CAMERA_IMAGE_EDITOR_ACTIVITY_NAME))
    }

    @JvmStatic
    fun fileProviderElement(config: ApkConfig, resources: ResourceLookup, writer: ElementWriter) {
        writer.writeString(3, TAG_PROVIDER)
        writer.writeAttribute(NS_ANDROID, "name", FILE_PROVIDER_NAME, android.R.attr.name, CStr(FILE_PROVIDER_NAME))
        // Authorities must be unique across installed apps, so the package name is the prefix. For
        // example, "com.example.app" becomes "com.example.app.fileprovider".
        writer.writeAttribute(NS_ANDROID, "authorities", config.packageName + ".fileprovider", android.R.attr.authorities, CStr(config.packageName + ".fileprovider"))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeAttribute(NS_ANDROID, "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool(true))
        writer.writeElement(TAG_META_DATA) { fileProviderPathsMetaData(resources, this) }
    }

    @JvmStatic
    fun healthDataIntentFilter(writer: ElementWriter) {
        writer.writeElement("action") { healthDataBindAction(this) }
    }

    @JvmStatic
    fun instanceIdReceiverElement(writer: ElementWriter) {
        writer.writeString(3, "receiver")
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_INSTANCE_ID_RECEIVER_NAME, android.R.attr.name, CStr(FIREBASE_INSTANCE_ID_RECEIVER_NAME))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        // The receiver is exported, but only senders that hold the c2dm SEND permission can
        // deliver to it.
        writer.writeAttribute(NS_ANDROID, "permission", FIREBASE_C2DM_PERMISSION, android.R.attr.permission, CStr(FIREBASE_C2DM_PERMISSION))
        writer.writeElement("intent-filter") { instanceIdIntentFilter(this) }
        writer.writeElement(TAG_META_DATA) { finishedAfterHandledMetaData(this) }
    }

    @JvmStatic
    fun photoPickerActivityNode(writer: ElementWriter) {
        writer.writeMessage(1) { photoPickerActivityElement(this) }
    }

    /**
     * This writes attributes only. The meta-data tag comes from the writeElement call in
     * fileProviderElement.
     */
    @JvmStatic
    fun fileProviderPathsMetaData(resources: ResourceLookup, writer: ElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FILE_PROVIDER_PATHS_NAME, android.R.attr.name, CStr(FILE_PROVIDER_PATHS_NAME))
        writer.writeAttribute(NS_ANDROID, "resource", "@xml/file_paths", android.R.attr.resource, CRef(resources.filePaths))
    }

    /**
     * This writes attributes only. The action tag comes from healthDataIntentFilter.
     */
    @JvmStatic
    fun healthDataBindAction(writer: ElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", HEALTH_DATA_BIND_ACTION, android.R.attr.name, CStr(HEALTH_DATA_BIND_ACTION))
    }

    @JvmStatic
    fun instanceIdIntentFilter(writer: ElementWriter) {
        writer.writeElement("action") { c2dmReceiveAction(this) }
    }

    @JvmStatic
    fun customActivityNode(className: String, exported: Boolean, orientation: Int, themeResId: Int, writer: ElementWriter) {
        writer.writeMessage(1) { customActivityElement(className, exported, orientation, themeResId, this) }
    }

    @JvmStatic
    fun photoPickerActivityElement(writer: ElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "theme", "@android:style/Theme.Translucent.NoTitleBar.Fullscreen", android.R.attr.theme, CRef(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen))
        writer.writeAttribute(NS_ANDROID, "name", IONIC_CAMERA_PHOTO_PICKER_ACTIVITY_NAME, android.R.attr.name, CStr(IONIC_CAMERA_PHOTO_PICKER_ACTIVITY_NAME))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
    }

    @JvmStatic
    fun notificationSoundProviderNode(config: ApkConfig, writer: ElementWriter) {
        writer.writeMessage(1) { notificationSoundProviderElement(config, this) }
    }

    /**
     * This writes attributes only. The action tag comes from instanceIdIntentFilter.
     */
    @JvmStatic
    fun c2dmReceiveAction(writer: ElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_CLOUD_MESSAGING_ACTION, android.R.attr.name, CStr(FIREBASE_CLOUD_MESSAGING_ACTION))
    }

    @JvmStatic
    fun customActivityElement(className: String, exported: Boolean, orientation: Int, themeResId: Int, writer: ElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "name", className, android.R.attr.name, CStr(className))
        // The exported text and the encoded flag both come from the same Boolean, so they cannot
        // disagree.
        writer.writeAttribute(NS_ANDROID, "exported", exported.toString(), android.R.attr.exported, CBool(exported))
        writer.writeAttribute(NS_ANDROID, "resizeableActivity", "true", android.R.attr.resizeableActivity, CBool(true))
        // A negative orientation leaves screenOrientation unset.
        if (orientation >= 0) {
            writer.writeAttribute(NS_ANDROID, "screenOrientation", orientation.toString(), android.R.attr.screenOrientation, CInt(orientation))
        }
        // The text "@theme" is only the source form. The encoded reference is always the caller's
        // themeResId.
        writer.writeAttribute(NS_ANDROID, "theme", "@theme", android.R.attr.theme, CRef(themeResId))
    }

    @JvmStatic
    fun metadataHolderServiceNode(writer: ElementWriter) {
        writer.writeMessage(1) { metadataHolderServiceElement(this) }
    }

    @JvmStatic
    fun notificationSoundProviderElement(config: ApkConfig, writer: ElementWriter) {
        writer.writeString(3, TAG_PROVIDER)
        writer.writeAttribute(NS_ANDROID, "name", NOTIFICATION_SOUND_PROVIDER_NAME, android.R.attr.name, CStr(NOTIFICATION_SOUND_PROVIDER_NAME))
        // This uses the same package-name prefix as the file provider, but with its own suffix so
        // the two authorities never collide. For example, "com.example.app" becomes
        // "com.example.app.notifsounds".
        writer.writeAttribute(NS_ANDROID, "authorities", config.packageName + ".notifsounds", android.R.attr.authorities, CStr(config.packageName + ".notifsounds"))
        // Unlike the file provider, this provider is exported. Both grant URI permissions.
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(NS_ANDROID, "grantUriPermissions", "true", android.R.attr.grantUriPermissions, CBool(true))
    }

    @JvmStatic
    fun launcherAliasNode(config: ApkConfig, alias: LauncherAliases.LauncherAlias, writer: ElementWriter) {
        writer.writeMessage(1) { launcherAliasElement(config, alias, this) }
    }

    /**
     * This writes attributes only. The meta-data tag comes from instanceIdReceiverElement.
     */
    @JvmStatic
    fun finishedAfterHandledMetaData(writer: ElementWriter) {
        writer.writeAttribute(NS_ANDROID, "name", FIREBASE_FINISHED_AFTER_HANDLED_KEY, android.R.attr.name, CStr(FIREBASE_FINISHED_AFTER_HANDLED_KEY))
        writer.writeAttribute(NS_ANDROID, "value", "true", android.R.attr.value, CBool(true))
    }

    @JvmStatic
    fun metadataHolderServiceElement(writer: ElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", ANDROIDX_METADATA_HOLDER_SERVICE_NAME, android.R.attr.name, CStr(ANDROIDX_METADATA_HOLDER_SERVICE_NAME))
        // The service is written both disabled and unexported.
        writer.writeAttribute(NS_ANDROID, "enabled", "false", android.R.attr.enabled, CBool(false))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
    }

    @JvmStatic
    fun hiddenActivityNode(resources: ResourceLookup, writer: ElementWriter) {
        writer.writeMessage(1) { hiddenActivityElement(resources, this) }
    }

    /**
     * Every alias targets SplashActivity. Only the label, icon, class name and enabled state vary.
     */
    @JvmStatic
    fun launcherAliasElement(config: ApkConfig, alias: LauncherAliases.LauncherAlias, writer: ElementWriter) {
        writer.writeString(3, "activity-alias")
        writer.writeAttribute(NS_ANDROID, "label", config.appName, android.R.attr.label, CStr(config.appName))
        // The icon and roundIcon attributes both encode alias.iconId, so each alias shows one icon
        // in both slots.
        writer.writeAttribute(NS_ANDROID, "icon", "@mipmap/icon", android.R.attr.icon, CRef(alias.iconId))
        writer.writeAttribute(NS_ANDROID, "name", alias.className, android.R.attr.name, CStr(alias.className))
        // isEnabled is written as both text and flag, so "true" or "false" always matches the
        // encoded value.
        writer.writeAttribute(NS_ANDROID, "enabled", alias.isEnabled.toString(), android.R.attr.enabled, CBool(alias.isEnabled))
        writer.writeAttribute(NS_ANDROID, "exported", "true", android.R.attr.exported, CBool(true))
        writer.writeAttribute(NS_ANDROID, "targetActivity", "com.dorletec.template.SplashActivity", android.R.attr.targetActivity, CStr("com.dorletec.template.SplashActivity"))
        writer.writeAttribute(NS_ANDROID, "roundIcon", "@mipmap/icon", android.R.attr.roundIcon, CRef(alias.iconId))
        writer.writeIntentFilter()
    }

    @JvmStatic
    fun messagingServiceNode(writer: ElementWriter) {
        writer.writeMessage(1) { messagingServiceElement(this) }
    }

    @JvmStatic
    fun jobServiceNode(className: String, writer: ElementWriter) {
        writer.writeMessage(1) { jobServiceElement(className, this) }
    }

    @JvmStatic
    fun cameraProviderNode(config: ApkConfig, resources: ResourceLookup, writer: ElementWriter) {
        writer.writeMessage(1) { writeCameraProvider(config, resources, this) }
    }

    @JvmStatic
    fun hiddenActivityElement(resources: ResourceLookup, writer: ElementWriter) {
        writer.writeString(3, TAG_ACTIVITY)
        writer.writeAttribute(NS_ANDROID, "name", CREDENTIALS_HIDDEN_ACTIVITY_NAME, android.R.attr.name, CStr(CREDENTIALS_HIDDEN_ACTIVITY_NAME))
        writer.writeAttribute(NS_ANDROID, "enabled", "true", android.R.attr.enabled, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        // The text "0x05A0" and CHex(1440) are the same number (0x5A0 = 5*256 + 10*16 = 1440). The
        // text is what shows in the manifest and the compiled value is what gets encoded, so
        // changing one without the other leaves them out of step.
        writer.writeAttribute(NS_ANDROID, "configChanges", "0x05A0", android.R.attr.configChanges, CHex(1440))
        // The text names THEME_HIDDEN_DEFAULT, but the encoded reference comes from
        // resources.themeHidden. That lookup must resolve to the style the text names.
        writer.writeAttribute(NS_ANDROID, "theme", THEME_HIDDEN_DEFAULT, android.R.attr.theme, CRef(resources.themeHidden))
    }

    @JvmStatic
    fun messagingServiceElement(writer: ElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", "com.google.firebase.messaging.FirebaseMessagingService", android.R.attr.name, CStr("com.google.firebase.messaging.FirebaseMessagingService"))
        writer.writeAttribute(NS_ANDROID, "directBootAware", "true", android.R.attr.directBootAware, CBool(true))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        writer.writeElement("intent-filter") { writeMessagingIntentFilter(this) }
    }

    @JvmStatic
    fun jobServiceElement(className: String, writer: ElementWriter) {
        writer.writeString(3, "service")
        writer.writeAttribute(NS_ANDROID, "name", className, android.R.attr.name, CStr(className))
        writer.writeAttribute(NS_ANDROID, "exported", "false", android.R.attr.exported, CBool(false))
        // JobScheduler only binds a job service that is protected by BIND_JOB_SERVICE.
        writer.writeAttribute(NS_ANDROID, "permission", "android.permission.BIND_JOB_SERVICE", android.R.attr.permission, CStr("android.permission.BIND_JOB_SERVICE"))
    }
}

package com.dorletec.generator

import android.net.Uri
import app.core.AppLinkUtils
import app.core.AuthRedirectUrls

/**
 * Builds the app's manifest through XmlElementWriter, one extension function per element or
 * attribute group.
 */
object ManifestWriter {
    /**
     * Every android: attribute written below uses this namespace URI.
     */
    private const val AndroidNs = "http://schemas.android.com/apk/res/android"

    /**
     * Typed compiled forms of attribute values. Each toString override replaces the data-class
     * default.
     */
    data class StringValue(val value: String) : AttrValue() {
        override fun toString(): String = "CStr(v=$value)"
    }

    data class BoolValue(val value: Boolean) : AttrValue() {
        override fun toString(): String = "CBool(v=$value)"
    }

    data class IntValue(val value: Int) : AttrValue() {
        override fun toString(): String = "CInt(v=$value)"
    }

    data class RefValue(val id: Int) : AttrValue() {
        override fun toString(): String = "CRef(id=$id)"
    }

    // Writes the element's tag name, then lets [block] add its attributes and children.
    fun XmlElementWriter.writeElementBody(tag: String, block: XmlElementWriter.() -> Unit) {
        // Field 3 carries the tag name here and in every element written by hand below, so keep
        // them in step.
        writeString(3, tag)
        block()
    }

    fun XmlElementWriter.writeManifestNode(config: ApkConfig, resources: TemplateResourceIds) {
        // The manifest element is nested as a message under field 1, the same field used for every
        // node written below.
        writeMessage(1) {
            writeManifestElement(config, resources)
        }
    }

    fun XmlElementWriter.writeActivity(
        config: ApkConfig,
        resources: TemplateResourceIds,
        screenOrientation: Int,
    ) {
        writeString(3, "activity")
        // Each attribute is written twice, as a raw string and as a typed compiled value with its
        // resource id. The two must stay in agreement.
        writeAttribute(
            AndroidNs,
            "name",
            value = "com.dorletec.template.SplashActivity",
            resId = android.R.attr.name,
            compiled = StringValue("com.dorletec.template.SplashActivity"),
        )
        writeAttribute(
            AndroidNs,
            "exported",
            value = "true",
            resId = android.R.attr.exported,
            compiled = BoolValue(true),
        )
        writeAttribute(
            AndroidNs,
            "resizeableActivity",
            value = "true",
            resId = android.R.attr.resizeableActivity,
            compiled = BoolValue(true),
        )
        // The raw string is the decimal form of the same int, e.g. 1 gives "1".
        writeAttribute(
            AndroidNs,
            "screenOrientation",
            value = screenOrientation.toString(),
            resId = android.R.attr.screenOrientation,
            compiled = IntValue(screenOrientation),
        )
        // Only the compiled reference carries the resource id. The "@style" string must name the
        // same resource as resources.themeSplash.
        writeAttribute(
            AndroidNs,
            "theme",
            value = "@style/Theme.DorleTec.Splash",
            resId = android.R.attr.theme,
            compiled = RefValue(resources.themeSplash),
        )
        // The activity only gets the filter from writeIntentFilter when there are no alternate
        // icons.
        if (!LauncherAliasPlanner.hasAlternateIcons(config)) {
            writeIntentFilter()
        }
        // This auth-redirect filter is always written, whatever the deep-link and share settings
        // are.
        writeElement("intent-filter") {
            writeElement("action") {
                writeViewActionItem()
            }
            writeElement("category") {
                writeDefaultCategory()
            }
            writeElement("category") {
                writeBrowsableCategory2()
            }
            writeElement("data") {
                writeAuthSchemeHost(config)
            }
        }
        // Deep link intent-filters: one for the website host, one for the app-name scheme
        if (config.enableDeepLinks) {
            // The host comes out null if parsing throws or the URL has no host. Either case, or an
            // empty host, skips the website filter.
            val deepLinkHost = try {
                Uri.parse(config.websiteUrl)
            } catch (e: Exception) {
                null
            }?.host
            if (!deepLinkHost.isNullOrEmpty()) {
                writeElement("intent-filter") {
                    writeDeepLinkIntentFilter(deepLinkHost)
                }
            }
            // The sanitized name can come out empty, and then no custom-scheme filter is written.
            val appSlug = AppLinkUtils.sanitizeAppName(config.appName)
            if (appSlug.isNotEmpty()) {
                writeElement("intent-filter") {
                    writeDataIntentFilter2(appSlug)
                }
            }
        }
        // Share-view filter for the configured MIME types
        val imageMimes = ApkConfig.shareViewMimeTypes(config)
        // An empty MIME list writes no share-view filter at all.
        if (imageMimes.isNotEmpty()) {
            writeElement("intent-filter") {
                addDataFilters(imageMimes)
            }
        }
        // Share-target filters: one for ACTION_SEND and one for ACTION_SEND_MULTIPLE.
        val sendMimes = ApkConfig.shareSendMimeTypes(config)
        if (sendMimes.isNotEmpty()) {
            // This writes one filter per action, each with the same MIME list.
            listOf("android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE").forEach { action ->
                writeElement("intent-filter") {
                    writeDataIntentFilter(sendMimes, action)
                }
            }
        }
    }

    fun XmlElementWriter.writeDeepLinkIntentFilter(host: String) {
        // autoVerify makes Android check this host's Digital Asset Links. Verification only
        // applies to a filter with VIEW, DEFAULT and BROWSABLE plus http or https data, so none of
        // those children may be dropped from this filter.
        writeAttribute(
            AndroidNs,
            "autoVerify",
            value = "true",
            resId = android.R.attr.autoVerify,
            compiled = BoolValue(true),
        )
        writeElement("action") {
            writeViewActionName()
        }
        writeElement("category") {
            writeDefaultCategory2()
        }
        writeElement("category") {
            writeBrowsableCategory3()
        }
        writeElement("data") {
            writeHttpDataHost(host)
        }
        writeElement("data") {
            writeHttpsDataHost(host)
        }
    }

    /**
     * Unlike the deep-link filter, this one carries no category.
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
     * MAIN together with HOME marks the element as a home-screen activity.
     */
    fun XmlElementWriter.writeHomeIntentFilter() {
        writeElement("action") {
            writeNamedIntentAction("android.intent.action.MAIN")
        }
        writeElement("category") {
            writeNamedChild("android.intent.category.HOME")
        }
    }

    fun XmlElementWriter.writeFirebaseIidReceiverNode() {
        writeMessage(1) {
            writeFirebaseIidReceiver()
        }
    }

    /**
     * Generic receiver that cannot be reached from outside the app.
     */
    fun XmlElementWriter.writeReceiver(name: String) {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = name,
                resId = android.R.attr.name,
                compiled = StringValue(name),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
        }
    }

    /**
     * This receiver is enabled at install and takes no intent filter.
     */
    fun XmlElementWriter.writeForceStopReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "androidx.work.impl.utils.ForceStopRunnable\$BroadcastReceiver",
                resId = android.R.attr.name,
                compiled = StringValue("androidx.work.impl.utils.ForceStopRunnable\$BroadcastReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "false",
                resId = android.R.attr.directBootAware,
                compiled = BoolValue(false),
            )
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "true",
                resId = android.R.attr.enabled,
                compiled = BoolValue(true),
            )
        }
    }

    fun XmlElementWriter.writeRescheduleReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "androidx.work.impl.background.systemalarm.RescheduleReceiver",
                resId = android.R.attr.name,
                compiled = StringValue("androidx.work.impl.background.systemalarm.RescheduleReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "false",
                resId = android.R.attr.directBootAware,
                compiled = BoolValue(false),
            )
            // The receiver starts disabled. Its boot and time broadcasts reach it only after the
            // component is enabled at runtime.
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "false",
                resId = android.R.attr.enabled,
                compiled = BoolValue(false),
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
     * LOCKED_BOOT_COMPLETED is only delivered to direct-boot-aware components, so directBootAware
     * must stay true while that action is listed.
     */
    fun XmlElementWriter.writeLocalNotificationReceiver() {
        writeMessage(1) {
            writeString(3, "receiver")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver",
                resId = android.R.attr.name,
                compiled = StringValue("com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver"),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "true",
                resId = android.R.attr.directBootAware,
                compiled = BoolValue(true),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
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

    fun XmlElementWriter.writeComponentService() {
        writeMessage(1) {
            writeString(3, "service")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.mlkit.common.internal.MlKitComponentDiscoveryService",
                resId = android.R.attr.name,
                compiled = StringValue("com.google.mlkit.common.internal.MlKitComponentDiscoveryService"),
            )
            writeAttribute(
                AndroidNs,
                "directBootAware",
                value = "true",
                resId = android.R.attr.directBootAware,
                compiled = BoolValue(true),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
            // This adds one meta-data entry per registrar suffix. Suffix "X" gives the name
            // "com.google.firebase.components:X" with the ComponentRegistrar value.
            MlKitComponentPlanner.planRegistrars().forEach { suffix ->
                writeElement("meta-data") {
                    writeFirebaseMetaData(suffix)
                }
            }
        }
    }

    fun XmlElementWriter.writeModuleDependencies() {
        writeMessage(1) {
            writeString(3, "service")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.android.gms.metadata.ModuleDependencies",
                resId = android.R.attr.name,
                compiled = StringValue("com.google.android.gms.metadata.ModuleDependencies"),
            )
            // The service is disabled and not exported, so it is never started or bound. Only its
            // nested children are declared.
            writeAttribute(
                AndroidNs,
                "enabled",
                value = "false",
                resId = android.R.attr.enabled,
                compiled = BoolValue(false),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
            writeElement("intent-filter") {
                writeModuleDependenciesSection()
            }
            writeElement("meta-data") {
                writePhotopickerMetadata()
            }
        }
    }

    fun XmlElementWriter.writeMlKitProvider(config: ApkConfig) {
        writeMessage(1) {
            writeString(3, "provider")
            writeAttribute(
                AndroidNs,
                "name",
                value = "com.google.mlkit.common.internal.MlKitInitProvider",
                resId = android.R.attr.name,
                compiled = StringValue("com.google.mlkit.common.internal.MlKitInitProvider"),
            )
            // Provider authorities must be unique on a device. Deriving it from the package name
            // keeps two generated apps apart, e.g. "com.example.app.mlkitinitprovider".
            writeAttribute(
                AndroidNs,
                "authorities",
                value = "${config.packageName}.mlkitinitprovider",
                resId = android.R.attr.authorities,
                compiled = StringValue("${config.packageName}.mlkitinitprovider"),
            )
            writeAttribute(
                AndroidNs,
                "exported",
                value = "false",
                resId = android.R.attr.exported,
                compiled = BoolValue(false),
            )
            // Within a process, providers with a higher initOrder are created before those with a
            // lower one.
            writeAttribute(
                AndroidNs,
                "initOrder",
                value = "99",
                resId = android.R.attr.initOrder,
                compiled = IntValue(99),
            )
        }
    }

    fun XmlElementWriter.writeNamedAction(value: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = value,
            resId = android.R.attr.name,
            compiled = StringValue(value),
        )
    }

    fun XmlElementWriter.writeNamedIntentAction(value: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = value,
            resId = android.R.attr.name,
            compiled = StringValue(value),
        )
    }

    fun XmlElementWriter.writeViewActionItem() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.action.VIEW",
            resId = android.R.attr.name,
            compiled = StringValue("android.intent.action.VIEW"),
        )
    }

    fun XmlElementWriter.writeViewAction() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.action.VIEW",
            resId = android.R.attr.name,
            compiled = StringValue("android.intent.action.VIEW"),
        )
    }

    fun XmlElementWriter.writeDefaultCategory() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.category.DEFAULT",
            resId = android.R.attr.name,
            compiled = StringValue("android.intent.category.DEFAULT"),
        )
    }

    fun XmlElementWriter.writeBrowsableCategory2() {
        writeAttribute(
            AndroidNs,
            "name",
            value = "android.intent.category.BROWSABLE",
            resId = android.R.attr.name,
            compiled = StringValue("android.intent.category.BROWSABLE"),
        )
    }

    fun XmlElementWriter.writeAuthSchemeHost(config: ApkConfig) {
        // Android matches intent-filter hosts case-sensitively, so this host must equal the host
        // of the auth redirect URL character for character.
        val authPackage = AuthRedirectUrls.lowercasePackageName(config.packageName)
        writeAttribute(
            AndroidNs,
            "scheme",
            value = "appmintauth",
            resId = android.R.attr.scheme,
            compiled = StringValue("appmintauth"),
        )
        writeAttribute(
            AndroidNs,
            "host",
            value = authPackage,
            resId = android.R.attr.host,
            compiled = StringValue(authPackage),
        )
    }

    fun XmlElementWriter.writeSchemeData(scheme: String) {
        writeAttribute(
            AndroidNs,
            "scheme",
            value = scheme,
            resId = android.R.attr.scheme,
            compiled = StringValue(scheme),
        )
    }

    fun XmlElementWriter.writeFirebaseMetaData(component: String) {
        writeAttribute(
            AndroidNs,
            "name",
            value = "com.google.firebase.components:$component",
            resId = android.R.attr.name,
            compiled = StringValue("com.google.firebase.components:$component"),
        )
        writeAttribute(
            AndroidNs,
            "value",
            value = "com.google.firebase.components.ComponentRegistrar",
            resId = android.R.attr.value,
            compiled = StringValue("com.google.firebase.components.ComponentRegistrar"),
        )
    }
}

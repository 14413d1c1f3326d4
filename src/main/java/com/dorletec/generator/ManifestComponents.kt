package com.dorletec.generator

import app.core.BackgroundConfig

/**
 * The decision of which manifest components and permissions a build needs, as pure data.
 *
 * Each component carries its foreground-service type mask, its intent actions and an optional `<property>`.
 */
object ManifestComponents {

    /**
     * A `<service>` / `<receiver>` decision, without the XML: the element, its name, the declared foreground-service types,
     * its intent actions and an optional property.
     */
    data class Component(
        val tag: String,                      // "service" or "receiver"
        val name: String,                     // fully-qualified class name
        val foregroundServiceType: Int? = null,
        val actions: List<String> = emptyList(),
        val property: Pair<String, String>? = null,
    )

    /** The components a build needs, or nothing when background execution is off. */
    fun buildComponents(config: ApkConfig): List<Component> {
        /**
         * Returning early here means a build with background execution absent or fully disabled
         * declares no service and no receivers at all.
         */
        val background = activeBackgroundExecution(config) ?: return emptyList()
        return buildList {
            if (background.requiresForegroundService) {
                // The special-use subtype property is attached only when "specialUse" is among the
                // active service types; otherwise the property is null.
                add(Component(
                    tag = "service",
                    name = "com.dorletec.template.AppMintBackgroundService",
                    foregroundServiceType = background.foregroundServiceTypeMask,
                    property = if ("specialUse" in background.activeServiceTypes)
                        "android.app.PROPERTY_SPECIAL_USE_FGS_SUBTYPE" to
                            "Keeps work the user started in this app running while it is in the background"
                    else null,
                ))
            }
            if (background.geofencing) {
                add(Component(
                    tag = "receiver",
                    name = "com.dorletec.template.AppMintGeofenceReceiver",
                ))
            }
            if (background.requiresBootReceiver) {
                // This receiver is declared with the intent actions in
                // BackgroundConfig.bootActions.
                add(Component(
                    tag = "receiver",
                    name = "com.dorletec.template.AppMintBootReceiver",
                    actions = BackgroundConfig.bootActions,
                ))
            }
        }
    }

    /**
     * Permissions the build needs, derived from the whole configuration: the listed permissions plus those the enabled
     * notification, push and reminder features depend on.
     */
    fun requiredPermissions(config: ApkConfig): Set<String> = buildSet {
        // A set keeps a permission listed explicitly and also added by a feature below from
        // appearing twice.
        addAll(config.permissions.listPermissions())
        if (
            config.enableOneSignal ||
            config.enableAppMintPush ||
            config.enableMediaNotification ||
            config.permissions.notifications ||
            config.permissions.reminders
        ) {
            // Any one of these five flags is enough to add the notification permission.
            add("android.permission.POST_NOTIFICATIONS")
        }
        if (config.enableOneSignal || config.permissions.reminders) {
            add("android.permission.RECEIVE_BOOT_COMPLETED")
        }
        if (config.enableOneSignal || config.enableAppMintPush) {
            add("android.permission.WAKE_LOCK")
        }
    }

    /** Null when background execution is absent or has nothing enabled. */
    fun activeBackgroundExecution(config: ApkConfig): BackgroundConfig? =
        config.backgroundExecution?.takeIf { it.isAnyEnabled }

    /**
     * The permissions background execution needs that [requiredPermissions] does not already cover.
     */
    fun unrequiredPermissions(config: ApkConfig): List<String> {
        // With background execution off, there is nothing extra to report.
        val background = activeBackgroundExecution(config) ?: return emptyList()
        val required = requiredPermissions(config)
        // The background config's own order is kept. For example, WAKE_LOCK is dropped here when
        // OneSignal or app push already adds it.
        return background.getRequiredPermissions().filterNot(required::contains)
    }

}

package com.dorletec.generator

import android.content.Context
import android.net.Uri
import app.core.BundleValidationException
import app.core.PushServicesStore

/**
 * Resolves the uploaded `google-services.json` for an app that turns on Firebase
 * Analytics, and extracts its Google App ID into the growth settings.
 *
 * Firebase Analytics uses the same google-services.json as push notifications, so
 * there is no separate Firebase upload. When Firebase is enabled without the file,
 * the build fails instead of shipping with analytics silently off.
 */
object FirebaseConfigResolver {

    /**
     * The google-services.json Uri to read for this build: an explicitly passed one
     * wins, else the file stored on this device for the configured package. Returns
     * null only when Firebase is OFF (nothing needs it). Throws
     * [BundleValidationException] when Firebase is ON but no file can be found.
     */
    fun resolveServicesUri(context: Context, config: ApkConfig, passed: Uri?): Uri? {
        // An explicitly passed Uri is returned even when Firebase is off.
        if (passed != null) return passed
        if (!GrowthSettings.growthFrom(config).isFirebaseEnabled) return null
        // When Firebase is on, a missing stored file fails the build rather than returning null.
        return PushServicesStore.googleServicesUri(context, config.packageName)
            ?: throw BundleValidationException(
                "Firebase Analytics is on for this app, but its google-services.json is not on this phone. " +
                    "Open the app in the build wizard and upload google-services.json in the Push " +
                    "Notifications card (Firebase Analytics uses the same file), then build again.",
            )
    }

    /**
     * Validates the google-services.json before the build. When Firebase is ON the
     * file must be readable and carry an Android `client` with this package; its
     * Google App ID is then stored in the growth settings of the returned config.
     * A no-op (returns [config]) when Firebase is off.
     */
    fun applyServicesConfig(context: Context, config: ApkConfig, servicesUri: Uri?): ApkConfig {
        val g = GrowthSettings.growthFrom(config)
        if (!g.isFirebaseEnabled) return config
        // A null Uri, a null stream and a read exception all end in the same "could not be read"
        // error.
        val json = servicesUri?.let {
            runCatching {
                context.contentResolver.openInputStream(it)?.use { s -> String(s.readBytes(), Charsets.UTF_8) }
            }.getOrNull()
        }
            ?: throw BundleValidationException(
                "Firebase Analytics: google-services.json could not be read — upload it again.",
            )
        // The file must register an Android app for this package.
        val appId = GrowthSettings.extractFirebaseAppId(json, config.packageName)
            ?: throw BundleValidationException(
                "Firebase Analytics: your google-services.json has no Android app registered for " +
                    "${config.packageName}. Firebase Console → Project settings → Add app → Android → " +
                    "enter ${config.packageName}, download the new google-services.json and upload it.",
            )
        // The result is a new config; the caller must use the returned value to see googleAppId.
        return config.copy(growth = g.copy(googleAppId = appId))
    }
}

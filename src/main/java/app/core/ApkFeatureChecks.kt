package app.core

import com.dorletec.generator.ApkConfig

/**
 * UI/domain feature checks for the APK generator.
 */
object ApkFeatureChecks {

    /**
     * Gets whether the config has any Health Connect permissions selected.
     */
    fun hasHealthPermissions(config: ApkConfig): Boolean {
        // True only when Health Connect is enabled and the selected read/write types produce at
        // least one permission.
        return getHealthPermissions(config).isNotEmpty()
    }

    /**
     * Gets all Health Connect permissions based on read/write types.
     */
    fun getHealthPermissions(config: ApkConfig): List<String> {
        // When disabled, no permissions are returned, even if read or write types are selected.
        if (!config.enableHealthConnect) return emptyList()
        return HealthDataTypes.getPermissions(config.healthReadTypes, config.healthWriteTypes)
    }

    /**
     * Gets the text recognition model string for the enabled scripts.
     */
    fun getTextRecognitionConfig(config: ApkConfig): String {
        return OcrScriptRegistry.joinModelNames(config.enableTextRecognition, config.textRecognitionScripts)
    }

    /**
     * Checks if Android TV support is enabled.
     */
    fun isAndroidTvEnabled(config: ApkConfig): Boolean {
        return config.enableAndroidTv
    }
}

/*
 * Holds remotely fetched settings: feature switches, maintenance and update prompts,
 * announcements, and suspension or grant details, with DEFAULT as the fallback.
 */
package app.core

data class RemoteConfig(
    val features: Map<String, Boolean>,
    val pausedMessage: String,
    val maintenanceEnabled: Boolean,
    val maintenanceTitle: String,
    val maintenanceMessage: String,
    val minVersionCode: Long,
    val recommendedVersionCode: Long,
    val updateTitle: String,
    val updateMessage: String,
    val announcements: List<Announcement>,
    val isSuspended: Boolean,
    val suspendReason: String,
    val grantPlan: String,
    val grantUntil: Long
) {
    fun isFeatureEnabled(key: String): Boolean {
        // A key missing from features counts as enabled, so with DEFAULT's empty map every feature
        // is on; only an explicit false turns one off.
        return features[key] ?: true
    }

    companion object {
        /**
         * All text is empty, flags are false, and the version codes and grantUntil are 0.
         */
        val DEFAULT = RemoteConfig(
            features = emptyMap(),
            pausedMessage = "",
            maintenanceEnabled = false,
            maintenanceTitle = "",
            maintenanceMessage = "",
            minVersionCode = 0L,
            recommendedVersionCode = 0L,
            updateTitle = "",
            updateMessage = "",
            announcements = emptyList(),
            isSuspended = false,
            suspendReason = "",
            grantPlan = "",
            grantUntil = 0L
        )
    }
}

/*
 * Holds the app's OneSignal, maintenance and credit-pricing settings; every field has a default,
 * so a record can be built without arguments, and updatedAt defaults to the creation time in epoch
 * milliseconds.
 */
package com.dorletec.generator.data

/**
 * Settings stored in the `app_settings` collection.
 */
data class AppSettings(
    // ---- OneSignal ----
    val oneSignalAppId: String = "",
    val oneSignalEnabled: Boolean = false,

    // ---- Maintenance ----
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "",

    // ---- Credits & pricing ----
    val freeCreditsPerDay: Int = 2,
    val starterPackPrice: Double = 6.0,
    val starterPackCredits: Int = 5,
    val singleAppPrice: Double = 3.0,
    val singleAppCredits: Int = 1,

    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Being const, this name can be used in annotations and when branches.
         */
        const val COLLECTION_NAME = "app_settings"
    }
}

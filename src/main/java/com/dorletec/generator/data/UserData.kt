/*
 * Holds one device user's credit counts, daily free-credit reset state and signing keystore.
 */
package com.dorletec.generator.data

data class UserData(
    val deviceId: String = "",
    val premiumCredits: Int = 0,
    val freeCreditsUsedToday: Int = 0,
    val lastFreeResetDate: String = "",
    val signingKeystore: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isOfflineDefault: Boolean = false
) {
    companion object {
        const val COLLECTION_NAME = "users"
        /**
         * Compile-time constant, so every use site gets the value inlined.
         */
        const val FREE_CREDITS_PER_DAY = 999
    }
}

package app.core

import android.content.Context

/**
 * Holds the API base URL the app talks to.
 */
object ApiConfig {
    @JvmField
    @Volatile
    var baseUrl: String? = null

    fun initialize(@Suppress("UNUSED_PARAMETER") ctx: Context) {
    }

    /**
     * Falls back to the fixed default when baseUrl is null.
     */
    fun getBaseUrl(): String = baseUrl ?: "https://api.example"
}

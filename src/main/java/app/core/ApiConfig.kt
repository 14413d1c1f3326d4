package app.core

import android.content.Context

/**
 * Holds the API base URL the app talks to.
 */
object ApiConfig {
    @JvmField
    @Volatile
    var baseUrl: String? = null

    val instance: ApiConfig get() = this

    /** Site hosting service (publish, list, status, unpublish, domains). */
    @JvmField @Volatile var sitesBaseUrl: String = "https://apphost.example"

    /** GitHub REST API and GitHub's web host (device-flow login). */
    @JvmField @Volatile var githubApiUrl: String = "https://api.github.com"
    @JvmField @Volatile var githubWebUrl: String = "https://github.com"

    /** OAuth app client id for GitHub's device flow; blank turns the device sign-in off. */
    @JvmField @Volatile var githubClientId: String = ""

    /** Remote app-control backend (/app/sync, /app/ack). */
    @JvmField @Volatile var controlBaseUrl: String = "https://admin.appcontrol.example"

    /** Runtime errors that visitors of hosted sites report (field errors feed). */
    @JvmField @Volatile var siteErrorsUrl: String = "https://errors-api.example"

    /** AppMint Push service (apps, sends, automations, in-app campaigns). */
    @JvmField @Volatile var pushBaseUrl: String = "https://push-api.example"

    /** Crash reports service. */
    @JvmField @Volatile var crashReportsUrl: String = "https://api.crashreports.example"

    /** AI providers' API host (OpenAI-compatible and Anthropic); null keeps each provider's own host. */
    @JvmField @Volatile var aiProvidersUrl: String? = null
    fun aiUrl(url: String): String = aiProvidersUrl?.let { it.trimEnd('/') + java.net.URL(url).path } ?: url

    /** Supabase hosts (api.supabase.com, <ref>.supabase.co) and the connector key-check hosts (Stripe,
     *  Telegram, ...): when set, a request goes to this base with the real host as the first path
     *  segment; null keeps the real hosts. */
    @JvmField @Volatile var supabaseApiUrl: String? = null
    @JvmField @Volatile var keyCheckApiUrl: String? = null
    fun supabaseUrl(url: String): String =
        if (Regex("""(^|\.)supabase\.(com|co|in)$""").containsMatchIn(java.net.URL(url).host)) hostRoute(supabaseApiUrl, url) else keyCheckUrl(url)
    fun keyCheckUrl(url: String): String = hostRoute(keyCheckApiUrl, url)
    private fun hostRoute(base: String?, url: String): String =
        base?.let { java.net.URL(url).let { u -> it.trimEnd('/') + "/" + u.host + u.file } } ?: url

    fun initialize(@Suppress("UNUSED_PARAMETER") ctx: Context) {
    }

    /**
     * Falls back to the fixed default when baseUrl is null.
     */
    fun getBaseUrl(): String = baseUrl ?: "https://api.example"
}

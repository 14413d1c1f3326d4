package app.core

import com.google.gson.JsonObject

/**
 * An AppMint Cloud error: the HTTP [status] (0 when no answer came), the cloud's [code] and a
 * message to show. [payload] is the error body when it was a JSON object.
 */
class ApiException2(
    val status: Int,
    val code: String,
    message: String,
    val payload: JsonObject? = null,
) : Exception(message) {
    override val message: String get() = super.message ?: ""

    /** The error body (same as [payload]). */
    val body: JsonObject? get() = payload

    @get:JvmName("unauthorized")
    val isUnauthorized: Boolean get() = status == 401
    fun isUnauthorized(): Boolean = isUnauthorized

    /** The session token is no longer accepted. */
    val isAuthExpired: Boolean get() = status == 401

    /** No HTTP answer came (network down, timeout). */
    val isOffline: Boolean get() = status == 0 && code == "offline"

    /** Not worth showing as a lasting error: the phone was only offline. */
    val isSilent: Boolean get() = isOffline

    /** Worth trying again later: offline, rate-limited or a server-side failure. */
    /** The text shown when the cloud sent no message: the error code and HTTP status. */
    fun fallbackMessage(): String = "Cloud error $code ($status)"

    fun isRetryable(): Boolean = isOffline || status == 429 || status >= 500

    /** The cloud has settled this for good (it is resting or closed); retrying will not help. */
    fun isSettled(): Boolean = status == 410
}

/** Callers name the same cloud error [ApiException] and [CloudApiException]. */
typealias ApiException = ApiException2
typealias CloudApiException = ApiException2

/*
 * Holds the outcome of a sign-in then sign-out check and parses it from a JSON object, reading
 * absent keys as false or an empty step.
 */
package app.core

import org.json.JSONObject

data class AuthRoundTrip(
    val attempted: Boolean,
    val signedIn: Boolean,
    val signOutFound: Boolean,
    val signedOut: Boolean,
    val step: String,
) {
    /**
     * True only when all four flags hold; step plays no part.
     */
    val isSuccessful: Boolean
        get() = attempted && signedIn && signOutFound && signedOut

    companion object {
        fun fromJson(json: JSONObject?): AuthRoundTrip? {
            json ?: return null
            return AuthRoundTrip(
                attempted = json.optBoolean("attempted", false),
                signedIn = json.optBoolean("signedIn", false),
                signOutFound = json.optBoolean("signOutFound", false),
                signedOut = json.optBoolean("signedOut", false),
                step = json.optString("step", "")
            )
        }
    }
}

// Stand-in for Google Play services' authorization API (play-services-auth; see
// AuthorizationRequest.kt and AuthorizationClient.kt): com.google.android.gms.auth.api.identity.Identity.
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    /** Google's OAuth token endpoint; a run against a local stand-in server points it there. */
    @JvmStatic
    @Volatile
    var tokenEndpoint: String = "https://oauth2.googleapis.com/token"

    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context)
}

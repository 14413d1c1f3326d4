// Stand-in for Google Play services' authorization API (play-services-auth; see
// AuthorizationRequest.kt): com.google.android.gms.auth.api.identity.AuthorizationResult. Either
// an access token, or a pending intent for the consent screen the user still has to pass.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

class AuthorizationResult(
    val accessToken: String?,
    val pendingIntent: PendingIntent?,
) {
    fun hasResolution(): Boolean = pendingIntent != null
}

package com.dorletec.generator.earnings

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import app.core.await

/**
 * Asks Google for access to the AdMob reports of the connected account.
 * Only short-lived access tokens are handled here.
 */
object EarningsAuth {

    const val SCOPE_ADMOB = "https://www.googleapis.com/auth/admob.report"
    private const val SCOPE_EMAIL = "email"

    /** Thrown when the user has to approve the grant again. */
    class NeedsConsent(val grant: Grant) : Exception("Google needs you to allow access again")

    enum class Grant(val scopes: List<String>) {
        ADMOB(listOf(SCOPE_ADMOB, SCOPE_EMAIL)),
    }

    /**
     * Try to authorize without showing anything. Returns a token only when the
     * user already approved this scope set, otherwise throws [NeedsConsent].
     */
    @Throws(NeedsConsent::class)
    suspend fun silentToken(context: Context, grant: Grant): String {
        // A stored email pins the request to that account. A null or blank one leaves the account
        // unset.
        val email = EarningsStore.connectedEmail(context, grant)
        val result = Identity.getAuthorizationClient(context.applicationContext)
            .authorize(request(grant, email))
            .await()
        // A resolution means Google wants to show UI. This path cannot show it, so the caller must
        // go through start instead.
        if (result.hasResolution()) throw NeedsConsent(grant)
        // A missing token is treated the same as a missing approval.
        return result.accessToken ?: throw NeedsConsent(grant)
    }

    /** Hand back the consent sheet to launch, or a token if access is already granted. */
    suspend fun start(activity: Activity, grant: Grant): Start {
        val email = EarningsStore.connectedEmail(activity, grant)
        val result = Identity.getAuthorizationClient(activity).authorize(request(grant, email)).await()
        return result.toStart()
    }

    /** Pull the token out of the consent sheet's result. */
    @Throws(ApiException::class)
    fun tokenFromConsent(activity: Activity, data: Intent?): String {
        // This throws ApiException when the sheet was cancelled or failed.
        val result = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)
        return result.accessToken ?: throw IllegalStateException("Google did not return access")
    }

    private fun request(grant: Grant, email: String?): AuthorizationRequest {
        val builder = AuthorizationRequest.builder()
            .setRequestedScopes(grant.scopes.map { Scope(it) })
        if (!email.isNullOrBlank()) {
            builder.setAccount(Account(email, "com.google"))
        }
        return builder.build()
    }

    private fun AuthorizationResult.toStart(): Start {
        val intent = pendingIntent
        // Consent is returned only when a resolution exists and carries an intent. Otherwise a
        // token is required, and its absence throws.
        if (hasResolution() && intent != null) {
            return Start.Consent(intent.intentSender)
        }
        return Start.Token(accessToken ?: throw IllegalStateException("Google did not return access"))
    }

    sealed class Start {
        data class Token(val accessToken: String) : Start()
        data class Consent(val intentSender: IntentSender) : Start()
    }
}

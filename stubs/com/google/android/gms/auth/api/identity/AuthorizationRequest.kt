// Stand-in for Google Play services' authorization API (play-services-auth): the library is
// served, but its client only talks to the Google Play services app, which a JVM run does not
// have. com.google.android.gms.auth.api.identity.AuthorizationRequest: the scopes asked for and,
// optionally, the Google account to ask for.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>,
    val account: Account?,
) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes }

        fun setAccount(account: Account): Builder = apply { this.account = account }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes, account)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

package app.core

/**
 * URL helpers for returning to the site after authentication.
 */
object AuthRedirectUrls {

    /**
     * Build the URL to load after OAuth completes in the in-app browser:
     * [base] with the auth-return [nonce] appended, followed by the query
     * and fragment carried over from [tail].
     */
    fun buildAuthReturnUrl(base: String, tail: String, nonce: Long): String {
        val fragmentIdx = tail.indexOf('#')
        val hasQuery = tail.startsWith("?")
        val query = if (hasQuery) tail.substring(1, if (fragmentIdx >= 0) fragmentIdx else tail.length) else ""
        val fragment = if (fragmentIdx >= 0) tail.substring(fragmentIdx + 1) else ""
        val out = StringBuilder()
        out.append(base)
        out.append(if (base.contains('?')) '&' else '?')
        out.append("appmint_auth_return").append('=').append(nonce)
        if (query.isNotEmpty()) {
            out.append('&').append(query)
        }
        if (fragment.isNotEmpty()) {
            out.append('#').append(fragment)
        }
        return out.toString()
    }

    /** Lowercases a package name. */
    fun lowercasePackageName(packageName: String): String =
        packageName.lowercase()
}

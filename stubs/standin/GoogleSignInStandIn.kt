/*
 * Stand-in for Google's ID tokens: makes a token for a local account (email and name) that
 * CloudStandIn accepts at /v1/auth/google in place of a token Google signed.
 */
package standin

import java.util.Base64

object GoogleSignInStandIn {
    private const val PREFIX = "local-google."

    fun idTokenFor(email: String, name: String): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString("$email\n$name".toByteArray())

    /** (email, name) of a token made by [idTokenFor]; null for anything else. */
    fun claimsOf(token: String): Pair<String, String>? {
        if (!token.startsWith(PREFIX)) return null
        val text = runCatching { String(Base64.getUrlDecoder().decode(token.removePrefix(PREFIX))) }.getOrNull() ?: return null
        val email = text.substringBefore('\n')
        return if (email.contains('@')) email to text.substringAfter('\n', "") else null
    }
}

package app.core

/** Recognizes Supabase Management API answers that mean the sign-in (OAuth token / PAT) is no longer valid. */
object AuthErrors {
    private val MARKERS = listOf("unauthorized", "invalid token", "jwt expired", "token has expired", "invalid jwt")

    fun isAuthError(code: Int, body: String): Boolean =
        code == 401 || code == 403 || isAuthError(body)

    fun isAuthError(text: String): Boolean {
        val t = text.lowercase()
        return Regex("""\bhttp 40[13]\b""").containsMatchIn(t) || MARKERS.any { it in t }
    }

    /** A console line that says the Supabase sign-in expired. */
    fun isSignInExpired(line: String): Boolean = isAuthError(line)
}

package app.core

/**
 * Detects the app's sign-in / sign-up / sign-out and route-guard wiring in script files,
 * reports when an edit for a request that is not about accounts removed some of it, and
 * builds the note that lists the files carrying that wiring.
 */
object SignInGuard {
    /** Sign in / out / up, accounts, sessions, guards, roles, passwords. */
    val signInPattern = Regex(
        "\\b(log\\s*-?\\s*in|log\\s*-?\\s*out|sign\\s*-?\\s*in|sign\\s*-?\\s*out|sign\\s*-?\\s*up|signin|" +
        "signout|signup|login|logout|auth\\w*|account|accounts|password|passwords|session|sessions|" +
        "register|registration|profile|role|roles|permission\\w*|admin\\w*|protected|guard\\w*|" +
        "connexion|d[ée]connexion|connecter|d[ée]connecter|mot de passe|compte|comptes|inscription|" +
        "r[ôo]les?|iniciar sesi[óo]n|cerrar sesi[óo]n|contraseña|cuenta|anmeld\\w*|abmeld\\w*|" +
        "passwort|konto|entrar|sair|senha|conta)\\b", RegexOption.IGNORE_CASE
    )

    /** Removal verbs that may excuse sign-in wiring lost together with deleted files. */
    val removePattern = Regex(
        "\\b(remove|delete|drop|get rid of|supprime\\w*|enl[eè]ve\\w*|retire\\w*|elimina\\w*|" +
        "quita\\w*|entfern\\w*|l[öo]sch\\w*|remov\\w*|exclu\\w*|apag\\w*)\\b", RegexOption.IGNORE_CASE
    )

    private val authCallPattern = Regex(
        "\\b(signInWithGoogle|signInAnonymously|signInWithPassword|signInWithOAuth|signIn|signUp|" +
        "signOut|onAuthStateChange|resetPasswordForEmail)\\s*\\("
    )
    private val authMemberPattern = Regex(
        "\\.auth\\s*\\.\\s*(signInWithPassword|signInWithOAuth|signInAnonymously|signUp|signOut|" +
        "onAuthStateChange|resetPasswordForEmail)\\s*\\("
    )
    private val routeGuardPattern = Regex(
        "<\\s*(ProtectedRoute|PrivateRoute|RequireAuth|RequireRole|AuthGuard|RoleGuard|AuthGate|SignedIn|SignedOut)\\b"
    )
    /** A guard handler handed to a handler slot: onPress={signOut} / onPress={signIn} */
    private val jsxRefPattern = Regex("=\\{\\s*(signOut|signIn|signUp|signInWithGoogle)\\s*\\}")

    /** Does this request entitle the build to touch existing sign-in wiring? */
    fun isAccountRequest(instruction: String): Boolean = signInPattern.containsMatchIn(instruction)

    /** Library paths left out of the scan. */
    fun isExcludedPath(path: String): Boolean =
        path.contains("lib/appmintData") || path.contains("lib/appmintMedia") ||
        path.contains("lib/appmintNative")

    /** Only script files are scanned. */
    fun isScriptFile(path: String): Boolean =
        path.endsWith(".tsx") || path.endsWith(".ts") || path.endsWith(".jsx") || path.endsWith(".js")

    /** Files carrying the app's sign-in / sign-out / route-guard wiring, sorted. */
    fun signInFiles(files: Map<String, String>): List<String> =
        collectSignInSites(files).keys.sorted()

    /** One entry per sign-in-ish call/guard found in a file; files without any are left out. */
    fun collectSignInSites(files: Map<String, String>): Map<String, List<String>> {
        val scripts = files.filterKeys { isScriptFile(it) && !isExcludedPath(it) }
        val sites = scripts.mapValues { (_, file) ->
            val clean = stripComments(file)
            buildList {
                // A call such as .auth.signUp( matches both this pattern and the member pattern,
                // so it is recorded twice: once with its arguments and once as auth.signUp.
                authCallPattern.findAll(clean).forEach { add(callWithArgs(clean, it.range.first, it.groupValues[1])) }
                authMemberPattern.findAll(clean).forEach { add("auth.${it.groupValues[1]}") }
                routeGuardPattern.findAll(clean).forEach { add("<${it.groupValues[1]}") }
                jsxRefPattern.findAll(clean).forEach { add("ref:${it.groupValues[1]}") }
            }
        }
        // Files with no sites are dropped, so every key carries at least one.
        return sites.filterValues { it.isNotEmpty() }
    }

    private fun siteName(site: String): String = when {
        site.startsWith("auth.") -> site.removePrefix("auth.")
        site.startsWith("<") -> site.removePrefix("<")
        site.startsWith("ref:") -> site.removePrefix("ref:")
        else -> site.substringBefore('(')
    }

    data class Report(val violations: List<String>)

    /**
     * Reports each sign-in site that occurs fewer times after the edit than before, unless
     * the request is about accounts, or the instruction uses a removal verb and the lost
     * occurrences all sat in files that no longer exist.
     */
    fun reportRemovedSignIn(
        before: Map<String, String>,
        after: Map<String, String>,
        instruction: String
    ): Report {
        if (isAccountRequest(instruction)) return Report(emptyList())
        val beforeSites = collectSignInSites(before)
        /**
         * If there were no sites before the edit, nothing can have been lost.
         */
        if (beforeSites.isEmpty()) return Report(emptyList())
        val afterSites = collectSignInSites(after).values.flatten().groupingBy { it }.eachCount()

        val violations = mutableListOf<String>()
        for ((needle, count) in beforeSites.values.flatten().groupingBy { it }.eachCount()) {
            // Counts are compared per exact site string across all files, so moving a site to
            // another file is not reported.
            if ((afterSites[needle] ?: 0) >= count) continue
            // Occurrences lost through files that were deleted by the edit.
            val sites = beforeSites.filterValues { needle in it }
            val evidenceFiles = sites.keys.sorted()
            val vanished = evidenceFiles.filter { it !in after }
            val lost = vanished.sumOf { f -> beforeSites[f].orEmpty().count { it == needle } }
            // Both conditions are needed to excuse the loss. For example, if a site appeared 3
            // times and 1 remains, 2 are missing. A deleted file that held 2 of them, together
            // with a removal verb in the instruction, excuses it.
            if (lost >= count - (afterSites[needle] ?: 0) && removePattern.containsMatchIn(instruction)) continue
            val file = evidenceFiles.first()
            // The quote is taken from the uncommented source by bare name, so commented-out lines
            // can appear in it too.
            val quote = linesContaining(before[file].orEmpty(), siteName(needle)).take(3)
            violations += "$file: this edit removed or rewrote the sign-in wiring `$needle` " +
                "(${count - (afterSites[needle] ?: 0)} of $count occurrence(s) gone) although the " +
                "request did not ask to change sign-in, sign-up or sign-out. Restore it exactly as " +
                "it was${if (quote.isEmpty()) "." else ":\n" + quote.joinToString("\n") { "    $it" }}\n" +
                "Keep the rest of this edit."
        }
        return Report(violations)
    }

    /**
     * Returns an empty string for account requests or when no file carries sign-in wiring.
     * Otherwise it starts with a blank line so it can be appended.
     */
    fun keepSignInNote(instruction: String, files: Map<String, String>): String {
        if (isAccountRequest(instruction)) return ""
        val carriers = signInFiles(files)
        if (carriers.isEmpty()) return ""
        return "\n\nKEEP SIGN-IN WORKING: this request is not about accounts. These files carry the " +
            "app's sign-in / sign-out / route-guard wiring: ${carriers.joinToString(", ")}. Leave " +
            "every sign-in, sign-up, sign-out, session and route-guard line in them exactly as it " +
            "is; if you must edit one of these files, change only what the request needs."
    }

    private fun linesContaining(source: String, needle: String): List<String> =
        source.lines().filter { needle in it }.map { it.trim().take(200) }

    /** Name plus its argument text with whitespace removed (scanning at most 400 chars). */
    private fun callWithArgs(source: String, callStart: Int, name: String): String {
        val open = source.indexOf('(', callStart)
        if (open < 0) return "$name()"
        var depth = 0
        var i = open
        // The 400-character cap bounds the scan when parentheses never balance; the site is then
        // whatever argument text was read before the cap.
        while (i < source.length && i - open < 400) {
            when (source[i]) {
                '(' -> depth++
                ')' -> { depth--; if (depth == 0) break }
            }
            i++
        }
        // After a break, i sits on the closing parenthesis, so the substring stops before it.
        // Stripping whitespace keeps a reformatted call equal to its old form, while changed
        // arguments make a new site.
        val args = source.substring(open + 1, i.coerceAtMost(source.length)).replace(Regex("\\s+"), "")
        return "$name($args)"
    }

    /** Removes block and line comments; a // right after ':' or a quote (as in "https://") is kept. */
    private fun stripComments(source: String): String {
        var s = source.replace(Regex("/\\*[\\s\\S]*?\\*/"), "")
        // The captured character before // is written back, so only the comment itself is dropped.
        s = Regex("(?m)(^|[^:'\"`])//.*$").replace(s, "$1")
        return s
    }
}

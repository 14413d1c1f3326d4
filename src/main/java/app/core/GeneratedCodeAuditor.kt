package app.core

/**
 * A static audit of generated app source, purpose-built for AppMint's stack: one pure
 * function — files in, violations out.
 *
 * Pure and offline on purpose: it only reports a drift it can name exactly.
 * A violation is a statement, not a guess.
 */
object GeneratedCodeAuditor {

    /** @param violations one clear, actionable sentence per distinct drift, in the order they're found. */
    data class Report(val violations: List<String>)

    /** A file worth auditing. */
    private val SOURCE_FILE = Regex("", RegexOption.IGNORE_CASE)

    // ---- Tripwire 1: importing data helpers that the runtime module does not export -----
    /**
     * The exports of the runtime module appmintData.ts. Importing a symbol outside this set
     * is the drift that turns into "No matching export".
     */
    private val RUNTIME_EXPORTS = setOf(
        "useCollection", "useValue", "useUser", "useRealtime", "subscribeTable",
        "signIn", "signUp", "signOut", "signInAnonymously", "signInWithGoogle", "getClient",
    )
    /**
     * Maps names that generated code tends to import in place of a real runtime export to the
     * export suggested instead. Every key is outside RUNTIME_EXPORTS and every value is inside it.
     * The map only feeds the "Closest real exports" hint in check 1: a name with no entry here is
     * still reported, just without a suggestion.
     */
    private val LEGACY_ALIASES = mapOf(
        "useAuth" to "useUser", "useSession" to "useUser", "useCurrentUser" to "useUser",
        "login" to "signIn", "signInWithEmail" to "signIn",
        "logout" to "signOut", "signOutUser" to "signOut",
        "register" to "signUp", "signUpWithEmail" to "signUp",
        "createClient" to "getClient", "supabase" to "getClient",
        "supabaseClient" to "getClient", "getSupabaseClient" to "getClient", "getSupabase" to "getClient",
    )
    // Only a named import list whose module specifier ends in appmintData is matched.
    private val APPMINT_IMPORT =
        Regex("import\\s*(?:type\\s*)?\\{([^}]*)\\}\\s*from\\s*['\"][^'\"]*\\bappmintData(?:\\.ts)?['\"]")
    /**
     * Looser than APPMINT_IMPORT. It matches any quoted string whose path ends in appmintData or
     * appmintData.ts, in any letter case, so a default import, a side-effect import or a bare
     * string mention all count as "this file uses the runtime". Both branches of check 3 rely on
     * it to split the project.
     */
    private val APPMINT_IMPORT_DECLARED = Regex("['\"][^'\"]*\\bappmintData(\\.ts)?['\"]", RegexOption.IGNORE_CASE)

    // ---- Tripwire 2: auth wired by hand instead of the runtime helpers ----------------
    private val AUTH_CALL = Regex(
        "\\.auth\\.(signUp|signInWithPassword|signInWithOAuth|signInAnonymously|signOut|onAuthStateChange|getSession|getUser)\\b",
    )
    /**
     * Matches `window`, then any run of non-identifier characters, then at most 40 more characters
     * (lazily), then `.__supabase`. Both `window.__supabase` and `(window as any).__supabase`
     * match: in the second case the lazy span absorbs ` as any)`.
     */
    private val WINDOW_SUPABASE = Regex("\\bwindow[^a-zA-Z0-9_]*[\\s\\S]{0,40}?\\.__supabase\\b")
    private val SUPABASE_IMPORT = Regex("from\\s+['\"]@supabase/supabase-js['\"]")

    /** One `fetch(…checkoutUrl…, { body: JSON.stringify({…}) })` site. */
    private val CHECKOUT_FETCH = Regex(
        "fetch\\s*\\([^)]*?checkoutUrl[\\s\\S]{0,500}?body\\s*:\\s*JSON\\.stringify\\s*\\(\\s*\\{[\\s\\S]{0,400}?\\}\\s*\\)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A hand-rolled persistence layer: a `.from(...)` query that actually WRITES
     * (insert/upsert/update/delete), or a JSON write to localStorage.
     */
    private val FROM_CALL = Regex("\\.from\\s*\\(\\s*['\"`]")
    /**
     * Tested independently of FROM_CALL, so a file is flagged when both patterns occur anywhere in
     * it, not only when they are chained on one query. For example, a `.from('x')` read plus an
     * unrelated `.delete(` elsewhere is enough.
     */
    private val MUTATION_CALL = Regex("\\.(insert|upsert|update|delete)\\s*\\(")
    /**
     * `[^)]*` stops at the first closing parenthesis, so `JSON.stringify` must come before any `)`
     * inside the setItem arguments. `localStorage.setItem('k', JSON.stringify(x))` matches;
     * `localStorage.setItem(key(), JSON.stringify(x))` does not.
     */
    private val LOCALSTORAGE_WRITE = Regex("localStorage\\.setItem\\s*\\([^)]*JSON\\.stringify", RegexOption.DOT_MATCHES_ALL)

    /** A hand-rolled Supabase realtime subscription. */
    private val POSTGRES_CHANGES = Regex("\\.on\\s*\\(\\s*['\"`]postgres_changes['\"`]")

    /** A field the checkout receives identifying WHO is buying. */
    private val USER_ID_KEY = Regex("\\buser_?id\\s*:", RegexOption.IGNORE_CASE)
    /** A field the edge function needs to assemble Stripe line items. */
    private val CART_KEY = Regex("\\b(product|items)\\s*:", RegexOption.IGNORE_CASE)

    // ---- Tripwire 3: Stripe ids hard-coded into the client ----------------
    /** A quoted Stripe price/product id LITERAL. `data` excluded. */
    private val STRIPE_ID_LITERAL = Regex("[\"'`](?:price|prod)_(?!data\\b)[A-Za-z0-9_]{3,}[\"'`]")

    // ---- Tripwire 4: React hook called in a plain function / conditional ---------------
    private const val HOOK_CALLEE =
        "(?:useValue|useCollection|useUser|useState|useEffect|useLayoutEffect|useMemo|useCallback|useRef|useContext|useReducer)"
    /** `function name(…) { … <hook>< |( }` — hook call before any nested function. */
    private val HOOK_IN_FUNCTION = Regex(
        "\\bfunction\\s+((?!use[A-Z])[a-z_\$][\\w\$]*)\\s*\\([^)]*\\)" +
            "\\s*\\{(?:[^{}]|\\{[^{}]*\\})" + "" + "{0,800}?\\b$HOOK_CALLEE\\s*[<(]",
    )
    /** `const name = (…) => { …` block body containing a hook call. */
    private val HOOK_IN_ARROW_BLOCK = Regex(
        "\\b(?:const|let|var)\\s+((?!use[A-Z])[a-z_\$][\\w\$]*)\\s*=\\s*(?:async\\s*)?" +
            "(?:\\([^)]*\\)|[\\w\$]+)\\s*=>\\s*\\{" + "" + "(?:[^{}]|\\{[^{}]*\\})" + "" + "{0,800}?\\b$HOOK_CALLEE\\s*[<(]",
    )
    /** `const name = (…) => expr` — single-expression body containing a hook call. */
    private val HOOK_IN_ARROW_EXPR = Regex(
        "\\b(?:const|let|var)\\s+((?!use[A-Z])[a-z_\$][\\w\$]*)\\s*=\\s*(?:async\\s*)?" +
            "(?:\\([^)]*\\)|[\\w\$]+)\\s*=>\\s*[^{;\\n]{0,300}?\\b$HOOK_CALLEE\\s*[<(]",
    )
    /** A hook call inside a useEffect callback. */
    private val HOOK_IN_EFFECT = Regex(
        "\\buse(?:Layout)?Effect\\s*\\(\\s*(?:async\\s*)?\\(\\s*\\)\\s*=>\\s*" +
            "\\{(?:[^{}]|\\{[^{}]*\\}){0,800}?\\b$HOOK_CALLEE\\s*[<(]",
    )
    /** A hook call inside an `if` block. */
    private val HOOK_IN_IF = Regex(
        "\\bif\\s*\\([^)]{0,200}\\)\\s*\\{(?:[^{}]|\\{[^{}]*\\}){0,300}?\\b$HOOK_CALLEE\\s*[<(]",
    )

    // ---- Tripwire 5: useEffect that writes state it lists as a dependency ---------
    /** A state declaration; group 1 is the state variable, group 2 its setter. */
    private val STATE_DECL = Regex("")
    /** `useEffect(() => { body }, [deps])`; group 1 is the body, group 2 the deps list. */
    private val EFFECT_BLOCK = Regex(
        "\\buse(?:Layout)?Effect\\s*\\(\\s*\\(\\s*\\)\\s*=>\\s*\\{((?:[^{}]|\\{[^{}]*\\}){0,800}?)\\}\\s*,\\s*\\[([^\\]]*)\\]",
    )

    // ---- Tripwire 6: a call placed where a handler reference is expected ---------
    private val HANDLER_CALL = Regex("")

    // ---- Tripwire 7: provider/server SECRETS hard-coded in client source ----------
    private val SECRET_KEY = Regex("")

    // ---- Tripwire 8: design tokens declared but interactive controls left bare ---------
    private val DESIGN_TOKEN = Regex("--(accent|surface)\\s*:")
    /**
     * Matches the opening tag of a button, input, textarea or select. Attribute text may hold JSX
     * expressions nested two braces deep, so the `>` of an arrow such as `onClick={() => go()}`
     * does not end the tag early. A self-closing `/>` ends the match like `>`.
     */
    private val INTERACTIVE_CONTROL =
        Regex("<(?:button|input|textarea|select)\\b(?:[^<>{}]|\\{(?:[^{}]|\\{[^{}]*\\})*\\})*>")
    /**
     * Hidden inputs are never counted as unstyled controls in check 14.
     */
    private val HIDDEN_INPUT = Regex("type\\s*=\\s*[\"']hidden[\"']")
    /** Controls matching this are not counted as unstyled. */
    private val EXEMPT_CONTROL = Regex("")

    // ---- Tripwire 9: local import whose shape doesn't match the target's exports -----
    /** An import statement; groups: default binding, named list, module specifier. */
    private val IMPORT_STMT = Regex("")

    // ---- Import/export drift: a default import from a module WITHOUT `export default` ---
    // A default import from a module without `export default`, or a named import the module
    // doesn't export, fails the build. Each file's export shape is modelled to catch this.
    private val NAMED_EXPORT =
        Regex("(?m)^\\s*export\\s+(?:async\\s+)?(?:const|let|var|function\\*?|class|abstract\\s+class|enum|type|interface)\\s+([A-Za-z_\$][\\w\$]*)")
    /**
     * Captures the inside of an `export { a, b as c }` list, including re-exports of the form
     * `export { x } from './y'`. `export type { … }` does not match, because `type` sits between
     * `export` and the brace.
     */
    private val EXPORT_LIST = Regex("export\\s*\\{([^}]*)\\}")
    /**
     * Three alternatives set hasDefault: a line that starts with `export default`, a list entry `x
     * as default`, or a re-export list that names `default` and is followed by `from`.
     */
    private val DEFAULT_EXPORT =
        Regex("(?m)^\\s*export\\s+default\\b|export\\s*\\{[^}]*\\bas\\s+default\\b|export\\s*\\{[^}]*\\bdefault\\b[^}]*\\}\\s*from")
    /**
     * Any `export *` (including `export * as ns from`) marks the module as uncertain, because its
     * re-exported names cannot be enumerated from this file alone.
     */
    private val STAR_EXPORT = Regex("export\\s*\\*")

    /**
     * The export shape of one module as read by parseExports. In check 6b, hasDefault drives the
     * default-import test and named drives the named-import test. When uncertain is true, only the
     * named test is skipped; the default test still runs.
     */
    data class ExportInfo(
        val hasDefault: Boolean,
        val named: Set<String>,
        /** `export *` hides names we can't enumerate — don't flag missing-named off it. */
        val uncertain: Boolean,
    )

    /**
     * Reads exports with text patterns over the whole content, without parsing scope. The named
     * set is built from two sources, declarations and brace lists, and is kept apart from the
     * default flag.
     */
    fun parseExports(content: String): ExportInfo {
        val named = mutableSetOf<String>()
        // NAMED_EXPORT is line-anchored and requires a declaration keyword right after `export`.
        // As a result, `export default function X` never adds X to the named set, since `default`
        // is not among those keywords.
        for (m in NAMED_EXPORT.findAll(content)) named += m.groupValues[1]
        for (m in EXPORT_LIST.findAll(content)) {
            // Each comma-separated entry of a brace list is handled separately. Empty entries left
            // by a trailing comma are skipped on the next lines.
            for (raw in m.groupValues[1].split(',')) {
                val spec = raw.trim()
                if (spec.isEmpty()) continue
                val exported = if ("" in spec) spec.substringAfterLast("") else spec
                // A leading `type ` is removed so that `export { type T }` records T.
                val nm = exported.trim().removePrefix("type ").trim()
                // `default` is not stored as a named export, because `{ x as default }` is already
                // covered by DEFAULT_EXPORT through hasDefault.
                if (nm.isNotEmpty() && nm != "default") named += nm
            }
        }
        // hasDefault and uncertain are each computed from the whole content, independently of what
        // was collected into named.
        return ExportInfo(
            hasDefault = DEFAULT_EXPORT.containsMatchIn(content),
            named = named,
            uncertain = STAR_EXPORT.containsMatchIn(content),
        )
    }

    /**
     * Only relative paths, the `@/` alias and `src/`-prefixed specifiers count as local. A package
     * specifier such as `react` returns false, and check 6b skips it.
     */
    fun isLocalSpecifier(spec: String) =
        spec.startsWith("./") || spec.startsWith("../") || spec.startsWith("@/") || spec.startsWith("src/")

    /** Resolve a module specifier to a repo path, or null if it points at no real file. */
    fun resolveImportTarget(importer: String, spec: String, keys: Set<String>): String? {
        // Builds a repo-relative path without an extension. `@/lib/util` becomes `src/lib/util`,
        // `src/…` is taken as written, and anything else is resolved against the importer's
        // directory.
        val joined = when {
            spec.startsWith("@/") -> "src/" + spec.removePrefix("@/")
            spec.startsWith("src/") -> spec
            else -> {
                // For an importer at the repo root, the default argument yields an empty
                // directory, so resolution starts from no segments.
                val dir = importer.substringBeforeLast('/', "")
                val parts = dir.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
                // Empty and `.` segments are ignored, `..` drops the last directory but never goes
                // above the root, and any other segment is appended. For example, directories
                // [src, pages] with segments `..`, `lib`, `x` give src/lib/x.
                for (seg in spec.split(*charArrayOf())) when (seg) {
                    "", "." -> {}
                    ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                    else -> parts.add(seg)
                }
                parts.joinToString("/")
            }
        }
        // Candidates are tried in list order and the first one present in keys wins. The order
        // therefore decides which file is chosen when several candidate paths exist.
        for (suffix in listOf("", "", "", "", "", "", "", "", "", "")) {
            val candidate = joined + suffix
            if (candidate in keys) return candidate
        }
        // Null means no candidate path exists among the project keys. Check 6b then skips the
        // import silently rather than reporting it.
        return null
    }

    /** Run every tripwire over the full project. Pure, deterministic, offline. */
    fun audit(files: Map<String, String>): Report {
        // The runtime module itself is excluded, so its own imports and writes never trigger a
        // check. Some checks (Stripe ids, the stylesheet test, media, export lookup) deliberately
        // read the full `files` map instead of `source`.
        val source = files.filter { (path, _) ->
            SOURCE_FILE.matches(path) && !path.endsWith("appmintData.ts", ignoreCase = true)
        }
        // With no source files the audit ends here. This also skips the checks that read the full
        // file map, such as Stripe ids and media.
        if (source.isEmpty()) return Report(emptyList())

        // Violations are appended in check order, so the report always lists drift in the order
        // the checks appear below.
        val violations = mutableListOf<String>()

        // 1) Imported names that the runtime module doesn't export.
        val appmintImports = LinkedHashMap<String, MutableSet<String>>()
        // The LinkedHashMap keeps files in discovery order, and the per-file set drops a name
        // imported twice in the same file.
        source.forEach { (path, content) ->
            APPMINT_IMPORT.findAll(content).forEach { match ->
                match.groupValues[1].split(',').forEach { raw ->
                    val name = raw.trim().substringBefore("").trim().removePrefix("type ").trim()
                    // Only names outside RUNTIME_EXPORTS are recorded. Blank entries from a
                    // trailing comma in the import list are dropped.
                    if (name.isNotEmpty() && name !in RUNTIME_EXPORTS) {
                        appmintImports.getOrPut(path) { linkedSetOf() }.add(name)
                    }
                }
            }
        }
        // All files with unknown imports are reported together as one violation, not one violation
        // per file.
        if (appmintImports.isNotEmpty()) {
            val detail = appmintImports.entries.joinToString("; ") { (file, names) -> "$file imports {${names.joinToString(", ")}}" }
            // Unknown names are merged across files, so a name imported in several files yields
            // one suggestion.
            val unknown = appmintImports.values.flatten().toSet()
            // Names without an alias are dropped, and distinct removes repeated suggestions. For
            // example, useAuth and useSession both map to useUser but produce two different text
            // entries, so both are kept.
            val suggestions = unknown.mapNotNull { name ->
                LEGACY_ALIASES[name]?.let { "`" + name + "" + it + "`" }
            }.distinct().joinToString(", ")
            // When no unknown name has an alias, the hint sentence is omitted entirely.
            val hint = if (suggestions.isNotEmpty()) "Closest real exports: $suggestions. " else ""
            violations += "These files import symbols that DO NOT exist in `@/lib/appmintData` " +
                "(each one is a fatal \"No matching export\" build error): $detail. " +
                "The runtime exports EXACTLY: ${RUNTIME_EXPORTS.joinToString(", ")} — nothing else. " +
                hint +
                "FIX every listed file: replace each nonexistent import with the real export above and adapt the call sites " +
                "(`useUser()` returns `{user, loading}`; `signIn(email,password)` / `signUp(email,password)` return `{error}`), " +
                "or write your own helper in a NEW file (e.g. src/lib/session.ts) built on `getClient()`/`useUser()` and import THAT. " +
                "Never re-emit or edit appmintData.ts itself."
        }

        // 2) Auth wired by hand.
        val handRolledAuth = source.filter { (_, content) ->
            AUTH_CALL.containsMatchIn(content) && (WINDOW_SUPABASE.containsMatchIn(content) || SUPABASE_IMPORT.containsMatchIn(content))
        }.keys
        // A file is flagged only when it makes a raw `.auth.*` call and also reaches a client
        // through `window.__supabase` or a supabase-js import. An `.auth.signUp` on a client
        // obtained some other way does not trigger this check.
        if (handRolledAuth.isNotEmpty()) {
            violations += "This app wires authentication BY HAND (raw " +
                "`window.__supabase.auth.*` or `import { createClient } from '@supabase/supabase-js'` in: ${handRolledAuth.joinToString(", ")}) " +
                "instead of using the appmintData helpers. THIS breaks multi-app sign-up: " +
                "AppMint's `signUp(email,password)` is a sign-up-OR-sign-in primitive that lets the same email work across every app the creator builds against one Supabase project. " +
                "Hand-rolled `supabase.auth.signUp` re-introduces the \"User already registered\" wall. FIX: rewrite the auth surface to use the provided helpers:\n" +
                "  import { useUser, signIn, signUp, signOut, signInAnonymously } from '@/lib/appmintData';\n" +
                "  const { user, loading } = useUser();   // re-renders on login/logout\n" +
                "Then: signUp(email,password) for registration, signIn(email,password) for sign-in. " +
                "For Google: call the runtime's `signInWithGoogle()` helper (exported by `@/lib/appmintData`) from the button — never your own client or signInWithOAuth wiring. For any OTHER OAuth provider, get the client from appmintData's `getClient()` helper and navigate to `data.url` yourself — DO NOT manually maintain `window.__supabase`."
        }

        // 3) Hand-rolled persistence alongside the provided data runtime.
        if (source.values.any { APPMINT_IMPORT_DECLARED.containsMatchIn(it) }) {
            // This branch runs only when at least one file references the runtime. Files that
            // reference it are exempt even if they also write, so only files that never mention
            // the runtime yet query-and-mutate or write JSON to localStorage are listed.
            val handRolled = source.filterValues { !APPMINT_IMPORT_DECLARED.containsMatchIn(it) }
                .filterValues { content ->
                    (FROM_CALL.containsMatchIn(content) && MUTATION_CALL.containsMatchIn(content)) ||
                        LOCALSTORAGE_WRITE.containsMatchIn(content)
                }.keys.toList()
            // When nothing is found, no message is added; the check stays silent.
            if (handRolled.isNotEmpty()) {
                violations += "Some pages use AppMint's data runtime, but these files still persist records by hand: ${handRolled.joinToString(", ")}. " +
                    "Route every record list through `@/lib/appmintData` so all pages re-render after writes and reload correctly after sign-in."
            }
        }

        // 3) Hand-rolled persistence in an app that never references the data runtime.
        if (source.values.none { APPMINT_IMPORT_DECLARED.containsMatchIn(it) }) {
            // This branch is the exact complement of the previous one (none versus any), so
            // exactly one of the two persistence checks runs per audit.
            val directFrom = mutableListOf<String>()
            val localStorageJson = mutableListOf<String>()
            source.forEach { (path, content) ->
                when {
                    // A `when` places each file in at most one list. A file that both mutates
                    // through `.from` and writes localStorage is listed only under directFrom.
                    FROM_CALL.containsMatchIn(content) && MUTATION_CALL.containsMatchIn(content) -> directFrom += path
                    LOCALSTORAGE_WRITE.containsMatchIn(content) -> localStorageJson += path
                }
            }
            if (directFrom.isNotEmpty() || localStorageJson.isNotEmpty()) {
                // File order is all direct-query files first, then all localStorage files.
                val handRolled = (directFrom + localStorageJson).distinct().joinToString(", ")
                // The label names only raw queries whenever any exist, even if localStorage files
                // are listed as well.
                val kind = if (directFrom.isNotEmpty()) {
                    "raw `client.from(...).insert/update/delete(...)` calls"
                } else {
                    "hand-rolled `localStorage.setItem(JSON.stringify(...))` persistence"
                }
                violations += "This app persists collection data by hand ($kind" + "" + "$handRolled) instead of " +
                    "through AppMint's provided data runtime. THIS is the root cause of the \"a newly " +
                    "added item doesn't appear until reload\" and \"after login the new rows are missing\" " +
                    "bugs, and it will recur for every kind of list (todos, scores, dashboard rows). FIX: " +
                    "import `@/lib/appmintData` (it already exists in the project — do NOT create it) and " +
                    "replace the hand-written data code with its hooks:\n" +
                    "  • a list of records  -> `const { items, add, update, remove, loading } = useCollection<T>('table');` " +
                    "(add/update/remove re-render the list instantly and survive login — no manual refetch, no setState list).\n" +
                    "  • a single setting   -> `const [v, setV] = useValue('key', initial);`\n" +
                    "  • auth               -> `useUser()`, `signIn`, `signUp`, `signOut`, `signInAnonymously` from the same module.\n" +
                    "Remove the parallel useState list / useEffect-fetch / direct insert. The table name " +
                    "passed to useCollection must match a table in supabase_schema.sql when Supabase is on."
            }
        }

        // 4) Checkout POST with user_id but no cart shape.
        val badCheckout = mutableListOf<String>()
        // For each file, the loop stops at the first offending fetch site, so a file is added at
        // most once however many bad sites it has.
        source.forEach { (path, content) ->
            for (match in CHECKOUT_FETCH.findAll(content)) {
                // The matched text spans from `fetch(` through the stringified object literal, so
                // the key tests also see the URL and options text before `body`. The object is cut
                // at the first `}` that is followed by `)`. A shorthand `{ user_id, successUrl }`
                // is not flagged, because USER_ID_KEY needs a colon after the key.
                val body = match.value
                // For example, `{ user_id: u.id, successUrl }` is flagged, while `{ user_id: u.id,
                // product: { … } }` is not, because `product:` satisfies CART_KEY.
                if (USER_ID_KEY.containsMatchIn(body) && !CART_KEY.containsMatchIn(body)) {
                    badCheckout += path
                    break
                }
            }
        }
        // distinct in the message is harmless here; each path is already added at most once.
        if (badCheckout.isNotEmpty()) {
            violations += "This app posts to `stripeConfig.checkoutUrl` with a body that contains " +
                "`user_id` but neither `product` nor `items` (in: ${badCheckout.distinct().joinToString(", ")}). " +
                "The create-checkout edge function needs one of those to build the Stripe line items — " +
                "without them the call fails with 'No checkout URL returned' (or our function falls " +
                "back to a \$1 demo charge, which is a bug surface). FIX: change the request body to " +
                "send the actual cart shape. For a single product/paywall:\n" +
                "    body: JSON.stringify({ product: { kind: 'payment', label, amount, currency: 'usd' }, successUrl, cancelUrl })\n" +
                "For a cart screen (multiple line items):\n" +
                "    body: JSON.stringify({ items: cart.map(c => ({ name: c.name, amount: c.priceInCents, currency: c.currency || 'usd', quantity: c.qty })), successUrl, cancelUrl })\n" +
                "Drop `user_id` from the body — the edge function reads the buyer from the " +
                "Authorization JWT (already in the headers). And before calling checkout, block items " +
                "whose price is 0 / unset and link the user to the product editor so they set prices " +
                "first; NEVER post a \$0 cart to Stripe."
        }

        // 5) Stripe ids hard-coded into client source.
        val stripeIds = mutableMapOf<String, MutableSet<String>>()
        // The scan covers every file, not only source, and is gated on "stripe" appearing in the
        // path or the content, in any case. STRIPE_ID_LITERAL needs at least three id characters
        // after `price_` or `prod_`, and it excludes only an exact `price_data`/`prod_data` before
        // a word boundary. For example, `'price_1Abc'` matches, `'price_data'` does not, and
        // `'price_data_x'` does.
        files.forEach { (path, content) ->
            // Only files that mention Stripe.
            if (path.contains("stripe", ignoreCase = true) || content.contains("stripe", ignoreCase = true)) {
                // Each distinct literal is kept once per file, in the order it was found.
                STRIPE_ID_LITERAL.findAll(content).forEach { stripeIds.getOrPut(path) { linkedSetOf() }.add(it.value.trim(*charArrayOf())) }
            }
        }
        // One combined violation lists every file together with its ids.
        if (stripeIds.isNotEmpty()) {
            violations += "This app hard-codes Stripe price/product ids that DO NOT exist in the creator's " +
                "Stripe account (${stripeIds.entries.joinToString("; ") { (p, ids) -> "$p uses ${ids.joinToString(", ")}" }}) — " +
                "Checkout fails at click time with \"No such price\". FIX: remove every `price_…`/`prod_…` " +
                "literal and build prices INLINE. Client sends amount+currency(+interval for subscriptions); the " +
                "create-checkout edge function builds each line item as `price_data: { currency, product_data: " +
                "{ name }, unit_amount }` (add `recurring: { interval }` and `mode: 'subscription'` for " +
                "recurring). A real Stripe id may ONLY come from runtime data the creator entered in the " +
                "product editor — never from generated code."
        }

        // 6) React hooks called outside a component/custom hook, or inside a useEffect callback.
        val hookScopeHits = linkedMapOf<String, MutableSet<String>>()
        // The three scope patterns only fire for names whose first letter is lowercase and that
        // are not `use` plus a capital letter. PascalCase components and custom hooks are
        // therefore never matched. Each pattern takes the first hook call within 800 characters of
        // the body, allowing braces nested one level deep.
        source.forEach { (path, content) ->
            for (pattern in listOf(HOOK_IN_FUNCTION, HOOK_IN_ARROW_BLOCK, HOOK_IN_ARROW_EXPR)) {
                // Group 1 is the enclosing function or variable name, recorded as `name()`. The
                // per-file set collapses repeats from overlapping patterns.
                pattern.findAll(content).forEach { hookScopeHits.getOrPut(path) { linkedSetOf() }.add("${it.groupValues[1]}()") }
            }
            // An effect callback is reported by a fixed label rather than by a name.
            // HOOK_IN_EFFECT matches only a parameterless arrow passed to useEffect or
            // useLayoutEffect.
            if (HOOK_IN_EFFECT.containsMatchIn(content)) {
                hookScopeHits.getOrPut(path) { linkedSetOf() }.add("a useEffect callback")
            }
        }
        if (hookScopeHits.isNotEmpty()) {
            // Produces one `file: spots` group per file, with groups separated by semicolons.
            val detail = hookScopeHits.entries.joinToString("; ") { (file, spots) ->
                "$file: ${spots.joinToString(", ")}"
            }
            violations += "React hooks are called OUTSIDE component/custom-hook scope ($detail). " +
                "useValue/useCollection/useUser — like every use* hook — only work while React is " +
                "rendering a function component; wrapped in a plain helper or called inside a " +
                "useEffect/event handler they compile fine and then CRASH at runtime with the " +
                "uncaught \"Minified React error #321\" (live repro: a cart layer with " +
                "`function saveCart(c){ useValue('cart',[])[1](c) }` called from a useEffect). " +
                "FIX: call each hook ONCE at the top level of the component or a custom `useXxx` " +
                "hook and pass its value/setter into helpers and effects:\n" +
                "  const [cart, setCart] = useValue('cart', []);   // top level ONLY\n" +
                "  useEffect(() => { setCart(next); }, [next]);    // effects use the SETTER, never the hook\n" +
                "A plain function may take the value/setter as parameters but must NEVER call use* " +
                "itself (if it genuinely is a hook, rename it useXxx and call it only from a " +
                "component/hook top level). signIn/signUp/signOut/signInAnonymously/signInWithGoogle/" +
                "getClient are NOT hooks — callable anywhere."
        }

        // 6b) Local import/export shape drift. We model each local source module's export
        // contract and verify default/named imports against it.
        run {
            // Export targets are looked up in the whole project, not just `source`.
            val exportsByFile = HashMap<String, ExportInfo>()
            // Maps each importer to its problem messages, keeping files in discovery order.
            val problems = LinkedHashMap<String, MutableList<String>>()

            source.forEach { (importer, content) ->
                IMPORT_STMT.findAll(content).forEach { m ->
                    val statement = m.value
                    // The whole statement is skipped when it contains `import type`, because
                    // type-only imports leave nothing to check at build time.
                    if (statement.contains("import type")) return@forEach
                    // Group 1 is the default binding; any non-blank text there means a default
                    // import is requested.
                    val hasDefaultBinding = m.groupValues[1].trim().isNotEmpty()
                    val namedRaw = m.groupValues[2].trim()
                    val specifier = m.groupValues[3]
                    // Non-local specifiers, such as package imports, are outside this check.
                    if (!isLocalSpecifier(specifier)) return@forEach
                    // Resolution searches all project keys. An import that resolves to no file is
                    // silently ignored here.
                    val target = resolveImportTarget(importer, specifier, keys = files.keys)
                        ?: return@forEach
                    // The runtime module is handled by check 1, so it is not checked twice.
                    if (target.endsWith("appmintData.ts", ignoreCase = true)) return@forEach // runtime module has its own rule
                    // Each target's exports are parsed once and cached, however many files import
                    // it.
                    val info = exportsByFile.getOrPut(target) { parseExports(files[target].orEmpty()) }
                    // The export text is built lazily, only when a problem message needs it.
                    // "nothing named" appears when the target has no named exports.
                    val exportList = { info.named.let { if (it.isEmpty()) "nothing named" else it.joinToString(", ") } }

                    // This test runs even for uncertain modules, because in ECMAScript `export *`
                    // never re-exports a default.
                    if (hasDefaultBinding && !info.hasDefault) {
                        problems.getOrPut(importer) { mutableListOf() }.add(
                            "imports a DEFAULT export from `$specifier`, but `$target` has no `export default` (it exports: ${exportList()})",
                        )
                    }
                    // Named imports are skipped for uncertain targets, since an `export *` may
                    // supply them.
                    if (namedRaw.isNotBlank() && !info.uncertain) {
                        namedRaw.split(',').forEach { raw ->
                            val name = raw.trim().substringBefore("").trim().removePrefix("type ").trim()
                            // Blank entries and a `default` entry in the braces are not checked as
                            // names.
                            if (name.isEmpty() || name == "default") return@forEach
                            // For example, `import { Card } from './Card'` against a file that
                            // only has `export default function Card` is reported, because Card is
                            // not in the named set.
                            if (name !in info.named) {
                                problems.getOrPut(importer) { mutableListOf() }.add(
                                    "imports `{ $name }` from `$specifier`, but `$target` does not export it (it exports: ${exportList()})",
                                )
                            }
                        }
                    }
                }
            }

            if (problems.isNotEmpty()) {
                // The issues for one importer are joined with " and " after the file name.
                val detail = problems.entries.joinToString("; ") { (file, issues) -> "$file ${issues.joinToString(" and ")}" }
                violations += "These local imports don't match the target module's exports — each is a fatal " +
                    "build error (\"'default' is not exported by …\" / \"No matching export\"): $detail. " +
                    "FIX every one: change the import to match what the module actually exports — a named " +
                    "import `{ X }` when the module uses `export const/function X`, or a default import `X` " +
                    "when it uses `export default` — OR add the missing export to the target module. Keep " +
                    "page/route components as one component per file with a single `export default`."
            }
        }

        // 6c) Hooks called inside an if-block.
        val conditionalHooks = linkedSetOf<String>()
        // A file is recorded once, however many conditional hook calls it holds. HOOK_IN_IF
        // requires the condition to contain no `)` within 200 characters, so a condition that
        // makes a call, such as `if (ok(x))`, does not match. The block is searched up to 300
        // characters.
        source.forEach { (path, content) ->
            if (HOOK_IN_IF.containsMatchIn(content)) conditionalHooks += path
        }
        // All flagged files go into one combined message.
        if (conditionalHooks.isNotEmpty()) {
            violations += "React hooks are called INSIDE an if-block in: ${conditionalHooks.joinToString(", ")}. " +
                "Hook order must be identical on every render — a hook behind a condition (or after an early " +
                "return) throws \"Rendered more/fewer hooks than during the previous render\" (React #310) at " +
                "runtime. FIX: move every hook call to the top of the component, unconditionally, BEFORE any " +
                "conditional return; put the condition inside the hook's usage instead " +
                "(`const data = useCollection('x'); if (!user) return <Login/>;` — hook first, branch after)."
        }

        // 7) useEffect writes a state variable it declares as a dependency, with no guard in
        // its body — the effect re-runs forever.
        val loopHits = linkedMapOf<String, MutableSet<String>>()
        // Setters are collected first (pass 1), so that each effect body can be tested against
        // every state pair the file declares (pass 2).
        source.forEach { (path, content) ->
            // Pass 1: every state variable this file declares, with its setter.
            val stateSetters = STATE_DECL.findAll(content).map { it.groupValues[2] to it.groupValues[1] }.toList()
            // A file with no state declarations cannot produce a loop hit, so it is skipped before
            // effects are scanned.
            if (stateSetters.isEmpty()) return@forEach
            // Pass 2: scan each useEffect callback body.
            EFFECT_BLOCK.findAll(content).forEach { effect ->
                val body = effect.groupValues[1]
                // Deps are compared as exact trimmed text. A dependency like `state.count`
                // therefore does not equal the variable `state`.
                val deps = effect.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // Bodies matching the guard pattern are skipped.
                if (Regex("").containsMatchIn(body)) return@forEach
                // Flags a pair only when the variable appears verbatim in the deps list and the
                // setter pattern matches the body. EFFECT_BLOCK only sees parameterless arrow
                // bodies of up to 800 characters that are followed directly by a deps array.
                stateSetters.forEach { (setter, variable) ->
                    if (variable in deps && Regex("" + setter + "").containsMatchIn(body)) {
                        // A setter that matches in several effects is recorded once per file,
                        // because the set keeps one copy of the message.
                        loopHits.getOrPut(path) { linkedSetOf() }.add("$setter updates `$variable` which is in its own deps")
                    }
                }
            }
        }
        // One message covers every file, with each file's hits in parentheses.
        if (loopHits.isNotEmpty()) {
            violations += "A useEffect updates state listed in its OWN dependency array with no guard " +
                "(${loopHits.entries.joinToString("; ") { (f, s) -> "$f (${s.joinToString("; ")})" }}) — " +
                "that re-runs the effect forever: the app freezes or throws \"Maximum update depth exceeded\". " +
                "FIX: remove the state from the deps array (use the functional updater `setX(prev => …)` if " +
                "the new value derives from the old), or guard the setter behind a condition that eventually stops."
        }

        // 8) Event handler given the RESULT of a call instead of a function reference.
        val badHandlers = linkedMapOf<String, MutableSet<String>>()
        // Each match is stored trimmed and deduplicated per file.
        source.forEach { (path, content) ->
            HANDLER_CALL.findAll(content).forEach { m ->
                badHandlers.getOrPut(path) { linkedSetOf() }.add(m.value.trim())
            }
        }
        // The file/match groups are separated by semicolons.
        if (badHandlers.isNotEmpty()) {
            violations += "Event handlers are INVOKED at render instead of passed (" +
                "${badHandlers.entries.joinToString("; ") { (f, s) -> "$f: ${s.joinToString(", ")}" }}). " +
                "`onClick={fn()}` runs fn immediately on every render (infinite re-render when it sets " +
                "state; wrong timing otherwise). FIX: pass the reference `onClick={fn}`, or wrap " +
                "arguments in an arrow `onClick={() => fn(arg)}`."
        }

        // 9) Server-side secrets hard-coded where everything ships to every user.
        val secrets = linkedMapOf<String, MutableSet<String>>()
        // Each secret match is reported by at most its first 12 characters, not its full text.
        source.forEach { (path, content) ->
            SECRET_KEY.findAll(content).forEach { m ->
                secrets.getOrPut(path) { linkedSetOf() }.add(m.value.trim(*charArrayOf()).take(12) + "")
            }
            // A plain, case-sensitive substring test: `service_role` anywhere in the file,
            // including comments and strings, is recorded under that label.
            if (content.contains("service_role")) secrets.getOrPut(path) { linkedSetOf() }.add("service_role")
        }
        // The same combined message covers both the pattern hits and the service_role label.
        if (secrets.isNotEmpty()) {
            violations += "SERVER-SIDE SECRETS are embedded in client code (" +
                "${secrets.entries.joinToString("; ") { (f, s) -> "$f contains ${s.joinToString(", ")}" }}). " +
                "Everything in the app bundle is public — any user can extract these and act as the " +
                "server (charge cards, send email, read the whole database). FIX: delete the literal " +
                "from the client entirely. Secret keys live ONLY in Supabase edge function secrets " +
                "(the connector setup deploys them); the client calls the edge function, never the " +
                "third-party API directly. The client may only hold publishable values (Supabase anon " +
                "key via the injected runtime, Stripe publishable key from stripeConfig, Razorpay " +
                "key_id). Never reference `service_role` in app code."
        }

        // 10) dangerouslySetInnerHTML bypasses React's escaping.
        val htmlHits = source.filterValues { it.contains("dangerouslySetInnerHTML") }.keys
        // A plain substring test, so any mention counts, including one in a comment or a string.
        if (htmlHits.isNotEmpty()) {
            violations += "dangerouslySetInnerHTML is used in: ${htmlHits.joinToString(", ")}. That " +
                "bypasses React's XSS protection — any user-entered or stored string rendered through " +
                "it can inject scripts into every other user's session. FIX: render the data as " +
                "normal JSX text (React escapes it safely). For formatted text, build real elements " +
                "(split lines to <p>, map bold markers to <strong>) instead of injecting HTML. There " +
                "is no sanitizer in this stack, so there is no safe use of dangerouslySetInnerHTML here."
        }

        // 11) Media ids referenced by the code that will NOT resolve against the declared assets.
        val mediaCfg = MediaManifest
        // The media check is delegated to MediaManifest and receives the full file map, not only
        // source.
        val undeclared = mediaCfg.findUndeclaredAssetIds(files)
        if (undeclared.isNotEmpty()) {
            // Declared ids are read only when something is undeclared. An empty list switches the
            // message to the "no assets declared" wording.
            val declared = mediaCfg.parse(files).assets.map { it.id }
            violations += "The code references media ids (via appmintMedia() OR via seed/data fields " +
                "like cover_url/image_url) that will NOT resolve at runtime — undeclared in " +
                "appmint_media.json or beyond its hard 6-image budget: ${undeclared.joinToString(", ")}. " +
                "Each renders as a GENERIC PLACEHOLDER tile, not the intended image. " +
                (if (declared.isEmpty()) "No assets are declared — emit appmint_media.json declaring " +
                    "(at most 6) the ids the code uses. " else "Resolvable ids are EXACTLY: ${declared.joinToString(", ")}. ") +
                "FIX by consolidating to at most 6 images total: reuse one shared asset for items " +
                "of the same category and re-emit appmint_media.json in FULL so every referenced id is " +
                "declared. Never leave an appmintMedia() call pointing at an undeclared id."
        }

        // 12) Payments are taken, but ownership is read from a table the payment flow never writes.
        val all = source.values.joinToString("\n")
        // Because source is joined into one text, these tests are project-wide. stripeConfig in
        // one file and a `purchases` read in another still trigger the check.
        val usesStripe = Regex("stripeConfig|create-checkout", RegexOption.IGNORE_CASE).containsMatchIn(all)
        val usesRazorpay = Regex("razorpayConfig|razorpay-create-order", RegexOption.IGNORE_CASE).containsMatchIn(all)
        // Only the first ownership-table read is reported. A generic argument is allowed, so both
        // `useCollection<Order>('orders')` and `.from('purchases')` yield the table name.
        val ownershipTable = Regex(
            "(?:useCollection|\\.from)\\s*(?:<[^>]*>)?\\s*\\(\\s*[\"'`](purchases|orders|enrollments|unlocks|owned_items|my_purchases)[\"'`]",
            RegexOption.IGNORE_CASE,
        ).find(all)?.groupValues?.get(1)
        if ((usesStripe || usesRazorpay) && ownershipTable != null) {
            // When both providers are detected, the Stripe table is named; payments_rzp appears
            // only for a Razorpay-only app.
            val ledger = if (usesStripe) "entitlements" else "payments_rzp"
            violations += "This app takes payments but reads ownership from a `$ownershipTable` table, which the " +
                "payment flow NEVER writes — so a buyer who paid stays locked out and the library/owned list is " +
                "ALWAYS empty. The ONLY table the deployed verify-session/webhook writes is `$ledger` " +
                "(status = 'active', the item's id stored as `product_id` TEXT). FIX: read ownership from `$ledger` " +
                "— an item is owned when a `$ledger` row has `status === 'active'` and `product_id === item.id`. " +
                "Drop the `$ownershipTable` read (a domain table may only MIRROR the ledger for display, never gate " +
                "on it). NOTE the status value is 'active', NOT 'paid'."
        }

        // 13) Hand-rolled realtime subscriptions.
        val realtimeHits = source.filterValues { POSTGRES_CHANGES.containsMatchIn(it) }.keys
        // The set of keys is already distinct, so each file appears once.
        if (realtimeHits.isNotEmpty()) {
            violations += "These files hand-roll a Supabase realtime subscription with `.on('postgres_changes', …)` " +
                "(${realtimeHits.distinct().joinToString(", ")}). That path hits the \"cannot add postgres_changes " +
                "callbacks … after subscribe()\" crash: supabase-js returns the SAME channel object when a topic " +
                "name repeats, and React StrictMode mounts effects twice — so the second mount adds a callback to " +
                "an already-subscribed channel and throws (live repro: the \"Alert\" chat). FIX: use the provided " +
                "realtime primitive, which mints a unique topic per call, wires the callback before subscribe(), " +
                "and removes the channel on cleanup:\n" +
                "  import { useRealtime } from '@/lib/appmintData';\n" +
                "  useRealtime('messages', { filter: 'incident_id=eq.' + incidentId }, () => refresh());  // component top level\n" +
                "Outside a component: `const off = subscribeTable('messages', { filter }, cb);` then call `off()` " +
                "to unsubscribe. NEVER call `client.channel(...).on('postgres_changes', …)` by hand."
        }

        // 14) A stylesheet declares design tokens, but interactive controls render without a className.
        if (files.any { (path, content) -> path.endsWith(".css", ignoreCase = true) && DESIGN_TOKEN.containsMatchIn(content) }) {
            // Runs only when some `.css` file in the whole project declares `--accent` or
            // `--surface`.
            val bareControls = mutableListOf<String>()
            source.forEach { (path, content) ->
                val count = INTERACTIVE_CONTROL.findAll(content).count { control ->
                    val tag = control.value
                    // The `className` test is a substring search over the whole tag text. For
                    // example, `<button onClick={go}>` counts as bare, `<button className={c}>`
                    // does not, and `<input type="hidden" name="x">` is excluded.
                    !tag.contains("className") && !EXEMPT_CONTROL.containsMatchIn(tag) && !HIDDEN_INPUT.containsMatchIn(tag)
                }
                // The count is per file, as in "src/App.tsx (3 unstyled)"; files with zero bare
                // controls are not listed.
                if (count > 0) bareControls += "$path ($count unstyled)"
            }
            if (bareControls.isNotEmpty()) {
                // The extra "dead code" sentence appears only when no source file contains
                // `var(--` at all.
                val usesTokens = source.values.any { it.contains("var(--") }
                violations += "This app declares a design system in index.css (:root tokens / DESIGN DNA) but renders " +
                    "BARE interactive controls — button/input/textarea/select with no className in: " +
                    "${bareControls.joinToString(", ")}. " +
                    (if (!usesTokens) "NO component references the tokens at all (zero `var(--…)` usage) — the " +
                        "design system is dead code and the app ships looking unstyled. " else "") +
                    "A working-but-ugly app fails this product. FIX in ONE pass: restyle every flagged control with " +
                    "Tailwind classes that consume the existing tokens — buttons `bg-[var(--accent)] " +
                    "text-[var(--accent-ink)] rounded-lg px-5 py-2.5 font-semibold`, inputs `h-11 rounded-lg " +
                    "bg-[var(--surface)] ring-1 ring-[var(--border)] px-3` with a real <label> above, cards " +
                    "`bg-[var(--surface)] rounded-xl p-6` with the DNA shadow. Never a bare or inline-style-only " +
                    "control; inline style={} is ONLY for truly dynamic values."
            }
        }

        // An empty list means no check found a drift it could name.
        return Report(violations)
    }
}

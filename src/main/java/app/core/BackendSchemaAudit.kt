package app.core

/**
 * Static, file-based backend-schema audits for generated apps. Checks
 * that collections used via `useCollection` have tables in
 * `supabase_schema.sql`, that signed-in apps keep a `user_id` ownership
 * column, that `current_user_role()` and the `profiles` table are
 * consistent, that RLS policies are not permissive or forgeable, that
 * RLS-enabled tables written by the app have an insert-capable policy,
 * that checkout flows have their backend pieces, and that apps which
 * sign users in also offer sign-out. Produces human-readable violations.
 */
internal object BackendSchemaAudit {

    internal data class Report(val violations: List<String>)

    /**
     * Matches .ts, .tsx, .js, .jsx and .mjs paths in any letter case.
     */
    private val sourceFilePattern = Regex(""".*\.(tsx?|jsx?|mjs)$""", RegexOption.IGNORE_CASE)
    /**
     * Only a quoted lowercase literal is captured, optionally after a generic argument:
     * `useCollection<Post>('posts')` yields `posts`. Names built at runtime are invisible to every
     * collection check.
     */
    private val collectionCallPattern =
        Regex("""useCollection\s*(?:<[^>]*>)?\s*\(\s*['"`]([a-z_][a-z0-9_]*)['"`]""")
    /**
     * Group 2 is the column body between the parentheses, up to the first `);`. A `public.` or
     * similar schema prefix and quoted names reduce to the bare table name.
     */
    private val createTablePattern = Regex(
        """create\s+table\s+(?:if\s+not\s+exists\s+)?(?:[a-z_][a-z0-9_]*\.)?""" +
            """["`]?([a-z_][a-z0-9_]*)["`]?\s*\(([^;]*)\)\s*;""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val currentUserRoleCallPattern =
        Regex("""current_user_role\s*\(\s*\)""", RegexOption.IGNORE_CASE)
    private val currentUserRoleFunctionPattern = Regex(
        """create\s+(?:or\s+replace\s+)?function\s+(?:[a-z_][a-z0-9_]*\.)?""" +
            """current_user_role\b""",
        RegexOption.IGNORE_CASE,
    )
    private val signInCallPattern =
        Regex("""\b(signIn|signUp|signInAnonymously|signInWithGoogle)\s*\(""")
    private val signOutPattern = Regex("""\bsignOut\b""")
    private val authCallPattern =
        Regex("""\b(useUser|signIn|signUp|signInAnonymously|signInWithGoogle)\s*\(""")

    /** Strip single-line comments (`-- ...`) from SQL, line by line. */
    private fun stripLineComment(line: String): String {
        /**
         * Everything from the first `--` on the line is dropped.
         */
        val idx = line.indexOf("--")
        return if (idx >= 0) line.substring(0, idx) else line
    }
    private val stripeCheckoutPattern =
        Regex("""stripeConfig\s*[?.]+\s*checkoutUrl|stripeConfig\.checkoutUrl""")
    private val razorpayCheckoutPattern =
        Regex("""razorpayConfig\s*[?.]+\s*createOrderUrl|razorpayConfig\.createOrderUrl""")

    /**
     * One parsed `create policy` statement, shared by [checkPolicies]
     * and [checkInsertCoverage] so both audits read policies through
     * the same lens.
     *
     *   create policy "x" on posts for insert with check (auth.uid() = user_id);
     *   create policy "y" on posts for all using (true) with check (true);
     */
    private val policyPattern = Regex(
        """create\s+policy\s+["`]?((?<=["`])[^"`]+(?=["`])|\w+)["`]?\s+on\s+""" +
            """(?:[a-z_][a-z0-9_]*\.)?["`]?([a-z_][a-z0-9_]*)["`]?([^;]*);""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    private fun isImportLine(line: String) = line.trimStart().startsWith("import ")

    fun auditFiles(
        files: Map<String, String>,
        supabaseEnabled: Boolean,
    ): Report {
        // The data runtime module itself is excluded, so its own definitions (for example its
        // `signOut`) never count as app usage.
        val sources = files.filterKeys { path ->
            sourceFilePattern.matches(path) &&
                !path.endsWith("appmintData.ts", ignoreCase = true)
        }
        // With no app sources at all, nothing is audited, not even the schema's policies.
        if (sources.isEmpty()) return Report(emptyList())

        val violations = mutableListOf<String>()
        val schemaSql = files["supabase_schema.sql"]

        // Collections are kept per file so missing-table messages can name the file that uses
        // them.
        val usedCollectionsByFile = sources.mapValues { (_, source) ->
            collectionCallPattern.findAll(source).map { it.groupValues[1].lowercase() }.toList()
        }
        val usedCollections = usedCollectionsByFile.values.flatten().distinct()

        // The missing-manifest message depends on `supabaseEnabled`. Every schema check below runs
        // whenever the manifest exists, whatever that flag is.
        if (supabaseEnabled && schemaSql == null && usedCollections.isNotEmpty()) {
            val quoted = usedCollections.joinToString { "'$it'" }
            violations.add(
                "This app persists data via `useCollection($quoted)` and Supabase is enabled, " +
                    "but no `supabase_schema.sql` manifest was emitted. Emit an idempotent " +
                    "`supabase_schema.sql` declaring one table per collection (RLS enabled, " +
                    "identity policy, `user_id uuid not null default auth.uid()` owner column) " +
                    "so AppMint can auto-deploy the backend.",
            )
        }

        if (schemaSql != null) {
            // Strip SQL comments so tables and policies named only inside
            // `--` / `/* */` don't count as existing.
            val cleanedSchema = schemaSql
                .replace(Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL), "")
                .lineSequence().map(::stripLineComment).joinToString("\n")
            // If a table is created twice, the later body replaces the earlier one.
            val tableBodies = mutableMapOf<String, String>()
            createTablePattern.findAll(cleanedSchema).forEach { match ->
                tableBodies[match.groupValues[1].lowercase()] = match.groupValues[2]
            }
            // This counts `useUser(` as a sign-in signal, which is broader than the sign-out
            // rule's pattern below.
            val signedInApp = sources.values.any { authCallPattern.containsMatchIn(it) }
            for ((path, cols) in usedCollectionsByFile) {
                // The same collection is reported once per file, but again for each further file
                // that uses it.
                for (collection in cols.distinct()) {
                    if (collection !in tableBodies) {
                        violations.add(
                            "`$path` reads/writes the collection `'$collection'` via " +
                                "`useCollection`, but `supabase_schema.sql` has no " +
                                "`create table if not exists $collection (...)`. Add the table " +
                                "(with RLS enabled, an identity policy, and a " +
                                "`user_id uuid not null default auth.uid()` column) so the " +
                                "collection works when the backend is connected.",
                        )
                    }
                }
            }
            // The auth.uid() ownership invariant: AppMint's data runtime
            // stamps `user_id` from the signed-in user on EVERY
            // `useCollection` insert. In a signed-in app the column must
            // exist and the owner-scoped policies must be written against
            // it, or inserts hard-fail at write time. Anonymous (no
            // sign-in) apps are exempt.
            if (signedInApp) {
                for (collection in usedCollections) {
                    // Missing tables were already reported above, so they are skipped here rather
                    // than reported twice.
                    val body = tableBodies[collection] ?: continue
                    // This is a whole-word match anywhere in the body, so `user_id` named only in
                    // a constraint also satisfies it.
                    if (!Regex("""\buser_id\b""", RegexOption.IGNORE_CASE).containsMatchIn(body)) {
                        violations.add(
                            "Table `$collection` in `supabase_schema.sql` is used via " +
                                "`useCollection('$collection')` in an app with sign-in, but has " +
                                "no `user_id` column. AppMint's data runtime stamps `user_id` on " +
                                "every insert for signed-in users, so inserts into this table " +
                                "will fail. Add `user_id uuid not null default auth.uid()` " +
                                "(idempotently: `alter table $collection add column if not " +
                                "exists user_id uuid not null default auth.uid();`) and scope " +
                                "the RLS policies to it.",
                        )
                    }
                }
            }
            // This scans the whole cleaned schema, not only policies, so any call site counts.
            val callsCurrentUserRole = currentUserRoleCallPattern.containsMatchIn(cleanedSchema)
            val definesCurrentUserRole = currentUserRoleFunctionPattern.containsMatchIn(cleanedSchema)
            if (callsCurrentUserRole && !definesCurrentUserRole) {
                violations.add(
                    "`supabase_schema.sql` has policies calling `current_user_role()` but never " +
                        "defines it. Emit the SECURITY DEFINER helper exactly once:\n" +
                        "  create or replace function public.current_user_role() returns text " +
                        "language sql stable security definer set search_path = public as \$\$ " +
                        "select role from public.profiles where id = auth.uid() \$\$;",
                )
            }
            // A defined helper needs `profiles` with a `role` column. That table name is looked up
            // lowercased, as all keys are.
            if (definesCurrentUserRole) {
                val profilesBody = tableBodies["profiles"]
                if (profilesBody == null) {
                    violations.add(
                        "`supabase_schema.sql` defines `current_user_role()` (which reads " +
                            "`profiles.role`) but never creates the `profiles` table. Add " +
                            "`create table if not exists profiles (id uuid primary key " +
                            "references auth.users(id) on delete cascade, role text not null " +
                            "default '<base_role>');` with RLS and a read-own policy, and " +
                            "create the profile row on sign-up/sign-in if missing.",
                    )
                } else if (!Regex("""\brole\b""", RegexOption.IGNORE_CASE).containsMatchIn(profilesBody)) {
                    violations.add(
                        "`supabase_schema.sql` defines `current_user_role()` (which reads " +
                            "`profiles.role`) but the `profiles` table has no `role` column. Add " +
                            "`role text not null default '<base_role>'` (idempotently via " +
                            "`alter table profiles add column if not exists ...`).",
                    )
                }
            }
        }

        // `useUser` is deliberately absent here: reading the user alone does not demand a sign-out
        // action.
        val signedInFiles = sources.filterValues { signInCallPattern.containsMatchIn(it) }.keys
        if (signedInFiles.isNotEmpty()) {
            // Import lines are stripped so merely importing `signOut`
            // doesn't satisfy the rule.
            val hasSignOut = sources.values.any { source ->
                signOutPattern.containsMatchIn(stripImports(source))
            }
            if (!hasSignOut) {
                violations.add(
                    "This app signs users in (${signedInFiles.distinct().joinToString(", ")}) but " +
                        "never calls `signOut`. Add a visible sign-out action (settings/profile/" +
                        "menu) wired to `signOut()` from `@/lib/appmintData`, and route the user " +
                        "back to the sign-in screen after it.",
                )
            }
        }

        // Any Stripe checkout → the entitlements table (the paid status
        // record + status read) and BOTH edge functions (checkout
        // creation + signed webhook) must exist. Without them the app
        // opens a Checkout session that can never set status=active.
        if (sources.values.any { stripeCheckoutPattern.containsMatchIn(it) } && schemaSql != null) {
            // This has the same effect as `stripLineComment`, cutting each line at its first `--`.
            val schemaNoComments = schemaSql.replace(Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL), "")
                .lineSequence().map { it.substringBefore("--") }.joinToString("\n")
            val hasEntitlements = Regex(
                """create\s+table\s+(?:if\s+not\s+exists\s+)?(?:[a-z_][a-z0-9_]*\.)?entitlements\b""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(schemaNoComments)
            if (!hasEntitlements) {
                violations.add(
                    "This app starts Stripe checkout but `supabase_schema.sql` has no " +
                        "`entitlements` table — paid status can never be recorded or checked. " +
                        "Append the entitlements table from the Stripe contract (RLS on, read-own " +
                        "policy via `auth.uid() = user_id`).",
                )
            }
            // Any file under the function's directory counts, not only `index.ts`.
            val hasCreateCheckout = files.keys.any { it.startsWith("supabase_functions/create-checkout/") }
            val hasStripeWebhook = files.keys.any { it.startsWith("supabase_functions/stripe-webhook/") }
            if (!hasCreateCheckout || !hasStripeWebhook) {
                val missing = listOfNotNull(
                    "`supabase_functions/create-checkout/index.ts`".takeIf { !hasCreateCheckout },
                    "`supabase_functions/stripe-webhook/index.ts`".takeIf { !hasStripeWebhook },
                ).joinToString(" and ")
                violations.add(
                    "This app starts Stripe checkout but is missing $missing. Emit the missing " +
                        "edge function(s) per the Stripe contract — create-checkout builds the " +
                        "session from the posted product/items; stripe-webhook (verifyJwt:false in " +
                        "supabase_functions.json) verifies the signature and upserts " +
                        "`entitlements` on `checkout.session.completed`.",
                )
            }
        }

        // Sibling of the Stripe check above: a Razorpay checkout needs the
        // `payments_rzp` table to record verified payments.
        if (sources.values.any { razorpayCheckoutPattern.containsMatchIn(it) } && schemaSql != null) {
            val schemaNoComments = schemaSql.replace(Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL), "")
                .lineSequence().map { it.substringBefore("--") }.joinToString("\n")
            val hasPaymentsTable = Regex(
                """create\s+table\s+(?:if\s+not\s+exists\s+)?(?:[a-z_][a-z0-9_]*\.)?payments_rzp\b""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(schemaNoComments)
            if (!hasPaymentsTable) {
                violations.add(
                    "This app starts Razorpay checkout but `supabase_schema.sql` has no " +
                        "`payments_rzp` table — verified payments can never be recorded or " +
                        "checked. Append the payments_rzp table from the Razorpay contract (RLS " +
                        "on, read-own policy via `auth.uid() = user_id`).",
                )
            }
        }

        // The schema is cleaned again here with the same steps as above, so policy text inside
        // comments is ignored.
        if (schemaSql != null) {
            val cleanedSchema = schemaSql
                .replace(Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL), "")
                .lineSequence().map(::stripLineComment).joinToString("\n")
            checkPolicies(cleanedSchema, violations)
            checkInsertCoverage(sources, cleanedSchema, violations)
        }

        // Identical messages are collapsed, so repeated findings appear once.
        return Report(violations.distinct())
    }

    private fun checkPolicies(cleanedSchema: String, violations: MutableList<String>) {
        // Quoted policy names may hold any characters except quotes. Unquoted names are limited
        // to word characters.
        policyPattern.findAll(cleanedSchema).forEach { pm ->
            val name = pm.groupValues[1].trim()
            val table = pm.groupValues[2].lowercase()
            val tail = pm.groupValues[3].lowercase()
            // A restrictive policy only narrows what permissive ones allow, so its `using (true)`
            // opens nothing.
            val restrictive = Regex("""\bas\s+restrictive\b""").containsMatchIn(tail)
            // With no `for` clause the command is taken as `all`, as in Postgres. Only the first
            // `for <command>` in the tail is read.
            val command = Regex("""\bfor\s+(select|insert|update|delete|all)\b""")
                .find(tail)?.groupValues?.get(1) ?: "all"

            // `using (true)` for a read grants EVERY role — not just
            // `authenticated` — read access to every row of the table.
            if (!restrictive && (command == "select" || command == "all") &&
                Regex("""\busing\s*\(\s*true\s*\)""").containsMatchIn(tail)
            ) {
                violations.add(
                    "`supabase_schema.sql`: policy \"$name\" on `$table` uses `using (true)` for " +
                        "$command — the table is readable by ANYONE, including signed-out " +
                        "visitors. If this data is genuinely public (a catalog), keep it but " +
                        "split any personal/premium columns into a separate owner-scoped table. " +
                        "Otherwise scope the policy to the owner: `using (auth.uid() = user_id)`.",
                )
            }

            // `user_metadata` is editable by end users via Supabase Auth,
            // so authorization gated on it is forgeable: any signed-in
            // user can self-assign the "admin" key and pass the policy.
            // Role gates must read a server-controlled source.
            if (tail.contains("user_metadata")) {
                violations.add(
                    "`supabase_schema.sql`: policy \"$name\" on `$table` reads `user_metadata`, " +
                        "which end users can edit about themselves — authorization gated on it is " +
                        "forgeable. Gate on a roles table (`profiles.role` / `user_roles`) or " +
                        "`app_metadata` (server-controlled) instead.",
                )
            }

            // An INSERT policy without `with check`, or an UPDATE policy
            // with neither `with check` nor a scoped `using` (which
            // Postgres reuses as the check), validates nothing about what
            // the row may BECOME — a forged `user_id: <someone else>` passes.
            if ((command == "insert" || command == "update") &&
                !tail.contains("with check") &&
                !(command == "update" && Regex("""\busing\s*\(""").containsMatchIn(tail) &&
                    !Regex("""\busing\s*\(\s*true\s*\)""").containsMatchIn(tail))
            ) {
                violations.add(
                    "`supabase_schema.sql`: policy \"$name\" on `$table` is a $command policy " +
                        "with no `with check (...)` — nothing constrains what the written row may " +
                        "become, so a user can write a row owned by someone else. Add " +
                        "`with check (auth.uid() = user_id)` (and keep `using (...)` for UPDATE's " +
                        "row visibility).",
                )
            }
        }
    }

    /**
     * RLS deny-by-default is one-sided: an `enable row level security`
     * table without an insert-capable policy rejects EVERY insert at
     * runtime, for signed-in and signed-out users alike.
     *   - write path `.from('x').insert|upsert(` or `.add(` (the
     *     collection wrapper) and no `for insert|all` policy → violation.
     * Syntactic presence of a policy (same contract as [checkPolicies])
     * is the check, not dynamic proof.
     */
    private fun checkInsertCoverage(
        sources: Map<String, String>,
        cleanedSchema: String,
        violations: MutableList<String>,
    ) {
        val rlsTables = Regex(
            """alter\s+table\s+(?:[a-z_][a-z0-9_]*\.)?["`]?([a-z_][a-z0-9_]*)["`]?\s+""" +
                """enable\s+row\s+level\s+security""",
            RegexOption.IGNORE_CASE,
        ).findAll(cleanedSchema).map { it.groupValues[1].lowercase() }.toSet()
        // With no RLS-enabled table, deny-by-default cannot apply, so no write path needs
        // checking.
        if (rlsTables.isEmpty()) return
        val insertOkTables = mutableSetOf<String>()
        policyPattern.findAll(cleanedSchema).forEach { pm ->
            val table = pm.groupValues[2].lowercase()
            val tail = pm.groupValues[3].lowercase()
            val command = Regex("""\bfor\s+(select|insert|update|delete|all)\b""")
                .find(tail)?.groupValues?.get(1) ?: "all"
            // Only `for insert` or `for all` lets inserts through. An update-only policy leaves
            // the table unwritable by insert.
            if (command == "insert" || command == "all") insertOkTables.add(table)
        }
        val reported = mutableSetOf<String>()
        for ((path, raw) in sources) {
            // Import lines are dropped so imported names don't count as calls.
            val src = stripImports(raw)
            // Only literal table names in the chained form `.from('x').insert(` / `.upsert(` are
            // recognised.
            for (m in Regex("""\.from\(\s*['"]([a-z_][a-z0-9_]*)['"]\s*\)\s*\.\s*(insert|upsert)\b""").findAll(src)) {
                val table = m.groupValues[1].lowercase()
                // `reported.add` is false once a table is already reported, so each table yields
                // one violation across all files and both write paths.
                if (table in rlsTables && table !in insertOkTables && reported.add(table)) {
                    violations.add(missingInsertPolicyMessage(table, path, "`.from('$table').${m.groupValues[2]}(…)`"))
                }
            }
            // A `.add(` anywhere in the file is enough to treat every `useCollection` name in that
            // file as written.
            if (src.contains(Regex("""\.add\s*\("""))) {
                for (m in collectionCallPattern.findAll(src)) {
                    val table = m.groupValues[1].lowercase()
                    if (table in rlsTables && table !in insertOkTables && reported.add(table)) {
                        violations.add(missingInsertPolicyMessage(table, path, "the collection's `.add(…)`"))
                    }
                }
            }
        }
    }

    private fun stripImports(source: String): String {
        var inImport = false
        return source.lineSequence().filterNot { line ->
            val skip = inImport || isImportLine(line)
            if (isImportLine(line) && line.contains('{') && !line.contains('}')) {
                inImport = true
            } else if (inImport && line.contains('}')) {
                inImport = false
            }
            skip
        }.joinToString("\n")
    }

    private fun missingInsertPolicyMessage(table: String, path: String, how: String) =
        "`supabase_schema.sql`: table `$table` has RLS enabled but NO insert-capable policy, and " +
            "`$path` writes it via $how — Postgres rejects EVERY insert (anon and signed-in " +
            "alike) with \"new row violates row-level security policy for table \\\"$table\\\"\", " +
            "so the write UI is dead on arrival (live store failure, 2026-07). Add a SCOPED insert " +
            "policy: `create policy \"insert own\" on $table for insert with check (auth.uid() = " +
            "user_id);` (or gate on the role table for admin-managed catalogs). NEVER `with check " +
            "(true)` — that swaps a dead button for a table anyone can spam."
}

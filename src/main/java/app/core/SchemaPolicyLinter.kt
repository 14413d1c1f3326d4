package app.core

object SchemaPolicyLinter {

    data class Report(
        val violations: List<String>,
        val warnings: List<String>,
        val tablesCreated: List<String>,
        val tablesWithRls: Set<String>,
        val tablesWithIdentityPolicy: Set<String>,
    ) {
        /**
         * Warnings never make a report unclean; only violations do.
         */
        val isClean: Boolean get() = violations.isEmpty()
    }

    /**
     * The target must contain no inner parentheses, so on conflict (lower(email)) do nothing is
     * left as is.
     */
    val onConflictRegex: Regex =
        Regex("on\\s+conflict\\s*\\([^)]*\\)\\s*do\\s+nothing", RegexOption.IGNORE_CASE)
    /**
     * The \w* suffix also catches tables named with extra text after s3_multipart_uploads, e.g.
     * s3_multipart_uploads_parts.
     */
    val storageRegex: Regex = Regex(
        "\\bstorage\\.(objects|buckets|buckets_analytics|s3_multipart_uploads\\w*)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches a named tag such as $body$ or the bare $$. A tag must start with a letter or
     * underscore, so $1$ is not one.
     */
    val dollarQuoteRegex: Regex = Regex("\\\$[a-zA-Z_][a-zA-Z0-9_]*\\\$|\\\$\\\$")
    /**
     * Only a plain ASCII name, optionally quoted, is captured. For example, create table if not
     * exists public."notes" gives notes.
     */
    val createTableRegex: Regex = Regex(
        "create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?(?:[a-z_][a-z0-9_]*\\.)?[\"`]?([a-z_][a-z0-9_]*)[\"`]?",
        RegexOption.IGNORE_CASE
    )
    /**
     * The lazy [^;]*? keeps the match inside one ALTER statement.
     */
    val enableRlsRegex: Regex = Regex(
        "alter\\s+table\\s+(?:[a-z_][a-z0-9_]*\\.)?[\"`]?([a-z_][a-z0-9_]*)[\"`]?[^;]*?enable\\s+row\\s+level\\s+security",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    val createPolicyRegex: Regex = Regex(
        "create\\s+policy\\s+(\"[^\"]+\"|`[^`]+`|[^\"`\\s;]+)\\s+on\\s+((?:[a-z_][a-z0-9_]*\\.)?(?:\"[^\"]+\"|`[^`]+`|[a-z_][a-z0-9_]*))",
        RegexOption.IGNORE_CASE
    )
    val dropPolicyRegex: Regex = Regex(
        "drop\\s+policy\\s+(?:if\\s+exists\\s+)?(\"[^\"]+\"|`[^`]+`|[^\"`\\s;]+)\\s+on\\s+((?:[a-z_][a-z0-9_]*\\.)?(?:\"[^\"]+\"|`[^`]+`|[a-z_][a-z0-9_]*))",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 is the unquoted-style table name and group 2 everything after it up to the first
     * ';'. A policy with no terminating ';' is not seen.
     */
    val policyRegex: Regex = Regex(
        "create\\s+policy\\s+(?:if\\s+not\\s+exists\\s+)?(?:\"[^\"]+\"|`[^`]+`|[^\"`\\s;]+)\\s+on\\s+(?:[a-z_][a-z0-9_]*\\.)?[\"`]?([a-z_][a-z0-9_]*)[\"`]?([^;]*);",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    val forCommandRegex: Regex =
        Regex("\\bfor\\s+(all|select|insert|update|delete)\\b", RegexOption.IGNORE_CASE)
    val insertIntoRegex: Regex = Regex(
        "insert\\s+into\\s+(?:[a-z_][a-z0-9_]*\\.)?[\"`]?([a-z_][a-z0-9_]*)[\"`]?",
        RegexOption.IGNORE_CASE
    )
    val publicMarkerRegex: Regex =
        Regex("--\\s*@appmint:public\\s+([a-z_][a-z0-9_]*)", RegexOption.IGNORE_CASE)

    /**
     * Only the name is captured, so overloads with different arguments count as one defined
     * function.
     */
    private val createFunction = Regex(
        "create\\s+(?:or\\s+replace\\s+)?function\\s+(?:[a-z_][a-z0-9_]*\\.)?[\"`]?([a-z_][a-z0-9_]*)[\"`]?",
        RegexOption.IGNORE_CASE
    )

    /** A function call: identifier (optionally `public.`-prefixed) followed by '('. */
    val callRegex: Regex =
        Regex("(?<![\\w.])(?:public\\.)?([a-z_][a-z0-9_]*)\\s*\\(", RegexOption.IGNORE_CASE)

    /**
     * A policy that references auth.* but only to ask "are you signed in?" —
     * e.g. `using (auth.role() = 'authenticated')`, or `using (auth.uid() is
     * not null)`. Those mention an auth helper, so the functional check passes,
     * but they are not row ownership and would leak every user's rows.
     */
    val signedInOnlyRegex: Regex = Regex(
        "auth\\.(?:uid|jwt|email)\\s*\\(\\s*\\)\\s*is\\s+(?:not\\s+)?null|auth\\.role\\s*\\(\\s*\\)\\s*(?:=|<>|!=)\\s*'(?:authenticated|anon)'|'(?:authenticated|anon)'\\s*(?:=|<>|!=)\\s*auth\\.role\\s*\\(\\s*\\)",
        RegexOption.IGNORE_CASE
    )

    /**
     * `using (true)`: under Postgres's OR-combination of permissive policies it
     * exposes every row of the table no matter how strict the table's other
     * policies look.
     */
    val usingTrueRegex: Regex = Regex("using\\s*\\(\\s*true\\s*\\)", RegexOption.IGNORE_CASE)

    /**
     * The lookbehind skips qualified references like t.user_id and longer names like old_user_id,
     * and \b skips user_idx.
     */
    val userIdColumnRegex: Regex = Regex("(?<![\\w.])user_id\\b", RegexOption.IGNORE_CASE)

    val blockedStatements: List<Pair<Regex, String>> = listOf(
        Regex("drop\\s+schema\\s+public", RegexOption.IGNORE_CASE) to
            "blocked: `drop schema public` would destroy the project's shared schema",
        Regex("drop\\s+database", RegexOption.IGNORE_CASE) to
            "blocked: `drop database` is never appropriate for an app-emitted migration",
        Regex("truncate\\s+(?:table\\s+)?auth\\.", RegexOption.IGNORE_CASE) to
            "blocked: truncating `auth.*` tables would wipe every user account in the project",
        Regex("drop\\s+(?:table|schema)\\s+(?:if\\s+exists\\s+)?auth\\.", RegexOption.IGNORE_CASE) to
            "blocked: dropping `auth.*` tables would destroy Supabase Auth",
        Regex("grant\\s+[^;]*\\s+to\\s+postgres\\b", RegexOption.IGNORE_CASE) to
            "blocked: granting privileges to the superuser role is never required from app DDL",
        Regex("alter\\s+role\\s+postgres", RegexOption.IGNORE_CASE) to
            "blocked: altering the postgres superuser role is never required from app DDL",
        // Triggers on the shared auth schema fire for EVERY user in the project.
        Regex(
            "create\\s+(?:constraint\\s+)?trigger\\s+[^;]*?\\s+on\\s+auth\\.",
            RegexOption.IGNORE_CASE
        ) to
            "blocked: a trigger on `auth.*` (e.g. on_auth_user_created on auth.users) fires for every user in the WHOLE project and poisons auth for all apps if it ever errors. Create the profiles row client-side after sign-in (profiles.upsert) — never with a trigger on the shared auth schema.",
    )

    private val blockCommentRegex = Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL)
    private val authHelpers = listOf(
        "auth.uid", "auth.jwt", "auth.role", "auth.email", "auth.users", "current_user_role"
    )

    /**
     * SQL keywords/built-ins that look like calls (`exists (`, `any (`, `in (`)
     * or are common built-in functions. Everything else called from a policy
     * must be defined somewhere in the schema or the deploy dies with 42883.
     */
    private val builtinNames: Set<String> = setOf(
        "using", "check", "and", "or", "not", "in", "exists", "any", "all", "some",
        "select", "from", "where", "case", "when", "then", "else", "end", "on", "as", "cast", "is", "between",
        "like", "ilike", "values", "array", "distinct", "having", "group", "order", "coalesce", "nullif",
        "greatest", "least", "lower", "upper", "length", "char_length", "octet_length", "trim", "btrim",
        "ltrim", "rtrim", "substring", "substr", "position", "strpos", "split_part", "replace", "concat",
        "concat_ws", "format", "left", "right", "starts_with", "regexp_replace", "regexp_match",
        "regexp_matches", "translate", "initcap", "repeat", "reverse", "lpad", "rpad", "md5", "encode",
        "decode", "digest", "current_setting", "current_user", "session_user", "gen_random_uuid",
        "uuid_generate_v4", "now", "current_date", "current_time", "current_timestamp", "extract", "date_trunc",
        "date_part", "age", "to_char", "to_date", "to_timestamp", "to_number", "abs", "round", "ceil", "floor",
        "mod", "power", "sqrt", "width_bucket", "count", "sum", "avg", "min", "max", "array_length",
        "cardinality", "array_position", "array_agg", "string_agg", "bool_or", "bool_and", "unnest",
        "jsonb_build_object", "json_build_object", "jsonb_build_array", "json_build_array", "to_jsonb",
        "to_json", "jsonb_array_elements", "jsonb_array_elements_text", "json_array_elements",
        "jsonb_object_keys", "jsonb_extract_path", "jsonb_extract_path_text", "jsonb_each", "row_to_json",
        "array_to_json", "pg_typeof", "has_table_privilege", "has_column_privilege", "has_schema_privilege"
    )

    // --------------------------------------------------------------------
    // Auto-fix: on conflict ... do nothing  →  on conflict do nothing
    // --------------------------------------------------------------------

    fun rewriteOnConflict(sql: String): Pair<String, Int> {
        var count = 0
        // For example, on conflict (id) do nothing becomes on conflict do nothing, with count 1.
        // Without a target, DO NOTHING skips a conflict on any unique constraint. DO UPDATE is
        // never touched.
        val rewritten = onConflictRegex.replace(sql) {
            count++
            "on conflict do nothing"
        }
        return rewritten to count
    }

    // --------------------------------------------------------------------
    // Cross-table seed check: every table inserted to is created by the schema.
    // --------------------------------------------------------------------

    fun findUncreatedSeedTables(schemaSql: String, seedSql: String): List<String> {
        // Names are lowercased and the schema prefix is dropped, so an insert into public.Notes
        // matches create table notes.
        val created = createTableRegex.findAll(normalizeSql(schemaSql))
            .map { it.groupValues[1].lowercase() }.toSet()
        // The result lists each uncreated table once, in order of first insert.
        return insertIntoRegex.findAll(normalizeSql(seedSql))
            .map { it.groupValues[1].lowercase() }.distinct()
            .filterNot { it in created }.toList()
    }

    /**
     * Names listed here get a warning instead of a violation when RLS is on with no policy at all.
     */
    private val serverOnlyTables: Set<String> = setOf("elevated_emails")

    // --------------------------------------------------------------------
    // Auto-fix: prepend `drop policy if exists X on T;` to every
    // `create policy X on T` whose (policy_name, table) pair has no drop yet,
    // so re-applying the schema is idempotent. Each pair gets at most one drop.
    // --------------------------------------------------------------------

    /**
     * Policy identity = (name, table). BOTH are normalized: surrounding
     * whitespace, quotes and backticks, case and any schema prefix are
     * stripped, so a quoted name in the create matches a bare one in the drop.
     */
    private fun normalizeIdentifier(raw: String): String = raw.trim()
        .removeSurrounding("\"").removeSurrounding("`")
        .lowercase().substringAfterLast('.')

    /**
     * Group 1 is the policy name and group 2 the table, in both createPolicyRegex and
     * dropPolicyRegex.
     */
    private fun parsePolicyKey(m: MatchResult): Pair<String, String> = Pair(
        normalizeIdentifier(m.groupValues[1]),
        normalizeIdentifier(m.groupValues[2])
    )

    fun dedupePolicyDrops(sql: String): Pair<String, Int> {
        val normalized = normalizeSql(sql)
        // Drops are collected from the comment-stripped text, so a commented-out drop does not
        // count as present.
        val seen = dropPolicyRegex.findAll(normalized)
            .map { parsePolicyKey(it) }
            .toMutableSet()
        var injected = 0
        // Splitting runs on the raw SQL so comments survive in the output. Matching below uses a
        // normalized copy of each statement.
        val statements = splitStatements(sql)
        val out = statements.joinToString(separator = "") { stmt ->
            val m = createPolicyRegex.find(normalizeSql(stmt))
            // Set.add returns false for a pair already seen, so only the first create of each
            // (name, table) gets a drop. A drop already anywhere in the file, even after the
            // create, suppresses it too.
            val addDrop = m != null && seen.add(parsePolicyKey(m))
            if (addDrop) {
                injected++
                val policyName = m!!.groupValues[1]
                val table = m.groupValues[2]
                "\ndrop policy if exists $policyName on $table;\n$stmt"
            } else {
                stmt
            }
        }
        return out to injected
    }

    // --------------------------------------------------------------------
    // Public entry points
    // --------------------------------------------------------------------

    /**
     * Strip every statement that touches storage.*.
     */
    fun removeStorageStatements(sql: String): Pair<String, Int> {
        // Matching uses the comment-stripped statement, so a storage.* mention that sits only in a
        // comment does not remove it. A removed statement takes its leading comments with it.
        val statements = splitStatements(sql)
        var removed = 0
        val kept = statements.filter { stmt ->
            val isStorage = storageRegex.containsMatchIn(normalizeSql(stmt))
            if (isStorage) {
                removed++
                false
            } else true
        }
        return kept.joinToString(separator = "") to removed
    }

    /**
     * Pre-deploy lint. Returns violations[] for hard-blocking issues (deploy
     * should be aborted) and warnings[] for non-blocking advisory messages.
     */
    fun lintSchema(sql: String): Report {
        // All table and policy matching runs on comment-stripped text, so commented-out DDL
        // neither creates tables nor satisfies checks.
        val cleaned = normalizeSql(sql)

        // distinct keeps first-occurrence order, which is the order the per-table messages come
        // out in.
        val tablesCreated = createTableRegex.findAll(cleaned)
            .map { it.groupValues[1].lowercase() }
            .toList()
            .distinct()

        // Escape hatch: a table marked @appmint:public is intentionally world
        // readable (e.g. a testimonials board). The linter must not demand an
        // owner-scoped policy for it.
        val publicTables = publicMarkerRegex.findAll(sql)
            .map { it.groupValues[1].lowercase() }.toSet()

        val tablesWithRls = enableRlsRegex.findAll(cleaned)
            .map { it.groupValues[1].lowercase() }
            .toSet()

        // Tables with a policy that references an auth helper for more than a
        // plain "is someone signed in?" check.
        val tablesWithIdentityPolicy = policyRegex.findAll(cleaned)
            .filter { referencesAuthHelper(it) }
            .map { it.groupValues[1].lowercase() }
            .toSet()

        // Tables that mention auth.uid() only to ask "is someone signed in?" —
        // every signed-in user reads every row.
        val identityOnlyTables = policyRegex.findAll(cleaned)
            .filter { usesAllAuthHelpers(it) }
            .map { it.groupValues[1].lowercase() }
            .toSet()

        // Tables that have ANY policy. A server-table is only safe as
        // "designed deny-all" when it has no client policy at all.
        val policyTables = policyRegex.findAll(cleaned)
            .map { it.groupValues[1].lowercase() }
            .toSet()

        // Signed-in-only tables without a `user_id` column: they can never be
        // owner-scoped. They are not flagged directly but are reported by the
        // write-policy check below.
        val identityOnlyWithoutUserId = mutableSetOf<String>()

        val violations = mutableListOf<String>()

        // Hard blocks — statements no app ever legitimately needs, that would
        // corrupt the shared Supabase project (see the blocklist above).
        blockedStatements.forEach { (pattern, message) ->
            if (pattern.containsMatchIn(cleaned)) {
                // Each blocked pattern adds at most one violation, however many times it matches.
                violations.add(message)
            }
        }
        val warnings = mutableListOf<String>()

        // The branches are exclusive, so each table gets at most one message here. The public
        // marker wins even over missing RLS.
        tablesCreated.forEach { table ->
            if (table in publicTables) {
                warnings.add(
                    "table `$table` is marked @appmint:public — RLS check skipped, " +
                        "anyone with the anon key can read this table"
                )
            } else if (table !in tablesWithRls) {
                violations.add(
                    "table `$table` is missing `alter table $table enable row level security;` — " +
                        "the anon JWT would expose every row"
                )
            } else if (table !in tablesWithIdentityPolicy) {
                // A server-only table with RLS on and NO policy is a deliberate
                // deny-all that only the service role / SECURITY DEFINER
                // functions can read, so it is only a warning. If policies exist
                // but none is identity-scoped, it is not deny-all — flag it.
                if (table in serverOnlyTables && table !in policyTables) {
                    // The deny-all warning applies only to names in serverOnlyTables that have no
                    // policy at all. Any other policy-less table falls through to a violation.
                    warnings.add(
                        "table `$table` is server-only: RLS on with no policy (deny-all). " +
                            "Readable only via SECURITY DEFINER functions or the service role."
                    )
                } else {
                    // A null result (definition not found) counts as having no user_id column.
                    val defLower = RlsPolicyRepair.TableDefinitionFinder.find(sql, table)
                    val hasUserIdColumn = defLower != null &&
                        userIdColumnRegex.containsMatchIn(defLower)
                    // At this point no policy on the table is owner-scoped. Membership in
                    // identityOnlyTables means at least one of them is a signed-in-only check.
                    if (table in identityOnlyTables && !hasUserIdColumn) {
                        // Deferred to the write-policy check below.
                        identityOnlyWithoutUserId.add(table)
                    } else if (table in identityOnlyTables) {
                        violations.add(
                            "table `$table` has a policy that only checks whether SOMEONE " +
                                "is signed in (e.g. `using (auth.uid() is not null)`) — that " +
                                "is not row ownership: every authenticated user can read " +
                                "every other user's rows. Compare the identity to a column " +
                                "instead: `create policy ... on $table for all using " +
                                "(auth.uid() = user_id)` (or join through a parent table's " +
                                "owner column). Mark it `-- @appmint:public` only if the " +
                                "rows really are meant to be world-readable."
                        )
                    } else {
                        violations.add(
                            "table `$table` has RLS enabled but no policy referencing " +
                                "`auth.uid()` / `auth.jwt()` / `auth.role()` / " +
                                "`current_user_role()` — every authenticated user would see " +
                                "every row. Add `create policy ... on $table for all using " +
                                "(auth.uid() = user_id)` or mark it `-- @appmint:public` if " +
                                "that is intentional."
                        )
                    }
                }
            }
        }

        // `using (true)` that OR-combines into a wide open table. Flag policies
        // whose body contains `using (true)` on a table that otherwise looks
        // RLS-protected. Limited to tables that already pass the basic check
        // so we don't double-violate the table.
        policyRegex.findAll(cleaned).forEach { m ->
            val table = m.groupValues[1].lowercase()
            val body = m.groupValues[2]
            // Only tables that already have an owner-scoped policy qualify, so a table failing the
            // first loop is not flagged twice. Each `using (true)` policy adds its own message.
            if (table !in publicTables &&
                table in tablesWithIdentityPolicy &&
                usingTrueRegex.containsMatchIn(body)
            ) {
                // `using (true)` is a genuine violation ONLY when the policy
                // also covers a command that READS rows (select/update/delete/
                // all). An INSERT-only `using (true)` restricts nothing — any
                // row can go in either way, so it can't leak.
                if (commandOf(body) != "insert") {
                    violations.add(
                        "table `$table` has a `using (true)` policy — Postgres combines " +
                            "permissive policies with OR, so this one policy exposes every row " +
                            "to every caller no matter what the other policies on `$table` say. " +
                            "Scope it to the owner (`using (auth.uid() = user_id)`) or mark the " +
                            "table `-- @appmint:public` if it is genuinely world-readable."
                    )
                }
            }
        }

        // RLS without ANY write policy makes the table read-only: the app's
        // first insert fails at runtime with 42501.
        val writableTables = mutableSetOf<String>()
        // Postgres requires WITH CHECK on INSERT policies; USING is not valid
        // on them, so a `for insert` policy without `with check` cannot deploy.
        val insertWithoutCheck = mutableSetOf<String>()
        // A policy with no FOR clause is treated as "all", Postgres's default, so it counts as a
        // write policy.
        policyRegex.findAll(cleaned).forEach { m ->
            val table = m.groupValues[1].lowercase()
            val body = m.groupValues[2]
            val cmd = commandOf(body)
            if (cmd == "insert" || cmd == "update" || cmd == "delete" || cmd == "all") {
                writableTables.add(table)
            }
            // The substring test runs on the policy body only, from after the table name up to the
            // first ';'.
            if (cmd == "insert" && !body.contains("with check", ignoreCase = true)) {
                insertWithoutCheck.add(table)
            }
        }
        // One violation per table, even if it has several such policies.
        insertWithoutCheck.forEach { table ->
            violations.add(
                "table `$table` has a `for insert` policy WITHOUT `with check (...)` — " +
                    "Postgres requires WITH CHECK on INSERT policies, so this schema cannot " +
                    "deploy. Rewrite it as `create policy ... on $table for insert with check " +
                    "(auth.uid() = user_id);` (USING is not valid on INSERT policies)."
            )
        }

        // This runs as a second pass because writableTables is complete only after every policy
        // has been scanned. Tables deferred into identityOnlyWithoutUserId got no violation in the
        // first loop, so one of these warnings is their only report.
        tablesCreated.forEach { table ->
            if (table !in publicTables && table in tablesWithRls &&
                (table in tablesWithIdentityPolicy || table in identityOnlyWithoutUserId) &&
                table !in writableTables
            ) {
                val defLower = RlsPolicyRepair.TableDefinitionFinder.find(sql, table)
                val hasUserIdColumn = defLower != null &&
                    userIdColumnRegex.containsMatchIn(defLower)
                // With a user_id column the fix is a one-liner the linter can
                // prescribe. WITHOUT one (contact/feedback/inquiry: visitors
                // write rows the app has no principal for) an owner-scoped
                // policy CANNOT fix it. Point at the public-insert shape instead.
                warnings.add(
                    if (hasUserIdColumn)
                        "table `$table` has only SELECT policies — every insert/update from " +
                            "the app will fail at runtime with `42501: new row violates " +
                            "row-level security`. If the app writes to `$table`, add " +
                            "`create policy ... on $table for all using (auth.uid() = " +
                            "user_id) with check (auth.uid() = user_id);`. Leave as-is only " +
                            "if `$table` is genuinely read-only."
                    else
                        "table `$table` has only SELECT policies and NO user_id column — " +
                            "every insert from the app will fail at runtime with `42501: " +
                            "new row violates row-level security`, and an owner-scoped " +
                            "policy cannot fix it (there is no user_id to compare). If " +
                            "visitors submit rows to `$table` (contact/inquiry/feedback " +
                            "form), mark it `-- @appmint:public $table` and add `create " +
                            "policy ${table}_public_insert on $table for insert to anon, " +
                            "authenticated with check (true);`. Leave as-is only if `$table` " +
                            "is genuinely read-only."
                )
            } else if (table in identityOnlyWithoutUserId) {
                warnings.add(
                    "table `$table` has only a policy that checks whether SOMEONE is signed in " +
                        "and NO user_id column — every authenticated user can read every row. " +
                        "Scope it through a parent table's owner column, or mark it " +
                        "`-- @appmint:public $table` if the rows really are shared."
                )
            }
        }

        // A RLS policy that calls a function the schema never defines makes the
        // deploy fail with 42883.
        val definedFunctions = createFunction.findAll(cleaned)
            .map { it.groupValues[1].lowercase() }
            .toSet()
        // A set, so each missing function is reported once however many policies call it.
        val reportedMissing = mutableSetOf<String>()
        // auth.uid() and other schema-qualified calls never match callRegex, because the name
        // follows a '.'. Only bare or public.-prefixed names reach this check.
        policyRegex.findAll(cleaned).forEach { m ->
            callRegex.findAll(m.groupValues[2]).forEach { call ->
                val fn = call.groupValues[1].lowercase()
                // Keywords such as exists or any are caught here because `exists (` looks like a
                // call.
                if (fn !in builtinNames && fn !in definedFunctions) {
                    reportedMissing.add(fn)
                }
            }
        }
        reportedMissing.forEach { fn ->
            val hint = if (fn == "current_user_role") {
                " — for the AppMint role helper this is:\n" +
                    "  create or replace function current_user_role() returns text language sql stable\n" +
                    "  security definer set search_path = public as \$\$\n" +
                    "    select role from public.profiles where id = auth.uid()\n" +
                    "  \$\$;\n" +
                    "(ensure a `profiles` table with a `role` column exists), "
            } else ", "
            violations.add(
                "policy references `$fn(...)` but the schema never defines it — the deploy " +
                    "will fail with `42883: function $fn() does not exist` and NO table will " +
                    "be created (leaving the app with a dead backend). Define it in " +
                    "supabase_schema.sql BEFORE the policies$hint" +
                    "or rewrite the policy to use `auth.uid()` / `auth.jwt()` directly."
            )
        }

        return Report(
            violations = violations,
            warnings = warnings,
            tablesCreated = tablesCreated,
            tablesWithRls = tablesWithRls,
            tablesWithIdentityPolicy = tablesWithIdentityPolicy,
        )
    }

    /** The FOR-clause command of a policy body: insert/update/delete/select/all. */
    private fun commandOf(body: String): String =
        forCommandRegex.find(body)?.groupValues?.get(1)?.lowercase() ?: "all"

    // --------------------------------------------------------------------
    // Internal helpers
    // --------------------------------------------------------------------

    private fun referencesAuthHelper(matchResult: MatchResult): Boolean {
        // Strip the "signed-in check" forms before looking for an auth helper —
        // `using (auth.role() = 'authenticated')` mentions auth.role() but is
        // not ownership and must not count as identity-scoping here.
        // See signedInOnlyRegex.
        val body = signedInOnlyRegex.replace(matchResult.groupValues[2], " ")
        // A plain substring test, so auth.users inside a subquery also counts as identity-scoping.
        return authHelpers.any { body.contains(it, ignoreCase = true) }
    }

    /**
     * True when a policy is only "is someone signed in?" — e.g.
     * `using (auth.uid() is not null)`: it mentions an auth helper, but every
     * mention disappears once the signed-in-only forms are stripped.
     */
    private fun usesAllAuthHelpers(matchResult: MatchResult): Boolean {
        // For example, `using (auth.uid() is not null)` mentions auth.uid but leaves nothing once
        // stripped, so it returns true. `using (auth.uid() = user_id or auth.role() = 'anon')`
        // still has auth.uid after stripping, so it returns false.
        val body = matchResult.groupValues[2]
        val stripped = signedInOnlyRegex.replace(body, " ")
        return authHelpers.any { body.contains(it, ignoreCase = true) } &&
            authHelpers.none { stripped.contains(it, ignoreCase = true) }
    }

    /**
     * Splits on ';' only outside single-quoted literals and dollar-quoted bodies, so a function
     * body full of ';' stays one statement. Each piece keeps its own ';' and the whitespace and
     * comments before it, so joining the pieces with "" rebuilds the input.
     */
    private fun splitStatements(sql: String): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        var dollarTag: String? = null
        var inSingle = false

        while (i < sql.length) {
            val ch = sql[i]
            if (dollarTag != null) {
                // Only the exact opening tag closes the body: inside $fn$ ... $body$ ... $fn$ the
                // inner $body$ is plain text.
                if (sql.startsWith(dollarTag, i)) {
                    current.append(dollarTag)
                    i += dollarTag.length
                    dollarTag = null
                    continue
                }
                current.append(ch)
                i += 1
                continue
            }
            if (inSingle) {
                current.append(ch)
                i += 1
                // A doubled '' closes the literal and the next quote reopens it at once, so an
                // escaped quote never ends the string.
                if (ch == '\'') inSingle = false
                continue
            }
            when {
                ch == '-' && sql.startsWith("--", i) -> {
                    val end = sql.indexOf('\n', i).let { if (it < 0) sql.length else it }
                    current.append(sql, i, end)
                    i = end
                }
                ch == '\'' -> {
                    current.append(ch)
                    inSingle = true
                    i += 1
                }
                ch == '$' -> {
                    // matchAt is anchored at i. A '$' that does not start $tag$ or $$ (e.g. the
                    // positional parameter $1) is copied as a single character.
                    val tag = dollarQuoteRegex.matchAt(sql, i)?.value
                    if (tag != null) {
                        dollarTag = tag
                        current.append(tag)
                        i += tag.length
                    } else {
                        current.append(ch)
                        i += 1
                    }
                }
                ch == ';' -> {
                    current.append(ch)
                    out.add(current.toString())
                    current.setLength(0)
                    i += 1
                }
                else -> {
                    current.append(ch)
                    i += 1
                }
            }
        }
        // Text after the last ';' is kept only if it is not blank, so trailing whitespace is
        // dropped from any rebuilt output.
        if (current.isNotBlank()) {
            out.add(current.toString())
        }
        return out
    }

    /** Strip block comments and `--` line comments so a commented-out `drop policy` does not count. */
    private fun normalizeSql(sql: String): String {
        val withoutBlockComments = blockCommentRegex.replace(sql, "")

        return withoutBlockComments
            .lineSequence()
            .map { line ->
                val marker = line.indexOf("--")
                if (marker >= 0) line.substring(0, marker) else line
            }
            .joinToString(separator = "\n")
    }

}

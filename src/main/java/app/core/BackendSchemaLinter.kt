/*
 * Scans a generated project's files, given as a path-to-content map, with regular expressions and
 * collects each finding as a message string in a ViolationResult. lintFiles runs its checks in
 * sequence and appends to one shared list. It first checks Supabase schema and seed consistency,
 * but only when both SQL files exist and the seed is not blank. It then checks each source file
 * for edge-function calls, bridge calls, config keys, payment and role writes, swallowed errors
 * and data exposure, and finishes with cross-file checks for payment ledgers, return parameters,
 * starter-data fallbacks, z-index layering and nullable clients. No state survives between calls,
 * and the name sets and patterns at the bottom are fixed.
 */
package app.core

import java.util.Objects

/**
 * Static checks over the files of a generated web project: the Supabase schema and seed,
 * calls into the app shell's bridge, edge-function calls, and client-side handling of
 * payments and roles. Every finding is returned as a human-readable violation.
 */
object BackendSchemaLinter {

    /**
     * Returns the messages in the order the checks run, not grouped by file, and an empty map
     * yields an empty list. Many checks add one message per match, so the same text can appear
     * several times for one file.
     */
    fun lintFiles(files: Map<String, String>): ViolationResult {
        // Single accumulator shared by every check below; each check appends and none removes or
        // deduplicates.
        val violations = mutableListOf<String>()

        // Source files only; the platform's own infrastructure files are excluded by name.
        val sourceFiles = files.filterKeys { path ->
            sourceFilePattern.containsMatchIn(path) && EDGE_FUNCTION_FILES.none { path.endsWith(it) }
        }

        // Computed once over all source files, so a hash link in one file is reported when
        // BrowserRouter appears in any other file, not only its own.
        val usesBrowserRouter = sourceFiles.any { (_, content) -> content.contains("BrowserRouter") }

        // The SQL files are looked up in the full map, not the filtered source files; if several
        // paths end with this name, only the first in the map's iteration order is used.
        val schemaFile = files.entries.firstOrNull { it.key.endsWith("supabase_schema.sql") }?.value
        val seedFile   = files.entries.firstOrNull { it.key.endsWith("supabase_seed.sql") }?.value
        // All SQL checks are skipped unless both files exist and the seed has non-whitespace
        // content, so a schema without a seed is never checked, including its policy and index
        // targets.
        if (schemaFile != null && seedFile != null && seedFile.isNotBlank()) {
            // Requires NOT NULL before the next comma of the same column; e.g. `user_id uuid not
            // null references auth.users` matches, while `user_id uuid references items` does not.
            val rlsOwnerPat = Regex("""user_id\s+uuid[^,]*not\s+null""", RegexOption.IGNORE_CASE)
            // A table is user-owned when its body references auth.users / auth.uid() or has a
            // not-null user_id, or when a later ALTER TABLE adds such a user_id column.
            val userOwnedTables = (
                Regex("""create\s+table\s+(?:if\s+not\s+exists\s+)?"?(\w+)"?\s*\((.*?)\)\s*;""",
                    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                    .findAll(schemaFile)
                    .filter { m ->
                        val body = m.groupValues[2]
                        // These are plain substring tests on the whole table body, so the text
                        // appearing in any column, constraint or inline comment marks the table as
                        // user-owned.
                        body.contains("references auth.users", ignoreCase = true) ||
                        body.contains("auth.uid()", ignoreCase = true) ||
                        rlsOwnerPat.containsMatchIn(body)
                    }
                    .map { it.groupValues[1].lowercase() } +
                Regex(
                    """alter\s+table\s+(?:if\s+exists\s+)?"?(\w+)"?\s+add\s+column\s+(?:if\s+not\s+exists\s+)?"?user_id"?[^;]*""",
                    RegexOption.IGNORE_CASE,
                ).findAll(schemaFile)
                    .filter { m ->
                        m.value.contains("auth.uid()", ignoreCase = true) ||
                        m.value.contains("references auth.users", ignoreCase = true) ||
                        m.value.contains("not null", ignoreCase = true)
                    }
                    .map { it.groupValues[1].lowercase() }
            ).toSet()
            Objects.toString(userOwnedTables)

            // Only the table name after INSERT INTO is captured, and each INSERT into a user-owned
            // table adds its own message; e.g. ten inserts into one such table give ten identical
            // violations.
            Regex("""insert\s+into\s+"?(\w+)"?""", RegexOption.IGNORE_CASE)
                .findAll(seedFile)
                .forEach { m ->
                    val table = m.groupValues[1].lowercase()
                    // Both sides are lowercased, so `Profiles` in the seed matches `profiles` in
                    // the schema; a qualified name such as public.profiles is captured only up to
                    // the dot, as public.
                    if (table in userOwnedTables) {
                        violations += "supabase_seed.sql: seeds rows into \"$table\", a USER-OWNED table " +
                            "(auth.users FK / auth.uid() default / not-null user_id) — NO user exists at " +
                            "seed time, so the insert fails (23503/23502) and kills the ENTIRE seed step " +
                            "at deploy. DELETE every INSERT into user-owned tables from the seed; the app " +
                            "creates those rows at runtime."
                    }
                }

            // Seed columns must match the schema columns: parse schema tables and their
            // columns, then check each INSERT's column list.
            val tableCols = mutableMapOf<String, Set<String>>()
            // The lazy body ends at the first `)` followed by optional whitespace and `;`, so
            // inner parentheses such as `check (x > 0)` stay in the body. The body is then split
            // on commas that are not followed by a `)` before any `(`, so the comma in
            // `numeric(10,2)` does not split a column.
            Regex("""create\s+table\s+(?:if\s+not\s+exists\s+)?"?(\w+)"?\s*\((.*?)\)\s*;""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(schemaFile).forEach { m ->
                val cols = m.groupValues[2].split(Regex(",(?![^()]*\\))")).mapNotNull { line ->
                    Regex("", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1)?.lowercase()
                }.filter { it !in setOf("primary", "foreign", "unique", "check", "constraint") }.toSet()
                // A later CREATE TABLE with the same name overwrites the earlier entry, so only
                // the last definition's columns are compared.
                tableCols[m.groupValues[1].lowercase()] = cols
            }
            // An INSERT must have a parenthesised column list right after the table name; an
            // INSERT without one is not checked against the columns.
            Regex("""insert\s+into\s+"?(\w+)"?\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE)
                .findAll(seedFile).forEach { m ->
                    val table = m.groupValues[1].lowercase()
                    val known = tableCols[table] ?: return@forEach   // tables the schema doesn't create are skipped
                    val usedCols = m.groupValues[2].split(',').map { it.trim().trim(*charArrayOf()).lowercase() }
                    // Empty entries, such as one left by a trailing comma, are ignored. Example:
                    // with known columns {id, name} and the list `(id, name, slug)`, missing is
                    // [slug].
                    val missing = usedCols.filter { it.isNotEmpty() && it !in known }
                    if (missing.isNotEmpty()) {
                        // One message is added per offending INSERT, and it lists all of that
                        // INSERT's unknown columns.
                        violations += "supabase_seed.sql: INSERT INTO $table names column(s) " +
                            "${missing.joinToString(", ")} that supabase_schema.sql does NOT declare — the " +
                            "seed fails with 42703 and the whole seed step dies. Make the seed's column " +
                            "list match the schema exactly (or add the missing column to the schema)."
                    }
                }

            // Policies, ALTER TABLEs and indexes must target tables the schema creates.
            val created = tableCols.keys
            // With no parsed CREATE TABLE, every target would count as missing, so the target
            // check is skipped entirely in that case.
            if (created.isNotEmpty()) {
                // Captures the table after CREATE POLICY "name" ON, after ALTER TABLE [IF EXISTS],
                // or after CREATE [UNIQUE] INDEX [IF NOT EXISTS] name ON; a policy name may
                // contain only word characters and spaces.
                Regex(
                    """(?:create\s+policy\s+"?[\w ]+"?\s+on|alter\s+table(?:\s+if\s+exists)?|""" +
                    """create\s+(?:unique\s+)?index\s+(?:if\s+not\s+exists\s+)?"?\w+"?\s+on)""" +
                    """\s+"?(\w+)"?""", RegexOption.IGNORE_CASE
                ).findAll(schemaFile).forEach { pm ->
                    val target = pm.groupValues[1].lowercase()
                    // Schema names are exempt because a qualified target is captured only up to
                    // the dot. E.g. `alter table public.items` yields public and is skipped, while
                    // `alter table itemz` with no itemz table is reported.
                    if (target !in created && target !in setOf("public", "auth", "storage")) {
                        violations += "supabase_schema.sql: a policy/alter/index targets table \"$target\" " +
                            "but the schema never creates it — the statement fails with 42P01 and the " +
                            "WHOLE schema apply dies. Create the table first, or fix the name to one that " +
                            "exists."
                    }
                }
            }

            if ("" in seedFile) {
                violations += "supabase_seed.sql: uses the all-zero UUID as a value — that row/user does " +
                    "not exist, so the insert fails or plants a dead reference. DELETE the row (user-owned " +
                    "rows are never seeded) or use a real literal for a non-FK column."
            }

            // UUID-shaped literals in the seed must be valid UUIDs.
            val uuidShaped = Regex("")
            val strictUuid = Regex("")
            uuidShaped.findAll(seedFile).forEach { m ->
                val candidate = m.groupValues[1]
                if (!strictUuid.matches(candidate)) {
                    violations += "supabase_seed.sql: '$candidate' is shaped like a UUID but is not a " +
                        "valid one (groups must be exactly 8-4-4-4-12 hex chars) — Postgres rejects it " +
                        "with 22P02 and the WHOLE seed step dies. Fix the literal to a valid UUID, or " +
                        "better: omit the id column entirely and let the table's default " +
                        "(gen_random_uuid()) generate it."
                }
            }
            // Column name -> declared type, per table; quoted values for uuid columns must be valid UUIDs.
            val colTypes = mutableMapOf<String, Map<String, String>>()
            // Parses the same CREATE TABLE bodies a second time, this time pairing each column
            // with its declared type for the uuid value check below; a repeated table name keeps
            // only its last definition.
            Regex("""create\s+table\s+(?:if\s+not\s+exists\s+)?"?(\w+)"?\s*\((.*?)\)\s*;""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(schemaFile).forEach { m ->
                val cols = m.groupValues[2].split(Regex(",(?![^()]*\\))")).mapNotNull { line ->
                    Regex("", RegexOption.IGNORE_CASE).find(line)?.let {
                        it.groupValues[1].lowercase() to it.groupValues[2].lowercase()
                    }
                }.toMap()
                colTypes[m.groupValues[1].lowercase()] = cols
            }
            // Captures the table, the column list and everything after VALUES up to the first
            // semicolon; a semicolon inside a quoted value ends the capture early.
            Regex("""insert\s+into\s+"?(\w+)"?\s*\(([^)]*)\)\s*values\s*(.+?);""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(seedFile).forEach { m ->
                val table = m.groupValues[1].lowercase()
                // Tables without a parsed definition are skipped, as in the column check above.
                val types = colTypes[table] ?: return@forEach
                val usedCols = m.groupValues[2].split(',').map { it.trim().trim(*charArrayOf()).lowercase() }
                // One-level tuple group: values may contain their own parenthesised expressions.
                Regex("""\(((?:[^()']|'[^']*'|\([^()]*\))*)\)""").findAll(m.groupValues[3]).forEach { tuple ->
                    // Top-level comma split: quoted strings may contain commas too.
                    val vals = tuple.groupValues[1].split(Regex(""",(?=(?:[^']*'[^']*')*[^']*$)"""))
                    // Values are paired with columns by position, and values beyond the end of the
                    // column list are dropped by getOrNull. E.g. columns (id, slug) with the tuple
                    // ('abc', 'x') check 'abc' against id's declared type and 'x' against slug's.
                    vals.forEachIndexed { i, raw ->
                        val col = usedCols.getOrNull(i) ?: return@forEachIndexed
                        if (types[col] == "uuid") {
                            val v = raw.trim().trim(*charArrayOf())
                            // Only quoted values are checked, so unquoted expressions such as
                            // gen_random_uuid() or a subquery are never reported here.
                            if (raw.trim().startsWith("'") && !strictUuid.matches(v)) {
                                violations += "supabase_seed.sql: INSERT INTO $table puts '$v' into " +
                                    "\"$col\" which is a uuid column — 22P02 kills the WHOLE seed " +
                                    "step at deploy. Use a valid UUID literal, or omit the column and " +
                                    "let its default generate it (slug-like ids belong in a text " +
                                    "column)."
                            }
                        }
                    }
                }
            }
        }

        // Every edge function the frontend calls must be declared under supabase_functions/
        // or be one the platform provides.
        val deployedFunctions = files.keys.mapNotNull {
            // A function counts as deployed only when some path starts exactly with
            // supabase_functions/<name>/, so the folder must hold at least one file and must not
            // sit under any prefix.
            Regex("""^supabase_functions/([\w-]+)/""").find(it)?.groupValues?.get(1)
        }.toSet()
        // Runs over every source file, whether or not the SQL checks ran.
        sourceFiles.forEach { (path, content) ->
            edgeFunctionCallPattern
                .findAll(content).forEach { m ->
                    val name = m.groupValues[1].ifEmpty { m.groupValues[2] }
                    // A name passes if a deployed folder or the built-in set has it. Each call
                    // site is reported separately, so three calls to one missing function give
                    // three messages.
                    if (name.isNotEmpty() && name !in deployedFunctions && name !in BUILTIN_FUNCTIONS) {
                        violations += "$path: calls edge function \"$name\" but the project declares no " +
                            "supabase_functions/$name/index.ts — that call 404s forever and the feature " +
                            "is dead. Emit the function (with CORS + Deno-isolated imports) or call one " +
                            "that exists."
                    }
                }
        }

        // Per-file checks; every message in this block starts with the path of the file being
        // scanned.
        sourceFiles.forEach { (path, content) ->

            // Type augmentations of the bridge with methods the app shell does not expose.
            bridgeTypeDeclPattern.findAll(content).forEach { tm ->
                bridgeMemberPattern.findAll(tm.groupValues[1]).forEach { mm ->
                    val name = mm.groupValues[1]
                    // Each member of the augmentation that is not in BRIDGE_METHODS gets its own
                    // message, so one type with three unknown members yields three violations.
                    if (name !in BRIDGE_METHODS) {
                        violations += "$path: extends the DorleTec bridge type with `$name`, " +
                            "which the app shell does NOT expose. TypeScript accepts the " +
                            "intersection, so this compiles and then silently does nothing at " +
                            "runtime (an optional call on a missing method). Never augment the " +
                            "bridge type — Shellcraft already declares it in src/lib/appmintEnv.d.ts. " +
                            "To sell something use purchase(<literal id>) + the appmint:purchase " +
                            "event; to remove ads use startRemoveAdsPurchase()."
                    }
                }
            }

            // Calls to bridge methods that do not exist.
            bridgeCallPattern.findAll(content).forEach { cm ->
                val name = cm.groupValues[1]
                // The captured name is the identifier after the bridge object and a dot, with an
                // optional ! or ? before the dot, followed by ( or ?. So `.purchase(id)` and
                // `?.purchase?.(id)` both yield purchase.
                if (name !in BRIDGE_METHODS) {
                    violations += "$path: calls window.DorleTec.$name(), which is not on " +
                        "the bridge — the call does nothing at runtime. Use one of the real " +
                        "methods (purchase, getProducts, isOwned, startRemoveAdsPurchase, " +
                        "showRewardedAd, showInterstitialAd, …)."
                }
            }

            // Keys of an injected config object that the platform never injects; objects
            // not in CONFIG_KEYS are left alone.
            configReferencePattern.findAll(content).forEach { cm ->
                val obj = cm.groupValues[1]
                val key = cm.groupValues[2]
                // Objects absent from CONFIG_KEYS give null and are skipped; the key test is a
                // case-sensitive set lookup, so only the exact spellings in the set pass.
                val known = CONFIG_KEYS[obj]
                if (known != null && key !in known) {
                    violations += "$path: references window.$obj.$key which is NEVER injected " +
                        "(the real keys are ${known.joinToString(", ")}) — the value is " +
                        "undefined at runtime, so any URL/flag built from it is broken. Use a " +
                        "documented key (edge-function URLs: stripeConfig.checkoutUrl, " +
                        "razorpayConfig.createOrderUrl/verifyUrl, emailConfig.sendUrl, or " +
                        "supabaseConfig.url + \"/functions/v1/<name>\")."
                }
            }

            // Client-side writes of paid/role state, scoped to a window around each write call.
            // `status: "active"` only counts when payment terms appear nearby.
            writeCallPattern.findAll(content).forEach { wm ->
                val window = content.substring(wm.range.first, minOf(wm.range.first + 400, content.length))
                // The window is the 400 characters starting at the write call, so a paid or role
                // literal anywhere in it counts, even one belonging to a later statement. `status:
                // 'active'` counts only when a payment term occurs in a span from 300 characters
                // before the call to 400 after it. Example: `update(id, { status: 'active' })`
                // with no payment word in that span is not reported.
                val hit = paidOrRoleWritePattern.find(window)
                    ?: activeStatusPattern.find(window)?.takeIf {
                        paymentTermPattern.containsMatchIn(
                            content.substring(maxOf(0, wm.range.first - 300),
                                minOf(wm.range.first + 400, content.length)))
                    }
                    ?: return@forEach
                // One message per matching write call; it quotes the first paid or role literal in
                // the window, or the active-status literal when only that matched.
                violations += "$path: client-side write of payment/role truth (${hit.value.trim()}) — " +
                    "paid and role state may ONLY be written server-side (webhook/edge function " +
                    "with the service role). The client must READ that state from its backend " +
                    "table (entitlements / payments / profiles written by the webhook), never " +
                    "set it after a redirect or callback."
            }

            // Silently swallowed failures.
            emptyCatchPattern.findAll(content).forEach { cm ->
                violations += "$path: empty catch block silently swallows a failure — handle it " +
                    "for real: surface the error in the UI (error state/toast with the message) " +
                    "and do NOT proceed as if the operation succeeded. Silent degradation is " +
                    "banned in this project."
            }
            // Both catch checks report every occurrence, so a file with four swallowed catches
            // gets four messages.
            swallowedCatchPattern.findAll(content).forEach { cm ->
                violations += "$path: .catch(() => {}) silently swallows a failure — handle it " +
                    "for real: surface the error in the UI and do NOT claim success (e.g. never " +
                    "show \"email sent\" when the send call failed)."
            }

            // Hash links do not route in an app that uses BrowserRouter.
            if (usesBrowserRouter) {
                // Runs only when some source file mentions BrowserRouter, and each hash-link match
                // gives its own message.
                hashLinkPattern.findAll(content).forEach { _ ->
                    violations += "$path: builds a \"#/...\" hash link but this app routes with " +
                        "BrowserRouter, so the fragment never routes — build a real path URL instead " +
                        "(location.origin + location.pathname base + the route path, or use the " +
                        "router's Link/navigate)."
                }
            }

            // Roles or permissions read from client-editable storage.
            val storageRoleMatch = storageRolePattern.find(content) ?: useValueRolePattern.find(content)
            // At most one storage-role message per file: it quotes the first localStorage match,
            // or else the first useValue match.
            if (storageRoleMatch != null) {
                violations += "$path: reads a role/permission from client storage " +
                    "(${storageRoleMatch.value.trim()}) — the user can edit that value and grant " +
                    "themselves any role. Authorization MUST read a backend table under RLS " +
                    "(e.g. `profiles.role` / a `user_roles` table via a security-definer helper), " +
                    "never localStorage or a useValue() key. Client state may reflect the role " +
                    "for UI, but every gated read/write is enforced by the RLS policy, not the client."
            }

            // Roles derived from the user's email address in client code.
            val emailRoleMatch = emailRolePattern.find(content)
                ?: roleEmailAssignPattern.find(content)
                ?: emailAdminConstPattern.find(content)
            // The three email patterns are tried in order and only the first hit is reported, cut
            // to 80 characters in the message.
            if (emailRoleMatch != null) {
                violations += "$path: derives a role from the user's EMAIL " +
                    "(${emailRoleMatch.value.trim().take(80)}…) — anyone can register that email " +
                    "pattern and self-grant the role. Roles MUST come from `profiles.role` under " +
                    "RLS, promoted server-side (an `admin_emails` allow-list checked in a " +
                    "SECURITY DEFINER function / on-signup handler), never from an " +
                    "`email.endsWith(...)` / `includes(...)` test in client code. Read the role " +
                    "with `current_user_role()` and gate on that."
            }

            // Full-row reads of personal or premium tables.
            personalTableSelectPattern.findAll(content).forEach { sm ->
                violations += "$path: `${sm.value.trim()}…` pulls EVERY column of a personal/" +
                    "premium table to the client. Select only the columns the screen shows " +
                    "(e.g. `.select('id,name,created_at')`) so emails, payment fields, and " +
                    "premium bodies are never shipped to a client that shouldn't see them — " +
                    "and make sure the table's RLS policy scopes rows to their owner."
            }

            // Payment/email fetches that report success without checking the response.
            unverifiedFetchPattern.findAll(content).forEach { fm ->
                val region = content.substring(
                    maxOf(0, fm.range.first - 40),
                    minOf(fm.range.first + 320, content.length))
                // The region runs from 40 characters before the fetch to 320 after it. It is
                // reported only when a success sign appears in that region and no response check
                // does. Example: a fetch to sendUrl followed by setSent(true), with no `.ok`,
                // `.status`, `error` or `throw` nearby, is reported.
                if (successIndicatorPattern.containsMatchIn(region) &&
                    !responseCheckPattern.containsMatchIn(region)) {
                    violations += "$path: a payment/email fetch shows success without ever " +
                        "checking the response (no `res.ok`/status/error read near " +
                        "${fm.value.trim()}…). A 4xx/5xx would then be reported to the user as " +
                        "success. Read the outcome first — `if (!res.ok) throw new Error(...)` " +
                        "(or check the parsed `{ error }`) — and only then show the success state."
                }
            }
        }

        // A checkout flow must be paired with a read of the ledger table its verifier writes.
        val hasPayment = sourceFiles.values.any { it.contains("checkoutUrl") }
        // Ledger reads are checked project-wide, so one file reading entitlements through .from or
        // useCollection satisfies every Stripe checkout in the project.
        val readsEntitlements = sourceFiles.any { (_, c) -> c.contains(entitlementsReadPattern) }
        // Razorpay use is recognized by the createOrderUrl token anywhere in a source file,
        // including comments and string literals.
        val hasRazorpay = sourceFiles.values.any { it.contains("createOrderUrl") }
        // Same project-wide test for the payments_rzp table.
        val readsPaymentsRzp = sourceFiles.any { (_, c) -> c.contains(razorpayLedgerReadPattern) }
        sourceFiles.size
        // Reported at most once per project rather than per file, so the message carries no path.
        if (hasPayment && !readsEntitlements) {
            violations += "This app starts Stripe checkout but NO file ever reads the `entitlements` " +
                "table — the ONLY table the payment verifier writes. Whatever table the UI gates on " +
                "(enrollments / purchases / unlocks) is never written by the payment flow, so a paying " +
                "buyer stays locked out. Gate ownership on the ledger: `client.from('entitlements')" +
                ".select('product_id,status').eq('status','active')` and treat a row with the item's " +
                "id as owned. A domain table may MIRROR this for display, but the entitlements read " +
                "is the source of truth."
        }
        // Independent of the Stripe check, so a project that uses both providers without either
        // ledger read gets both messages.
        if (hasRazorpay && !readsPaymentsRzp) {
            violations += "This app starts Razorpay checkout but NO file ever reads the `payments_rzp` " +
                "table — the ONLY table razorpay-verify writes. Whatever table the UI gates on " +
                "(tickets / orders / passes) is never written by the payment flow, so a paying buyer " +
                "stays locked out. Gate on the ledger: `client.from('payments_rzp').select('product_id," +
                "status').eq('status','paid')` and treat a row with the item's id as paid. A domain " +
                "table may MIRROR this for display, but the payments_rzp read is the source of truth."
        }

        // A payment return parameter that is written must also be read back; checked once,
        // at the first file that has a payment flow.
        for ((_, content) in sourceFiles) {
            // Finds the first file that has a checkout URL, an order URL or a written return
            // parameter; the write and read tests below run across all files.
            val paymentFlow = content.contains("checkoutUrl") ||
                content.contains("createOrderUrl") ||
                paidReturnPattern.containsMatchIn(content)
            if (!paymentFlow) continue
            // Both tests span every source file, so the outcome does not depend on which file
            // triggered the loop.
            val returnWritten = sourceFiles.values.any { paidReturnPattern.containsMatchIn(it) }
            val returnRead = sourceFiles.values.any { paidReturnReadPattern.containsMatchIn(it) }
            if (returnWritten && !returnRead) {
                violations += "This app sends a payment return URL (?paid=1 / checkout=success) but " +
                    "no code ever READS it back — a buyer who pays and returns lands on an app " +
                    "that still shows them as unpaid. On load, read the return param " +
                    "(URLSearchParams / useSearchParams), then refresh the paid state from the backend " +
                    "table the webhook writes (entitlements / payments_rzp) and clear the param from " +
                    "the URL."
            }
            // Leaves after the first payment file whether or not a violation was added, so this
            // message appears at most once.
            break
        }

        // Display falls back to starter data while the action is gated on the empty live collection.
        val fallbackLimit = Regex(
            """\b(\w+)\.length\b[^?;\n]{0,25}\?[^;:{}\n]{0,60}:\s*[A-Za-z_]*(?:DEFAULT|STARTER|DEMO|SAMPLE|SEED|PRESET|INITIAL)[A-Za-z_]*""",
            RegexOption.IGNORE_CASE)
        // The pattern matches a ternary such as `items.length ? items : DEFAULT_ITEMS` and
        // captures the collection name. E.g. `tasks.length > 0 ? tasks : STARTER_TASKS` captures
        // tasks. Only the first such fallback in each file is examined.
        sourceFiles.forEach { (path, content) ->
            val fb = fallbackLimit.find(content) ?: return@forEach
            val col = fb.groupValues[1]
            val strictGate = Regex("" + Regex.escape(col) + """\.length\s*(?:===?\s*0|<\s*1)\b""")
            // A file with a fallback but no empty-length gate on the same name gets no message.
            if (!strictGate.containsMatchIn(content)) return@forEach
            // At most one message per file, naming the captured collection in its suggested fix.
            violations += "$path: uses a starter-data FALLBACK (`$col.length ? $col : DEFAULTS…`) " +
                "for display but gates the real action on the EMPTY live collection " +
                "(`$col.length === 0`). The button/count read the defaults so the app LOOKS " +
                "ready, yet the action no-ops because `$col` was never seeded. SEED the " +
                "defaults instead of faking them: an effect that, once `!loading && $col.length " +
                "=== 0`, add()s each starter row exactly once — then read AND gate on the same " +
                "`$col` everywhere (drop the display-only fallback)."
        }

        // A z-indexed positioned wrapper above <Routes> creates a stacking context that caps
        // an in-page overlay below a fixed bottom nav. Tracks the highest nav and overlay
        // z-index and the lowest wrapper z-index.
        val routedContainer = Regex(
            """className=["'{`]+([^"'`}]*)""")
        val zNum = Regex("")
        // Highest z-index seen on a fixed bottom bar, together with the file it came from.
        var bottomNavZ: Int? = null; var bottomNavFile = ""
        // Highest z-index seen on a fixed full-screen overlay, with its file.
        var overlayZ: Int? = null;   var overlayFile = ""
        // Lowest z-index seen on a positioned wrapper that comes before <Routes>, with its file.
        var containerZ: Int? = null; var containerFile = ""
        // Values accumulate across all files, so the nav, the overlay and the wrapper may come
        // from three different files.
        sourceFiles.forEach { (path, content) ->
            val hasRoutes = content.indexOf("<Routes")
            routedContainer.findAll(content).forEach { m ->
                val cls = m.groupValues[1]
                val n = zNum.find(cls)?.groupValues?.get(1)?.toIntOrNull() ?: return@forEach
                // These are substring tests on the class string, so a responsive variant such as
                // lg:bottom-0 or a token that merely contains fixed also counts.
                val isFixedBar = "fixed" in cls && "bottom-0" in cls && "inset-0" !in cls
                val isFixedOverlay = "fixed" in cls && "inset-0" in cls
                // `when` takes the first true branch, so a fixed bar or overlay is never treated
                // as a wrapper. A wrapper must be relative, absolute or sticky, and its className
                // must start before the first <Routes in the same file.
                when {
                    // The strict greater-than keeps the first file seen when two bars share the
                    // highest value; the overlay branch below does the same.
                    isFixedBar -> if (bottomNavZ == null || n > bottomNavZ!!) { bottomNavZ = n; bottomNavFile = path }
                    isFixedOverlay -> if (overlayZ == null || n > overlayZ!!) { overlayZ = n; overlayFile = path }
                    ("relative" in cls || "absolute" in cls || "sticky" in cls) &&
                        hasRoutes >= 0 && m.range.first < hasRoutes &&
                        (containerZ == null || n < containerZ!!) -> { containerZ = n; containerFile = path }
                }
            }
        }
        // The vars are captured and changed inside a lambda, so Kotlin cannot smart-cast them;
        // these local vals allow the null checks below.
        val nav = bottomNavZ; val over = overlayZ; val cont = containerZ
        // Example: nav z-50, overlay z-60 and wrapper z-10 give 60 > 50 and 10 < 50, so the
        // wrapper's file is reported. A wrapper at z-50 or higher, or a missing nav, overlay or
        // wrapper, gives no message.
        if (nav != null && over != null && cont != null && over > nav && cont < nav) {
            violations += "$containerFile: the container above <Routes> has a z-indexed positioned " +
                "class (z-$cont) — a stacking context that CAPS the in-page overlay " +
                "($overlayFile" + "" + "$over) at layer $cont, so the fixed bottom nav " +
                "($bottomNavFile" + "" + "$nav) paints ON TOP of the modal's bottom action row: its " +
                "Submit/Cancel buttons exist but are hidden under the nav. Remove the z-index " +
                "from the routes wrapper (keep `relative` alone) so the overlay's z-$over " +
                "actually outranks the nav."
        }

        // Supabase clients created as `cond ? createClient(…) : null` and dereferenced without
        // a null check; reported once per client, at the first such file.
        val clientDecl = Regex("""(?:const|let|var)\s+(\w+)[^=\n]{0,80}=\s*[^;]{0,200}?\?\s*createClient\s*\([^;]{0,400}?:\s*null""")
        // Collects names declared as `const x = cond ? createClient(…) : null` across all files.
        // Names are shared across files, so a variable with the same name in another file is also
        // checked.
        val nullableClients = mutableSetOf<String>()
        sourceFiles.forEach { (_, content) ->
            clientDecl.findAll(content).forEach { nullableClients += it.groupValues[1] }
        }
        // Each nullable name is checked on its own against the source files in the map's iteration
        // order.
        nullableClients.forEach { client ->
            val q = Regex.escape(client)
            val derefDirect = Regex("" + q + """\.(auth|from|storage|functions|channel|rpc)\b""")
            val guarded = Regex("" + q + "" + q + "" + q + "" + q + "" + q + "")
            for ((path, content) in sourceFiles) {
                // A file that matches the guard pattern for this name is skipped completely, even
                // if it also has bare dereferences.
                if (guarded.containsMatchIn(content)) continue
                // Only the first bare dereference in the file is quoted, and group 1 supplies the
                // member name used in the crash text.
                val dm = derefDirect.find(content) ?: continue
                violations += "$path: `$client` can be null (it is created as `… ? createClient(…) : " +
                    "null`) but is dereferenced bare (`${dm.value}`) with no null check in this " +
                    "file — on any build where window.supabaseConfig is absent this crashes with " +
                    "\"Cannot read properties of null (reading '${dm.groupValues[1]}')\" and the " +
                    "button just dies (live in shipped apps, 2026-08). Route auth/data through " +
                    "@/lib/appmintData (useUser/signIn/useCollection — already null-safe), or " +
                    "guard first: `if (!$client) { setError(\"Backend not connected\"); return; }` " +
                    "— a VISIBLE message, never a silent no-op."
                // Each client is reported once, in the first unguarded file that dereferences it;
                // later files are not checked for that client.
                break
            }
        }

        // Checks that found nothing add nothing, so a clean project gives an empty list.
        return ViolationResult(violations)
    }

    /**
     * A data class over the list, so two results are equal when they hold the same messages in the
     * same order.
     */
    data class ViolationResult(val violations: List<String>)

    // ── Private constants ──────────────────────────────────────────────────

    // Platform infrastructure files that are never linted.
    private val EDGE_FUNCTION_FILES = setOf("appmintData.ts", "appmintBoundary.tsx",
        "appmintData.d.ts", "appmintEnv.d.ts", "appmintMedia.ts")

    // Every method the app shell's bridge exposes.
    private val BRIDGE_METHODS = setOf("setNavigationBarColor", "getLocationStatus",
        "enableLocation", "trackEvent", "getInAppCampaigns", "setInAppPresentation", "getNotificationState",
        "enableNotifications", "openNotificationSettings", "requestReview", "pdfFromPage", "pdfFromHtml",
        "setAppIcon", "getAppIcon", "getAvailableIcons", "prepareTextRecognition", "getAlarmSupport",
        "isAlarmRinging", "stopAlarm", "snoozeAlarm", "getVolume", "setVolume", "watchVolume", "requestDndAccess",
        "facebookLogin", "facebookLogout", "getFacebookAccessToken", "facebookLogEvent", "analyticsLogEvent",
        "analyticsLogScreenView", "analyticsSetUserId", "analyticsSetUserProperty", "analyticsSetEnabled",
        "revenuecat", "widgetUpdate", "healthIsAvailable", "healthRequestPermissions", "healthRead", "healthWrite",
        "healthOpen", "", "getDeviceIntegrity", "requestIntegrityToken", "logError", "setCrashUserId",
        "getLastCrash", "beaconStartScan", "beaconStopScan", "beaconIsScanning", "setPushUser", "getPushUser",
        "setPushTag", "setPushTags", "getPushTags", "setPushPresentation", "widgetSet", "widgetClear",
        "widgetPlacedCount", "widgetRequestPin", "scanCode", "passkeyIsAvailable", "passkeyOrigin",
        "passkeyAssetLinks", "adsConfig", "", "", "", "adsSlotAttach", "adsSlotRect",
        "adsSlotDetach", "adsAppOpenEnable", "pickFile", "readFileBase64", "writeFileBase64", "statFile",
        "releaseFileAccess", "generateKey", "hasKey", "listKeys", "encryptWithKey", "decryptWithKey", "deleteKey",
        "isKeyHardwareBacked", "isKeystoreEnabled", "getLaunchUrl", "splashHold", "splashReady", "setAppShortcuts",
        "enterPip", "getSharedText", "clearSharedText", "rateApp", "notify", "restorePushMessage",
        "getNotificationPermission", "scheduleNotificationEx", "getAlarmPrecision", "requestExactAlarms",
        "canOpenAppAtTime", "requestOpenAppPermission", "prepareNotificationSound", "clearNotificationSounds",
        "setFullscreen", "toggleFullscreen", "isFullscreen", "setStatusBarColor", "setSecureScreen",
        "isSecureScreen", "isBiometricAvailable", "authenticateBiometric", "authenticateBiometricEx", "playClick",
        "setMusicVolume", "getMusicVolume", "getDeviceInfo", "getPhoneIdentity", "getInstallId", "listContacts",
        "searchContacts", "getContact", "wbIsAvailable", "wbRequestDevice", "wbConnect", "wbDisconnect",
        "wbGetCharacteristics", "wbRead", "wbWrite", "wbNotify", "pickContact", "addContact", "listCallLog",
        "composeSms", "sendSms", "listSms", "getProducts", "purchase", "isOwned", "getOwnedProducts", "isPremium",
        "startRemoveAdsPurchase", "isRewardedAdReady", "showRewardedAd", "isInterstitialAdReady",
        "showInterstitialAd", "notifyUserAction", "navStarted", "navSettled", "requestNotificationPermission",
        "showNotification", "scheduleNotification", "cancelNotification", "cancelAllNotifications",
        "getScheduledNotifications", "getPushInbox", "markPushRead", "dismissPushMessage", "clearPushInbox",
        "signInWithGoogle", "signOutGoogle", "getAppName", "getAppVersion", "vibrate", "vibratePattern",
        "cancelVibrate", "copyToClipboard", "readClipboard", "shareNative", "shareFiles", "makePhoneCall", "print",
        "closeWindow", "ttsSpeak", "ttsCancel", "ttsIsSpeaking", "ttsGetVoices", "", "castMedia",
        "setMediaMetadata", "setPlaybackState", "clearMediaNotification", "requestFolderAccess", "hasFolderAccess",
        "isFolderAccessEnabled", "getFolderAccessUri", "clearFolderAccess", "listFolderEntries", "readTextFile",
        "writeTextFile", "deleteEntry", "renameEntry", "", "bleStartScan", "bleStopScan", "bleConnect",
        "bleDisconnect", "bleSetWheelCircumference", "workEnqueueOnline", "workSchedulePeriodic", "workCancel",
        "workList", "startBackgroundService", "updateBackgroundService", "stopBackgroundService",
        "isBackgroundServiceRunning", "isIgnoringBatteryOptimizations", "requestIgnoreBatteryOptimizations",
        "startLocationUpdates", "stopLocationUpdates", "getBufferedLocations", "clearBufferedLocations",
        "requestBackgroundLocation", "getLocationPermissionState", "addGeofence", "removeGeofence", "getGeofences",
        "getGeofenceEvents", "clearGeofenceEvents", "backgroundRegister", "backgroundUnregister", "backgroundList",
        "backgroundRunNow", "backgroundDone", "isBackgroundRun")

    // Edge functions the platform provides itself; calls to them need no supabase_functions/ entry.
    private val BUILTIN_FUNCTIONS = setOf("send-email", "create-checkout", "stripe-webhook",
        "razorpay-create-order", "razorpay-verify")

    // The injected config objects and the keys each of them really has.
    private val CONFIG_KEYS = mapOf(
        "supabaseConfig" to setOf("url", "anonKey", "selfHosted", "schema", "appId", "authRedirect"),
        "stripeConfig"   to setOf("mode", "publishableKey", "checkoutUrl"),
        "razorpayConfig" to setOf("keyId", "mode", "createOrderUrl", "verifyUrl"),
        "emailConfig"    to setOf("sendUrl"),
    )

    // A `typeof window.DorleTec & { … }` type augmentation; group 1 is the member list.
    private val bridgeTypeDeclPattern = Regex(
        """typeof\s+window\.WebToApk\s*>?\s*&\s*\{([^}]*)\}""", RegexOption.DOT_MATCHES_ALL)
    // A method call on the bridge. The optional `[!?]` also covers `window.DorleTec!.method`
    // and `window.DorleTec?.method`.
    private val bridgeCallPattern = Regex(
        """window\.WebToApk\s*[!?]?\.\s*(\w+)\s*[(?]""")
    private val bridgeMemberPattern = Regex("")

    private val sourceFilePattern    = Regex("")
    private val configReferencePattern = Regex("")
    /**
     * Matches a dotted `.update(`, `.insert(` or `.upsert(`, or a bare `update(` or `add(` call;
     * the word boundary keeps `padd(` from matching.
     */
    private val writeCallPattern     = Regex("""\.\s*(update|insert|upsert)\s*\(|\b(update|add)\s*\(""")
    /**
     * Paid status or privileged role written in object-literal form with either quote kind; e.g.
     * `role: 'admin'` matches, but `role: admin` without quotes does not.
     */
    private val paidOrRoleWritePattern = Regex("""status\s*:\s*["'](paid|subscribed)["']|role\s*:\s*["'](subscriber|admin|organizer|premium|member)["']""")
    /**
     * Second-tier literal, accepted only when paymentTermPattern also matches around the call.
     */
    private val activeStatusPattern  = Regex("""status\s*:\s*["']active["']""")
    /**
     * Case-insensitive word stems, so Subscription, PREMIUM and stripeConfig all count as payment
     * terms.
     */
    private val paymentTermPattern   = Regex("""(?i)entitle|payment|subscri|premium|billing|stripe|razorpay""")
    private val emptyCatchPattern    = Regex("")
    private val swallowedCatchPattern = Regex("")
    private val hashLinkPattern      = Regex("")
    /**
     * A plain string rather than a Regex, spliced into the two storage patterns below; with
     * IGNORE_CASE there, keys like isAdmin, user_role and accessLevel all qualify.
     */
    private val roleKeywordPattern   = """(role|is[_-]?admin|is[_-]?organizer|is[_-]?owner|permission|access[_-]?level|tier)"""

    /**
     * The keyword must appear inside the literal key passed to getItem; e.g. getItem('userRole')
     * matches, but a key held in a variable does not.
     */
    private val storageRolePattern  = Regex("""localStorage\s*\.\s*getItem\s*\(\s*["'`][^"'`]*$roleKeywordPattern""" + "", RegexOption.IGNORE_CASE)
    /**
     * Same test for a useValue key, with an optional generic argument such as
     * useValue<string>('role').
     */
    private val useValueRolePattern = Regex("""useValue\s*(?:<[^>]*>)?\s*\(\s*["'`][^"'`]*$roleKeywordPattern""" + "", RegexOption.IGNORE_CASE)
    // Role checks derived from the email address.
    private val emailRolePattern    = Regex(
        """\bemail\b[^;\n]{0,80}?(?:\.(?:endsWith|includes|startsWith|match|test)\s*\(|===?\s*["'`])[^;\n]{0,120}?(role|is[_-]?admin|is[_-]?instructor|is[_-]?organizer|is[_-]?owner|admin|instructor|organizer)""",
        RegexOption.IGNORE_CASE)
    /**
     * Catches a role-like name assigned from an email test, e.g. `const isAdmin =
     * user.email.endsWith(suffix)`, with at most 60 characters between the name and the `=`.
     */
    private val roleEmailAssignPattern = Regex(
        """\b(role|is[_-]?admin|is[_-]?instructor|is[_-]?organizer|is[_-]?owner)\b[^;\n]{0,60}?=[^;=\n]{0,80}?\bemail\b[^;\n]{0,60}?(?:\.(?:endsWith|includes|startsWith|match|test)\s*\(|===?)""",
        RegexOption.IGNORE_CASE)
    /**
     * Catches an email compared with a constant whose name contains ADMIN, OWNER, ROLE, ORGANIZER
     * or INSTRUCTOR, e.g. `email === ADMIN_EMAIL`; IGNORE_CASE lets lowercase names match too.
     */
    private val emailAdminConstPattern = Regex(
        """\bemail\b[^;\n]{0,60}?===?[^;\n]{0,40}?\b[A-Za-z_]*(?:ADMIN|OWNER|ROLE|ORGANIZER|INSTRUCTOR)[A-Za-z_]*\b""",
        RegexOption.IGNORE_CASE)

    /**
     * Alternation of table-name words used by personalTableSelectPattern; `enrol` and `enroll`
     * appear as stems here.
     */
    private val personalTableKeywords = """(donor|donation|member|subscriber|customer|contact|profile|profiles|payment|payments|order|orders|entitlement|invoice|patient|application|applicant|submission|lead|enrol|enroll)"""
    private val personalTableSelectPattern = Regex(
        "" + personalTableKeywords + "",
        RegexOption.IGNORE_CASE)
    /**
     * Matches a fetch whose arguments, up to the first `)`, name one of the injected payment or
     * email URLs; e.g. fetch(window.emailConfig.sendUrl, opts) matches.
     */
    private val unverifiedFetchPattern = Regex("""fetch\s*\(\s*[^)]*\b(?:sendUrl|checkoutUrl|createOrderUrl|verifyUrl)\b""")
    /**
     * Any one of these in the region counts as checking the outcome: `.ok`, `.status`, `res.json`,
     * the word error, a negation closed by `)` such as `!sent)`, or throw.
     */
    private val responseCheckPattern  = Regex("""\.\s*ok\b|\.\s*status\b|\bres(?:ponse)?\s*\.\s*json\b|\berror\b|!\s*\w+\s*\)|throw\b""")
    /**
     * Case-insensitive with no word boundaries, so the stems also match inside longer identifiers
     * such as setSent or onSuccess.
     */
    private val successIndicatorPattern = Regex("""(?i)(sent|success|thank|confirmed|["'`][^"'`]*sent[\"'`]|toast\.success|setSent|setSuccess|setSubmitted)""")
    // A payment return parameter being written, and being read back.
    private val paidReturnPattern  = Regex("""[?&]paid=1|checkout=success|["'`]\?paid|successUrl""", RegexOption.IGNORE_CASE)
    /**
     * Any one of these anywhere in the sources counts as reading the return, including a
     * URLSearchParams use that has nothing to do with payment.
     */
    private val paidReturnReadPattern = Regex("""URLSearchParams|searchParams\s*\.\s*get|location\s*\.\s*search|useSearchParams|[?&]paid|checkout['"`]?\s*\)|\bget\(\s*["'`](paid|checkout)["'`]""", RegexOption.IGNORE_CASE)

    /**
     * Accepts .from('entitlements') or useCollection<Row>('entitlements') with any quote kind; a
     * table name built at runtime is not recognized.
     */
    private val entitlementsReadPattern = Regex("""(?:\.from|useCollection)\s*(?:<[^>]*>)?\s*\(\s*["'`]entitlements["'`]""", RegexOption.IGNORE_CASE)
    /**
     * The same form as the entitlements pattern, for the payments_rzp table.
     */
    private val razorpayLedgerReadPattern = Regex("""(?:\.from|useCollection)\s*(?:<[^>]*>)?\s*\(\s*["'`]payments_rzp["'`]""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 holds the name in a functions/v1/<name> URL and group 2 the name in
     * functions.invoke('<name>'); names may contain word characters and hyphens.
     */
    private val edgeFunctionCallPattern = Regex("""functions/v1/([\w-]+)|functions\s*\.\s*invoke\s*\(\s*["']([\w-]+)["']""")
}

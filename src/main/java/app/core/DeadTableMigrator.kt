package app.core

/**
 * Finds purchase collections that the UI reads (`useCollection('purchases')`, `.from('my_library')`, ...)
 * but that no code ever writes, while the payment flow writes its grants to a ledger table
 * (`entitlements` for Stripe, `payments_rzp` for Razorpay).
 *
 * For each such dead table it builds Postgres TRIGGERS on the ledger tables that copy every ACTIVE
 * grant into the collection the UI reads, on insert and on update, plus a back-fill of the existing
 * ledger rows. A dead table the schema doesn't declare is created; otherwise its column names and
 * types come from its own create-table body in supabase_schema.sql, the item and order columns from
 * the UI's own `.eq(...)` / `.order(...)` calls and the status literal from the UI's own filter.
 */
object DeadTableMigrator {

    data class DeadTable(
        val name: String,
        /** null = create the minimal table; else the ingested create-table body's (column, type). */
        val columns: List<Pair<String, String>>?,
        /** The UI's own status filter (or the schema's status default) as a literal; null = ledger-determined. */
        val statusLiteral: String?,
        /** The item column from the UI's `.eq('…_id', …)` filter; 'product_id' by default. */
        val harvestedItemCol: String,
        /** The UI's `.order(…)` column; 'created_at' by default. */
        val harvestedOrderCol: String
    )

    data class Plan(val deadTables: List<DeadTable>, val stripe: Boolean, val razorpay: Boolean)

    /**
     * Scan the code-like files for dead collections. Null when there are no code files, no Stripe or
     * Razorpay checkout, or every purchase collection has a writer.
     */
    fun buildPlan(files: Map<String, String>): Plan? {
        val code = files.filterKeys { isCodeFile(it) }
        if (code.isEmpty()) return null
        val blob = code.values.joinToString("\n")
        val stripe = blob.contains(Regex("stripeConfig|create-checkout", RegexOption.IGNORE_CASE))
        val razorpay = blob.contains(Regex("razorpayConfig|razorpay-create-order", RegexOption.IGNORE_CASE))
        if (!stripe && !razorpay) return null
        /**
         * Only a supabase_schema.sql at the project root counts. Backslashes and a leading `./`
         * are normalised, and the name is compared case-insensitively.
         */
        val schema = files.entries
            .firstOrNull { it.key.replace('\\', '/').removePrefix("./").equals("supabase_schema.sql", true) }
            ?.value.orEmpty()
        val tables = mutableListOf<DeadTable>()
        val names = mutableSetOf<String>()
        for ((_, src) in code) {
            for (match in PURCHASE_COLLECTION_PATTERN.findAll(src)) {
                val name = match.groupValues[1].lowercase()
                // Names are lowercased, so `Purchases` and `purchases` are handled once.
                if (!names.add(name)) continue
                // Checks every JS/TS file, not just `code`, so a write from supabase_functions/
                // also counts as a writer.
                if (hasWriteCall(name, files)) continue // a writer exists somewhere → never mirror
                val columns = parseColumns(schema, name)
                // The schema's status default is only consulted when the schema declares the
                // table.
                val statusLiteral = findStatusLiteral(code.values, name)
                    ?: if (columns != null) findStatusDefault(schema, name) else null
                tables += DeadTable(
                    name = name,
                    columns = columns,
                    statusLiteral = statusLiteral,
                    harvestedItemCol = findProductColumn(code.values, name),
                    harvestedOrderCol = findOrderColumn(code.values, name)
                )
            }
        }
        return if (tables.isEmpty()) null else Plan(tables, stripe, razorpay)
    }

    fun describePlan(plan: Plan): String = plan.deadTables.joinToString("; ") { describeMigration(plan, it) }

    /**
     * The readable summary of the migration for one dead table:
     * "<table> ← <ledgers> (<item col>←product_id, status=<value>, …, trigger+backfill)".
     */
    fun describeMigration(plan: Plan, dt: DeadTable): String {
        val ledgers = buildList {
            if (plan.stripe) add("entitlements")
            if (plan.razorpay) add("payments_rzp")
        }.joinToString("+")
        val cols = dt.columns ?: defaultColumns(dt)
        // the dead table's item column: product_id/item_id, else the first other *_id column
        val prod = cols.firstOrNull { it.first == "product_id" || it.first == "item_id" }?.first
            ?: cols.firstOrNull { it.first.endsWith("_id") && it.first !in setOf("id", "user_id", "order_id", "payment_id", "session_id", "stripe_session_id") }?.first
        val statusLine = dt.statusLiteral?.let { "status='$it'" } ?: "status=ledger"
        val synth = if (dt.columns == null) ", table synthesized" else ""
        return "${dt.name} ← $ledgers (${prod ?: "?"}←product_id, $statusLine$synth, trigger+backfill)"
    }

    /**
     * The minimal table for a dead collection the schema doesn't declare, readable by its owner under RLS.
     */
    fun buildCreateDeadTableSql(schema: String, dt: DeadTable): String {
        val s = "\"$schema\""
        val t = "\"${dt.name}\""
        return """
            create table if not exists $s.$t (
              id uuid primary key default gen_random_uuid(),
              user_id uuid,
              "${dt.harvestedItemCol}" text,
              status text,
              "${dt.harvestedOrderCol}" timestamptz not null default now());
            alter table $s.$t enable row level security;
            drop policy if exists "read own ${dt.name}" on $s.$t;
            create policy "read own ${dt.name}" on $s.$t for select using (auth.uid() = user_id);
            grant select on $s.$t to anon, authenticated;
        """.trimIndent()
    }

    /**
     * The mirror program for a plan: one trigger set per dead table and active ledger; null when none applies.
     */
    fun buildMirrorSql(plan: Plan, schema: String): String? {
        // Pairs without a usable mapping drop out. The order is per dead table, Stripe before
        // Razorpay.
        val parts = plan.deadTables.flatMap { dt ->
            listOfNotNull(
                plan.stripe.takeIf { it }?.let { buildLedgerTriggerSql(schema, dt, ENTITLEMENTS_LEDGER) },
                plan.razorpay.takeIf { it }?.let { buildLedgerTriggerSql(schema, dt, RAZORPAY_LEDGER) }
            )
        }
        // Null when every pair lacked a user or item mapping.
        return parts.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /**
     * Allows generic type arguments such as `useCollection<Purchase>('purchases')`. Names come
     * only from this fixed list.
     */
    private val PURCHASE_COLLECTION_PATTERN = Regex(
        """(?:useCollection|\.from)\s*(?:<[^>]*>)?\s*\(\s*["'`](purchases|user_purchases|purchased_items|my_purchases|owned_items|my_library|library_items|user_library|orders|enrollments|unlocks)["'`]""",
        RegexOption.IGNORE_CASE
    )

    private fun isCodeFile(path: String): Boolean {
        // Edge-function sources are excluded from the UI scan.
        val p = path.replace('\\', '/').lowercase()
        return (p.endsWith(".ts") || p.endsWith(".tsx") || p.endsWith(".js") || p.endsWith(".jsx")) &&
            !p.contains("supabase_functions/")
    }

    /** WRITE = an insert/upsert/update/delete chained from the table, or add/update/remove destructured from useCollection(...). */
    private fun hasWriteCall(table: String, files: Map<String, String>): Boolean {
        val esc = Regex.escape(table)
        val sb = RegexOption.IGNORE_CASE
        // Looks up to 240 characters past `.from('t')` for a write, without crossing into another
        // `.from(`. So `.from('orders').select().insert(` counts as a write, but
        // `.from('orders')…from('x').insert(` does not.
        val chained = Regex("""\.from\s*(?:<[^>]*>)?\s*\(\s*["'`]$esc["'`]\s*\)(?:(?!\.from\s*\()[\s\S]){0,240}?\.(?:insert|upsert|update|delete)\s*\(""", sb)
        // Matches `const { data, add } = useCollection('t')`. Destructuring only data means no
        // writer.
        val firebase = Regex("""\{[^}]*\b(?:add|update|remove)\b[^}]*\}\s*=\s*useCollection\s*(?:<[^>]*>)?\s*\(\s*["'`]$esc["'`]""", sb)
        return files.any { (path, src) ->
            path.replace('\\', '/').lowercase().let {
                (it.endsWith(".ts") || it.endsWith(".tsx") || it.endsWith(".js") || it.endsWith(".jsx")) &&
                    (chained.containsMatchIn(src) || firebase.containsMatchIn(src))
            }
        }
    }

    private fun findProductColumn(originals: Collection<String>, table: String): String {
        val blob = sourcesUsingTable(originals, table)
        val eqItem = Regex("""\.eq\(\s*["'](\w+_id)["']""").findAll(blob)
            .map { it.groupValues[1].lowercase() }
            .firstOrNull { it != "user_id" && it != "id" }
        return eqItem ?: "product_id"
    }

    private fun findOrderColumn(originals: Collection<String>, table: String): String {
        val blob = sourcesUsingTable(originals, table)
        return Regex("""\.order\(\s*["'](\w+)["']""").find(blob)?.groupValues?.get(1)?.lowercase() ?: "created_at"
    }

    private fun findStatusLiteral(originals: Collection<String>, table: String): String? {
        val blob = sourcesUsingTable(originals, table)
        // A `.eq('status', …)` filter takes precedence over a `status === '…'` comparison.
        Regex("""\.eq\(\s*["']status["']\s*,\s*["']([\w-]+)["']\s*\)""").find(blob)?.let { return it.groupValues[1] }
        Regex("""\bstatus\s*===?\s*["']([\w-]+)["']""").find(blob)?.let { return it.groupValues[1] }
        return null
    }

    /**
     * Whole files that mention the table are joined, so the first matching call anywhere in such a
     * file is used.
     */
    private fun sourcesUsingTable(originals: Collection<String>, table: String): String {
        val usage = Regex("""(?:useCollection|\.from)\s*(?:<[^>]*>)?\s*\(\s*["'`]${Regex.escape(table)}["'`]""", RegexOption.IGNORE_CASE)
        return originals.filter { usage.containsMatchIn(it) }.joinToString("\n")
    }

    /** Column list of one `create table <name> (…)` from supabase_schema.sql; null when no body resolves or it has no columns. */
    private fun parseColumns(schema: String, table: String): List<Pair<String, String>>? {
        val body = extractCreateTableBody(schema, table) ?: return null
        val defs = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        // Splits at top-level commas only, so `numeric(10,2)` stays one definition.
        for (ch in body) {
            when {
                ch == '(' -> { depth++; cur.append(ch) }
                ch == ')' -> { depth--; cur.append(ch) }
                ch == ',' && depth == 0 -> { defs += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotBlank()) defs += cur.toString()
        val constraint = Regex("""^\s*(primary\s+key|foreign\s+key|unique\s*\(|check\s*\(|constraint\b|exclude\b)""", RegexOption.IGNORE_CASE)
        return defs.mapNotNull { def ->
            val d = def.trim()
            if (d.isEmpty() || constraint.containsMatchIn(d)) return@mapNotNull null
            val toks = d.split(Regex("""\s+"""))
            if (toks.size < 2) return@mapNotNull null
            val colName = toks[0].trim('"').lowercase()
            // `varchar(40)` becomes `varchar` and then `text`. `double precision` splits into the
            // token `double` and is restored below.
            var type = toks[1].lowercase().substringBefore('(')
            if (type == "timestamp" && d.lowercase().contains("with time zone")) type = "timestamptz"
            if (type == "character" || type == "varchar") type = "text"
            if (type == "double") type = "double precision"
            colName to type
        }.takeIf { it.isNotEmpty() }
    }

    private fun findStatusDefault(schema: String, table: String): String? {
        val body = extractCreateTableBody(schema, table) ?: return null
        return Regex("""\bstatus\b[^,]*default\s+'([^']*)'""", RegexOption.IGNORE_CASE).find(body)?.groupValues?.get(1)
    }

    private fun extractCreateTableBody(schema: String, table: String): String? {
        val re = Regex(
            """create\s+table\s+(?:if\s+not\s+exists\s+)?(?:"?[\w]+"?\.)?"?${Regex.escape(table)}"?\s*\(""",
            RegexOption.IGNORE_CASE
        )
        val start = re.find(schema) ?: return null
        // Starts just after the opening parenthesis at depth 1. The result excludes the outer
        // parentheses and is null when they never balance.
        var i = start.range.last + 1
        var depth = 1
        val sb = StringBuilder()
        while (i < schema.length && depth > 0) {
            val c = schema[i]
            if (c == '(') depth++
            else if (c == ')') { depth--; if (depth == 0) { i++; break } }
            sb.append(c)
            i++
        }
        return if (depth == 0) sb.toString() else null
    }

    /**
     * The trigger set for one dead table × one ledger: create-if-missing + insert/update trigger (mirrors
     * rows with the active status) + back-fill of existing grants. Null when no user_id or item column maps.
     */
    private fun buildLedgerTriggerSql(schema: String, dt: DeadTable, ledger: Ledger): String? {
        val mapped = mapColumns(dt.columns ?: defaultColumns(dt), ledger, dt.statusLiteral)
        // Without a user_id and an item column fed by the ledger's product_id, the mirrored rows
        // could not be tied to a buyer or a purchase, so this dead table gets no trigger for this
        // ledger.
        if (mapped.none { it.first == "user_id" } || mapped.none { it.second.contains("%SRC%.product_id") }) return null
        val s = "\"$schema\""
        val t = "\"${dt.name}\""
        val triggerName = "appmint_bridge_${dt.name}_${ledger.table}"
        val names = mapped.joinToString(", ") { "\"${it.first}\"" }
        // Row identity: the mapped `id` when present, else (user_id, item column)
        val idMapped = mapped.any { it.first == "id" }
        // The trigger fires on every update of an active row as well as on insert, so the
        // not-exists guard built from this match is what stops repeated updates from adding
        // duplicate mirror rows. Mirrored rows are never removed when a grant later leaves the
        // active status.
        fun match(src: String): String = if (idMapped) "x.id = ${mapped.first { it.first == "id" }.second.replace("%SRC%", src)}"
            else mapped.first { it.first == "user_id" }.let { user ->
                mapped.first { it.second.contains("%SRC%.product_id") }.let { item ->
                    "x.\"${user.first}\" = ${user.second.replace("%SRC%", src)} and x.\"${item.first}\" = ${item.second.replace("%SRC%", src)}"
                }
            }
        // When the schema doesn't declare the table, this is emitted once per ledger. The `if not
        // exists` and `drop policy if exists` clauses make the second copy harmless.
        val created = if (dt.columns == null) buildCreateDeadTableSql(schema, dt) + "\n" else ""
        // The order and guards make the script re-runnable: the ledger table comes first because
        // the trigger is attached to it, `create or replace`/`drop trigger if exists` replace an
        // earlier install, and the back-fill skips rows already mirrored. `security definer` runs
        // the mirror insert with the function owner's rights, since the dead table's RLS declares
        // only a select policy.
        return created + """
            ${buildLedgerTableSql(schema, ledger)}
            create or replace function $s."$triggerName"() returns trigger
            language plpgsql security definer set search_path = $s, public as ${'$'}ab${'$'}
            begin
              if new.status = '${ledger.activeStatus}' then
                begin
                  insert into $s.$t ($names)
                  select ${mapped.joinToString(", ") { it.second.replace("%SRC%", "new") }}
                  where not exists (select 1 from $s.$t x where ${match("new")});
                exception when others then null; -- the mirror must NEVER break the grant write
                end;
              end if;
              return new;
            end ${'$'}ab${'$'};
            drop trigger if exists "$triggerName" on $s.${ledger.table};
            create trigger "$triggerName"
              after insert or update on $s.${ledger.table}
              for each row execute function $s."$triggerName"();
            insert into $s.$t ($names)
              select ${mapped.joinToString(", ") { it.second.replace("%SRC%", "e") }} from $s.${ledger.table} e
              where e.status = '${ledger.activeStatus}'
                and not exists (select 1 from $s.$t x where ${match("e")});
        """.trimIndent()
    }

    /** The grant-ledger table + RLS, created when missing; payments_rzp also gains amount/currency columns. */
    private fun buildLedgerTableSql(schema: String, ledger: Ledger): String {
        val s = "\"$schema\""
        // Identity check: any ledger other than this exact instance gets the payments_rzp table.
        return if (ledger === ENTITLEMENTS_LEDGER) {
            """
            create table if not exists $s.entitlements (
              id uuid primary key default gen_random_uuid(),
              user_id uuid references auth.users(id) on delete cascade,
              product_id text not null,
              status text not null default 'active',
              stripe_session_id text unique,
              granted_at timestamptz not null default now());
            alter table $s.entitlements enable row level security;
            drop policy if exists "read own entitlements" on $s.entitlements;
            create policy "read own entitlements" on $s.entitlements for select using (auth.uid() = user_id);
            """.trimIndent()
        } else {
            """
            create table if not exists $s.payments_rzp (
              id uuid primary key default gen_random_uuid(),
              user_id uuid references auth.users(id) on delete cascade,
              product_id text not null,
              status text not null default 'paid',
              payment_id text unique,
              order_id text,
              granted_at timestamptz not null default now());
            alter table $s.payments_rzp add column if not exists amount bigint;
            alter table $s.payments_rzp add column if not exists currency text;
            alter table $s.payments_rzp enable row level security;
            drop policy if exists "read own payments" on $s.payments_rzp;
            create policy "read own payments" on $s.payments_rzp for select using (auth.uid() = user_id);
            """.trimIndent()
        }
    }

    /**
     * Mirrors the columns of buildCreateDeadTableSql. If the harvested order column isn't a known
     * date name, mapColumns drops it and the table's `default now()` fills it.
     */
    private fun defaultColumns(dt: DeadTable): List<Pair<String, String>> = listOf(
        "id" to "uuid", "user_id" to "uuid",
        dt.harvestedItemCol to "text", "status" to "text",
        dt.harvestedOrderCol to "timestamptz"
    )

    /** Map dead-table columns onto ledger row expressions (%SRC% = new / the ledger alias); columns not derivable from the ledger are dropped. */
    private fun mapColumns(cols: List<Pair<String, String>>, ledger: Ledger, statusLiteral: String?): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val protected = setOf("id", "user_id", "order_id", "payment_id", "session_id", "stripe_session_id")
        // Only one column receives product_id. product_id/item_id wins; otherwise it is the first
        // other `_id` column that isn't an identity, order or session key.
        val itemFallback = cols.firstOrNull { it.first == "product_id" || it.first == "item_id" }?.first
            ?: cols.firstOrNull { it.first.endsWith("_id") && it.first !in protected }?.first
        var itemTaken = false
        for ((name, type) in cols) {
            // Branch order matters: id and user_id are claimed before the generic rules, and any
            // name containing "session" (or payment_id) takes the ledger's session column. For
            // Stripe, a payment_id column is filled from stripe_session_id.
            val expr: String? = when {
                name == "id" -> if (type.lowercase() == "uuid" || type.lowercase() == "text") castExpr("%SRC%.id", "uuid", type) else null
                name == "user_id" -> castExpr("%SRC%.user_id", "uuid", type)
                DATE_COLUMN_PATTERN.matches(name) -> castExpr("%SRC%.granted_at", "timestamptz", type)
                // Every mirrored row gets the same constant, because only active grants are
                // copied. Quotes are doubled, so `it's` becomes `'it''s'`.
                name == "status" -> "'${(statusLiteral ?: ledger.activeStatus).replace("'", "''")}'"
                name.contains("session") || name == "payment_id" -> castExpr("%SRC%.${ledger.sessionCol}", "text", type)
                name == "order_id" && ledger === RAZORPAY_LEDGER -> castExpr("%SRC%.order_id", "text", type)
                AMOUNT_COLUMN_PATTERN.matches(name) && ledger.hasAmount -> castExpr("%SRC%.amount", "bigint", type)
                name == "currency" && ledger.hasAmount -> "%SRC%.currency"
                // the dead table's own item column ← the ledger's product_id (first match only)
                !itemTaken && name == itemFallback -> { itemTaken = true; castExpr("%SRC%.product_id", "text", type) }
                else -> null // not derivable from a payment ledger
            }
            if (expr != null) out += name to expr
        }
        return out
    }

    /** Cast a ledger expression to the dead column's type; unknown combinations pass through. */
    private fun castExpr(expr: String, from: String, to: String): String {
        val target = to.lowercase()
        // `from` is always passed lowercase. Only `to` comes from the schema and needs
        // normalising.
        if (target == from) return expr
        return when {
            from == "uuid" && target == "text" -> "($expr)::text"
            from == "text" && target == "uuid" -> "($expr)::uuid"
            from == "timestamptz" && target == "timestamp" -> "($expr)::timestamp"
            from == "timestamptz" && target == "date" -> "($expr)::date"
            from == "timestamptz" && target == "text" -> "($expr)::text"
            // For example, `(e.amount)::integer`.
            from == "bigint" && (target == "numeric" || target == "integer" || target == "int") -> "($expr)::$target"
            from == "bigint" && target == "text" -> "($expr)::text"
            else -> expr
        }
    }

    private val DATE_COLUMN_PATTERN = Regex("""^(created_at|purchased_at|purchase_date|granted_at|bought_at|acquired_at|added_at|date)$""")
    private val AMOUNT_COLUMN_PATTERN = Regex("""^(amount|price|total|amount_paid|paid_amount)$""")

    /**
     * activeStatus matches the status default of the ledger's own create-table.
     */
    data class Ledger(val table: String, val activeStatus: String, val sessionCol: String, val hasAmount: Boolean)

    private val ENTITLEMENTS_LEDGER = Ledger("entitlements", "active", "stripe_session_id", hasAmount = false)
    private val RAZORPAY_LEDGER = Ledger("payments_rzp", "paid", "payment_id", hasAmount = true)
}

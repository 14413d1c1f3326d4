package app.core

class SchemaTableChecker(
    private val tables: List<String>,
    private val deployer: SupabaseDeployer,
) {
    /** Verify each table the app uses is reachable over the Data API through the
     *  configured URL, anon key and Accept-Profile. Unreachable tables are probed
     *  again after schema-cache reloads with growing delays, then for up to 90 s
     *  while responses still look like schema-cache lag. Returns one message per
     *  table that still looks missing (or a setup error); empty = all reachable. */
    suspend fun check(): List<String> {
        if (tables.isEmpty()) return emptyList()
        val base = deployer.keyStore.supabaseUrl?.trimEnd(*charArrayOf())
            ?: return listOf("Supabase URL is not set")
        val anon = deployer.keyStore.supabaseAnonKey
            ?: return listOf("Supabase anon key is not set")
        val schema = deployer.keyStore.getActiveSchema()
        val headers = mutableMapOf("apikey" to anon, "Authorization" to "Bearer $anon")
        if (schema != null) headers["Accept-Profile"] = schema

        // Tables not reachable yet; each is probed again after a schema-cache reload
        // and the next delay from the ladder.
        val delayLadder = longArrayOf(600, 1_200, 2_500)
        var pending = tables.distinct().filter {
            !isReachable(probeTable(deployer,base, headers, it))
        }
        if (pending.isNotEmpty()) {
            deployer.reloadSchemaCache()
            kotlinx.coroutines.delay(delayLadder[0])
            var waitIndex = 0
            while (true) {
                pending = pending.filter {
                    !isReachable(probeTable(deployer,base, headers, it))
                }
                if (pending.isEmpty() || ++waitIndex >= delayLadder.size) break
                deployer.reloadSchemaCache()
                kotlinx.coroutines.delay(delayLadder[waitIndex])
            }
        }
        if (pending.isEmpty()) return emptyList()

        val deadline = System.currentTimeMillis() + 90_000
        while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
            val snapshots = pending.associateWith { table ->
                probeTable(deployer,base, headers, table)
            }
            pending = snapshots.filterValues { !isReachable(it) }.keys.toList()
            if (pending.isEmpty()) break

            val schemaCacheLag = snapshots.values.any {
                it.body.contains("") || it.errorMessage.contains("", ignoreCase = true)
            }
            if (!schemaCacheLag) break
            kotlinx.coroutines.delay(5_000)
        }

        val missing = mutableListOf<String>()
        for (table in pending) {
            val result = probeTable(deployer,base, headers, table)
            if (isReachable(result)) continue
            val sig = result.errorMessage
            if (isMissing(result))
                missing += "table `$table` is not reachable by the app (HTTP ${result.code}: ${sig.take(140)})" +
                    ". Ensure `create table $table (...)` is in supabase_schema.sql and the table/" +
                    "column names match what the client queries."
            }
        return missing
    }

    /** GET one table and return the raw HTTP result (with code + body). */
    private fun probeTable(
        m: SupabaseDeployer,
        b: String,
        h: Map<String, String>,
        table: String,
    ): SupabaseDeployer.HttpResult =
        m.httpGet("$b/rest/v1/$table?select=*&limit=1", h)

    /** A table is reachable when the request succeeded; a 401/403 from RLS still
     *  proves the table exists and was routed. */
    private fun isReachable(d: SupabaseDeployer.HttpResult): Boolean =
        d.isSuccess || d.code == 401 || d.code == 403

    /** True when the probe result looks like a missing table: HTTP 404 or 503, or a
     *  not-found / schema-cache message. */
    private fun isMissing(d: SupabaseDeployer.HttpResult): Boolean {
        val body = d.errorMessage
        return (d.code == 404 || d.code == 503) ||
            body.contains("does not exist", ignoreCase = true) ||
            body.contains("schema cache", ignoreCase = true) ||
            body.contains("could not find", ignoreCase = true) ||
            body.contains("", ignoreCase = true) ||
            body.contains("", ignoreCase = true)
    }
}

package app.core

import org.json.JSONArray

/** Security findings for the deploy's report-only security gate: catalog checks and the project's security advisor. */
object SecurityLint {
    data class Finding(val key: String, val code: String, val level: String, val target: String) {
        override fun toString(): String = "$level $code: $target"
    }

    /** Tables of [schema] with RLS off, and tables with RLS on but no policy. */
    fun catalogSql(schema: String): String {
        val s = schema.replace("'", "''")
        return "select c.relname as target, case when not c.relrowsecurity then 'rls_disabled' else 'rls_no_policy' end as code " +
            "from pg_class c join pg_namespace n on n.oid = c.relnamespace " +
            "where n.nspname = '$s' and c.relkind = 'r' and (not c.relrowsecurity or not exists " +
            "(select 1 from pg_policies p where p.schemaname = n.nspname and p.tablename = c.relname)) order by 1;"
    }

    /** Rows of [catalogSql]'s answer (a JSON array) as findings: RLS off is an ERROR, no policy a WARN. */
    fun parseCatalog(body: String): List<Finding> = try {
        val arr = JSONArray(body)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val code = o.optString("code")
            val target = o.optString("target")
            Finding("$code:$target", code, if (code == "rls_disabled") "ERROR" else "WARN", target)
        }
    } catch (_: Exception) {
        emptyList()
    }

    /** The security advisor's `lints` that concern [schema]. */
    fun parseAdvisors(body: String, schema: String): List<Finding> = try {
        val lints = org.json.JSONObject(body).optJSONArray("lints") ?: JSONArray()
        (0 until lints.length()).mapNotNull { i ->
            val o = lints.optJSONObject(i) ?: return@mapNotNull null
            val meta = o.optJSONObject("metadata")
            if (meta != null && meta.optString("schema").isNotEmpty() && meta.optString("schema") != schema) return@mapNotNull null
            val name = o.optString("name")
            val target = meta?.optString("name").orEmpty()
            Finding("$name:$target", name, o.optString("level", "WARN"), target)
        }
    } catch (_: Exception) {
        emptyList()
    }
}

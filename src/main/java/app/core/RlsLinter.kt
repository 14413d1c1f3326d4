/*
 * Finds row-level-security problems in a Postgres schema in two ways. buildLintSql builds one
 * query that returns a row per issue, and parseLintRows turns those rows, given as a JSON array,
 * into issues. parseLintReport instead reads the "lints" array of a separate report. Both parsers
 * produce LintIssue values and return an empty list on malformed input instead of throwing.
 */
package app.core

import org.json.JSONArray
import org.json.JSONObject

internal object RlsLinter {

    /**
     * key combines only the lint name and the object, so two issues that differ only in level or
     * detail share a key.
     */
    data class LintIssue(val lint: String, val level: String, val obj: String, val detail: String) {
        fun key() = "$lint:$obj"
        override fun toString() = "[$level] $lint $obj — $detail"
    }

    fun buildLintSql(schema: String): String {
        // Doubling single quotes keeps a schema such as o'x inside the SQL literal, written as
        // 'o''x'.
        val escapedSchema = schema.replace("'", "''")
        // The query unions six checks over ordinary tables (relkind r), views (relkind v) and
        // policies in the schema. Policy text matching ^\(?\s*true\s*\)?$ case-insensitively
        // catches true with or without parentheses, and write checks prefer with_check over qual.
        // ${'$'} emits a literal dollar sign, because a bare one would start a Kotlin template.
        // Rows sort by level, so ERROR comes before WARN.
        return """
        with app_tables as (
          select c.oid, n.nspname as sch, c.relname as name, c.relrowsecurity as rls
          from pg_class c join pg_namespace n on n.oid = c.relnamespace
          where n.nspname = '$escapedSchema' and c.relkind = 'r'
        )
        select 'rls_disabled' as lint, 'ERROR' as level, name as obj,
               'row level security is DISABLED - every row is readable and writable by anyone holding the anon key' as detail
          from app_tables where not rls
        union all
        select 'rls_enabled_no_policy', 'ERROR', t.name,
               'RLS is enabled but the table has no PERMISSIVE policy - the app''s own reads/writes are all denied (lists render empty, saves fail)'
          from app_tables t
         where t.rls and not exists (
                select 1 from pg_policies p
                 where p.schemaname = t.sch and p.tablename = t.name and p.permissive = 'PERMISSIVE')
        union all
        select 'permissive_read_true', 'ERROR', p.tablename || '.' || p.policyname,
               'read policy is USING (true) - the table is readable by ANYONE including signed-out visitors; scope it to the owner/role, or allowlist it if this data is truly public'
          from pg_policies p
         where p.schemaname = '$escapedSchema' and p.permissive = 'PERMISSIVE'
           and p.cmd in ('SELECT', 'ALL')
           and coalesce(p.qual, '') ~* '^\(?\s*true\s*\)?${'$'}'
        union all
        select 'write_open_to_anon', 'WARN', p.tablename || '.' || p.policyname,
               'write policy lets ANONYMOUS visitors write with no row conditions (legitimate only for public inbox tables such as inquiries)'
          from pg_policies p
         where p.schemaname = '$escapedSchema' and p.permissive = 'PERMISSIVE'
           and p.cmd in ('INSERT', 'UPDATE', 'DELETE', 'ALL')
           and coalesce(p.with_check, p.qual, '') ~* '^\(?\s*true\s*\)?${'$'}'
           and ('anon' = any(p.roles) or 'public' = any(p.roles))
        union all
        select 'view_bypasses_rls', 'ERROR', c.relname,
               'view runs as its CREATOR (security definer semantics) and BYPASSES every RLS policy of the tables it reads - recreate it with (security_invoker = true)'
          from pg_class c join pg_namespace n on n.oid = c.relnamespace
         where n.nspname = '$escapedSchema' and c.relkind = 'v'
           and not exists (
                select 1 from unnest(coalesce(c.reloptions, array[]::text[])) o
                 where o ilike 'security_invoker=true' or o ilike 'security_invoker=on' or o = 'security_invoker=1')
        union all
        select 'user_metadata_in_policy', 'ERROR', p.tablename || '.' || p.policyname,
               'policy reads user_metadata, which END USERS CAN EDIT about themselves - gate on a roles table or app_metadata instead'
          from pg_policies p
         where p.schemaname = '$escapedSchema'
           and (coalesce(p.qual, '') ilike '%user_metadata%' or coalesce(p.with_check, '') ilike '%user_metadata%')
        order by level, lint, obj;
        """.trimIndent()
    }

    fun parseLintReport(body: String, schema: String): List<LintIssue> {
        return try {
            // A missing or non-array lints field gives an empty list, and so does any exception
            // raised while parsing.
            val lints = JSONObject(body).optJSONArray("lints") ?: return emptyList()
            val issues = mutableListOf<LintIssue>()
            for (i in 0 until lints.length()) {
                val item = lints.optJSONObject(i) ?: continue
                val level = item.optString("level").uppercase()
                // The level is uppercased first, so "warn" counts; INFO and every other level is
                // dropped.
                if (level != "ERROR" && level != "WARN") continue
                val meta = item.optJSONObject("metadata")
                val metaSchema = meta?.optString("schema").orEmpty()
                // An issue is kept only when its schema is blank, equals the requested schema, or
                // is public; for example, schema auth with a request for app is skipped.
                if (metaSchema.isNotBlank() && metaSchema != schema && metaSchema != "public") continue
                val lint = item.optString("name")
                val metaName = meta?.optString("name")?.takeIf { it.isNotBlank() }
                // The object becomes schema.name from metadata, either part alone when the other
                // is blank, or cache_key when both are blank; for example, schema app and name
                // orders give app.orders.
                val obj = listOfNotNull(metaSchema.takeIf { it.isNotBlank() }, metaName)
                    .joinToString(".").ifBlank { item.optString("cache_key") }
                // Falls back to description when detail is blank, and cuts the text to 240
                // characters.
                val detail = item.optString("detail").ifBlank { item.optString("description") }.take(240)
                issues += LintIssue(lint, level, obj, detail)
            }
            issues
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun parseLintRows(jsonRows: String): List<LintIssue> {
        return try {
            val rows = JSONArray(jsonRows)
            (0 until rows.length()).mapNotNull { i ->
                val item = rows.optJSONObject(i) ?: return@mapNotNull null
                LintIssue(
                    lint = item.optString("lint"),
                    level = item.optString("level").ifBlank { "WARN" },
                    obj = item.optString("obj"),
                    detail = item.optString("detail"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}

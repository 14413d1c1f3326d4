/*
 * Stand-in for Supabase as the app reaches it (ApiConfig.supabaseApiUrl routes api.supabase.com and
 * <ref>.supabase.co here with the host as the first path segment), plus the app backend's Supabase
 * pieces (ApiConfig.baseUrl: /supabase/oauth/{authorize,exchange,refresh}, /ai/connectors/deploy).
 * Management API: organizations, projects (create/get/list/restore), API keys, database query,
 * PostgREST and auth config, secrets, functions, security advisor (RLS lints from the project's catalog), TypeScript types. Project REST:
 * /rest/v1/<table> reads (as anon, authenticated or service_role, so RLS applies) and the exec_sql
 * RPC. Projects, tokens, secrets and functions are kept in memory; each project's SQL runs on its own
 * database of a local PostgreSQL (LocalPostgres). Only tokens and keys it issued are accepted.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.util.Base64

class SupabaseStandIn : StandInServer() {

    class Project(val ref: String, val name: String, val orgId: String, val region: String) {
        var status = "COMING_UP"
        val db = "proj_$ref"
        val anonKey = "anon-$ref"
        val serviceKey = "service-$ref"
        var dbSchema = "public, graphql_public"
        val authConfig = JSONObject()
        val secrets = LinkedHashMap<String, String>()
        val functions = LinkedHashMap<String, JSONObject>()
        fun json() = JSONObject().put("id", ref).put("ref", ref).put("name", name).put("organization_id", orgId)
            .put("region", region).put("status", status)
    }

    val organizations = linkedMapOf("org-1" to "Personal")
    val projects = LinkedHashMap<String, Project>()
    /** Management tokens (OAuth access tokens and personal access tokens) this stand-in accepts. */
    val tokens = mutableSetOf<String>()
    private val refreshTokens = HashMap<String, String>()
    private val authorizations = HashMap<String, String>() // state -> code challenge
    private var seq = 0

    /** A personal access token the tests can hand the app. */
    fun issueToken(): String = "sbp_${"%040d".format(++seq)}".also { tokens += it }

    fun addProject(name: String, status: String = "ACTIVE_HEALTHY"): Project {
        val ref = (1..20).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
        val p = Project(ref, name, organizations.keys.first(), "us-east-1")
        LocalPostgres.createProjectDatabase(p.db)
        p.status = status
        projects[ref] = p
        return p
    }

    /** Runs [sql] on [project]'s database as the superuser (for test assertions). */
    fun query(project: Project, sql: String): JSONArray = LocalPostgres.connect(project.db).use { runSql(it, sql) }

    override fun handle(call: Call): Reply {
        val path = call.path
        return when {
            path.startsWith("/supabase/oauth/") -> oauth(call)
            path == "/ai/connectors/deploy" && call.method == "POST" -> deployConnectors(call.json)
            path.startsWith("/api.supabase.com/v1/") -> management(call, path.removePrefix("/api.supabase.com/v1"))
            Regex("^/([a-z0-9]{20})\\.supabase\\.co(/.*)$").matches(path) -> {
                val m = Regex("^/([a-z0-9]{20})\\.supabase\\.co(/.*)$").find(path)!!
                val p = projects[m.groupValues[1]] ?: return error(404, "project_not_found")
                projectApi(call, p, m.groupValues[2])
            }
            else -> error(404, "not_found", path)
        }
    }

    // ── backend: OAuth and connector deploys ────────────────────────────

    private fun oauth(call: Call): Reply = when (call.path) {
        "/supabase/oauth/authorize" -> {
            val state = call.query["state"] ?: return error(400, "missing_state")
            authorizations[state] = call.query["code_challenge"].orEmpty()
            Reply(200, JSONObject().put("redirect", "freewebtoapk://supabase-oauth?state=$state").toString())
        }
        "/supabase/oauth/exchange" -> {
            val b = call.json
            val challenge = authorizations.remove(b.optString("state")) ?: return error(400, "unknown_state")
            val digest = MessageDigest.getInstance("SHA-256").digest(b.optString("code_verifier").toByteArray())
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) error(400, "invalid_verifier")
            else tokensReply()
        }
        "/supabase/oauth/refresh" -> {
            val old = refreshTokens.remove(call.json.optString("refresh_token")) ?: return error(400, "invalid_grant")
            tokens -= old
            tokensReply()
        }
        else -> error(404, "not_found")
    }

    private fun tokensReply(): Reply {
        val access = issueToken()
        val refresh = "refresh-${++seq}"
        refreshTokens[refresh] = access
        return ok(JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
    }

    private fun deployConnectors(b: JSONObject): Reply {
        if (b.optString("mgmtToken") !in tokens) return error(401, "invalid management token")
        val p = projects[b.optString("projectRef")] ?: return error(404, "project not found")
        val results = JSONArray()
        val fns = b.optJSONArray("functions") ?: JSONArray()
        for (i in 0 until fns.length()) {
            val f = fns.getJSONObject(i)
            p.functions[f.getString("name")] = JSONObject().put("slug", f.getString("name"))
                .put("verify_jwt", f.optBoolean("verifyJwt", true)).put("asset", f.optString("asset")).put("status", "ACTIVE")
            results.put(JSONObject().put("step", "function:${f.getString("name")}").put("ok", true).put("detail", "deployed"))
        }
        return ok(JSONObject().put("results", results))
    }

    // ── Management API ──────────────────────────────────────────────────

    private fun management(call: Call, path: String): Reply {
        val token = call.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        if (token !in tokens) return json(401, JSONObject().put("message", "Unauthorized"))
        if (path == "/organizations") return Reply(200, JSONArray(organizations.map { (id, n) -> JSONObject().put("id", id).put("name", n) }).toString())
        if (path == "/projects") return when (call.method) {
            "GET" -> Reply(200, JSONArray(projects.values.map { it.json() }).toString())
            "POST" -> {
                val b = call.json
                if (b.optString("organization_id") !in organizations) return error(400, "unknown organization")
                // Only the name is taken from the request: the region is always us-east-1 and
                // other creation fields are ignored, whereas Supabase creates the project in the
                // requested region.
                val p = addProject(b.optString("name"), status = "COMING_UP")
                json(201, p.json())
            }
            else -> error(405, "method")
        }
        val m = Regex("^/projects/([a-z0-9]{20})(/.*)?$").find(path) ?: return error(404, "not_found", path)
        val p = projects[m.groupValues[1]] ?: return json(404, JSONObject().put("message", "Project not found"))
        val rest = m.groupValues[2]
        // A project leaves COMING_UP on its first GET, and POST /restore makes it healthy at once,
        // whereas on Supabase these status changes take time and do not depend on polling.
        return when ("${call.method} $rest") {
            "GET " -> ok(p.json().also { if (p.status == "COMING_UP") p.status = "ACTIVE_HEALTHY" })
            "POST /restore" -> { p.status = "ACTIVE_HEALTHY"; ok(JSONObject()) }
            "GET /api-keys" -> Reply(200, JSONArray()
                .put(JSONObject().put("name", "anon").put("api_key", p.anonKey))
                .put(JSONObject().put("name", "service_role").put("api_key", p.serviceKey)).toString())
            "POST /database/query" -> try {
                Reply(201, query(p, call.json.optString("query")).toString())
            } catch (e: java.sql.SQLException) {
                json(400, JSONObject().put("message", "Failed to run sql query: ${e.message}"))
            }
            "GET /postgrest" -> ok(JSONObject().put("db_schema", p.dbSchema))
            "PATCH /postgrest" -> { p.dbSchema = call.json.optString("db_schema", p.dbSchema); ok(JSONObject().put("db_schema", p.dbSchema)) }
            "GET /config/auth" -> ok(p.authConfig)
            "PATCH /config/auth" -> { call.json.let { b -> b.keys().forEach { p.authConfig.put(it, b.get(it)) } }; ok(p.authConfig) }
            "GET /secrets" -> Reply(200, JSONArray(p.secrets.keys.map { JSONObject().put("name", it) }).toString())
            "POST /secrets" -> {
                val arr = JSONArray(call.text)
                for (i in 0 until arr.length()) arr.getJSONObject(i).let { p.secrets[it.getString("name")] = it.getString("value") }
                json(201, JSONObject())
            }
            "GET /functions" -> Reply(200, JSONArray(p.functions.values.toList()).toString())
            "GET /advisors/security" -> ok(JSONObject().put("lints", securityLints(p)))
            "GET /types/typescript" -> ok(JSONObject().put("types", typescript(p)))
            else -> when {
                // Only the slug and status are kept; the uploaded function code is ignored, unlike
                // Supabase, which deploys the sent bundle.
                call.method == "POST" && rest == "/functions/deploy" -> {
                    val slug = call.query["slug"] ?: return error(400, "missing slug")
                    p.functions[slug] = JSONObject().put("slug", slug).put("status", "ACTIVE")
                    json(201, p.functions.getValue(slug))
                }
                call.method == "DELETE" && rest.startsWith("/functions/") ->
                    if (p.functions.remove(rest.removePrefix("/functions/")) != null) ok(JSONObject()) else error(404, "function not found")
                else -> error(404, "not_found", rest)
            }
        }
    }

    /**
     * The security advisor's table lints, read from the project's catalog: a table of a schema the
     * Data API exposes (`dbSchema`) with RLS off (rls_disabled_in_public, ERROR) or with RLS on and
     * no policy (rls_enabled_no_policy, INFO).
     */
    private fun securityLints(p: Project): JSONArray = LocalPostgres.connect(p.db).use { c ->
        val exposed = p.dbSchema.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
        // Only these two RLS lints are ever produced, while Supabase's security advisor also
        // reports other kinds of findings.
        val tables = c.prepareStatement("select n.nspname as schema, c.relname as name, c.relrowsecurity as rls from pg_class c " +
            "join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r' and n.nspname = any(?) and not (c.relrowsecurity and " +
            "exists (select 1 from pg_policies p where p.schemaname = n.nspname and p.tablename = c.relname)) order by 1, 2").use { st ->
            st.setArray(1, c.createArrayOf("text", exposed))
            st.executeQuery().use { rows(it) }
        }
        JSONArray((0 until tables.length()).map { i ->
            val t = tables.getJSONObject(i)
            val off = !t.getBoolean("rls")
            JSONObject().put("name", if (off) "rls_disabled_in_public" else "rls_enabled_no_policy")
                .put("level", if (off) "ERROR" else "INFO").put("categories", JSONArray().put("SECURITY"))
                .put("detail", "Table `${t.getString("schema")}.${t.getString("name")}` " + if (off) "is public, but RLS has not been enabled." else "has RLS enabled, but no policies exist.")
                .put("metadata", JSONObject().put("schema", t.getString("schema")).put("name", t.getString("name")).put("type", "table"))
        })
    }

    private fun typescript(p: Project): String {
        // Every public table gets an untyped Row, and views and other schemas never appear,
        // whereas Supabase's generator emits typed columns.
        val tables = query(p, "select table_name from information_schema.tables where table_schema = 'public' order by 1")
        return "export type Database = { public: { Tables: { " +
            (0 until tables.length()).joinToString(" ") { "${tables.getJSONObject(it).getString("table_name")}: { Row: Record<string, unknown> };" } +
            " } } }\n"
    }

    // ── Project REST ────────────────────────────────────────────────────

    private fun projectApi(call: Call, p: Project, path: String): Reply {
        // The role comes from the apikey header alone, so no request runs as authenticated: a user
        // JWT in Authorization is ignored, whereas Supabase's gateway takes the role from that
        // token.
        val key = call.headers["apikey"].orEmpty()
        val role = when (key) {
            p.anonKey -> "anon"
            p.serviceKey -> "service_role"
            else -> return json(401, JSONObject().put("message", "Invalid API key"))
        }
        // A paused project's gateway answers 540 until it is restored.
        if (p.status == "INACTIVE") return json(540, JSONObject().put("message", "Project paused"))
        if (path == "/rest/v1/rpc/exec_sql" && call.method == "POST") {
            if (role != "service_role") return json(401, JSONObject().put("message", "permission denied for function exec_sql"))
            return json(404, JSONObject().put("code", "PGRST202").put("message", "Could not find the function public.exec_sql(sql) in the schema cache"))
        }
        // A fixed reply that ignores the project's authConfig, unlike Supabase, whose auth
        // settings reflect the project's configured providers.
        if (path == "/auth/v1/settings") return ok(JSONObject().put("external", JSONObject().put("email", true)))
        val t = Regex("^/rest/v1/([A-Za-z0-9_]+)$").find(path)?.groupValues?.get(1) ?: return error(404, "not_found", path)
        if (call.method != "GET") return error(405, "method")
        // Any schema named in Accept-Profile is read, even one missing from dbSchema, which
        // PostgREST would reject as not exposed.
        val schema = call.headers["accept-profile"]?.ifBlank { null } ?: "public"
        // Only limit is honoured; select, filters, order and offset in the query string are
        // ignored, though PostgREST applies them.
        val limit = call.query["limit"]?.toIntOrNull() ?: 1000
        return LocalPostgres.connect(p.db).use { c ->
            try {
                c.autoCommit = false
                c.createStatement().use { st ->
                    st.execute("set local role $role")
                    val rows = st.executeQuery("select * from \"${schema.replace("\"", "")}\".\"$t\" limit $limit").use { rows(it) }
                    Reply(200, rows.toString())
                }
            } catch (e: java.sql.SQLException) {
                if (e.sqlState == "42P01") json(404, JSONObject().put("code", "PGRST205")
                    .put("message", "Could not find the table '$schema.$t' in the schema cache"))
                else json(if (e.sqlState == "42501") 401 else 400, JSONObject().put("code", e.sqlState).put("message", e.message))
            } finally {
                runCatching { c.rollback() }
            }
        }
    }

    private fun runSql(c: Connection, sql: String): JSONArray = c.createStatement().use { st ->
        var last = JSONArray()
        var isResult = st.execute(sql)
        while (true) {
            if (isResult) last = st.resultSet.use { rows(it) }
            else if (st.updateCount == -1) break
            isResult = st.moreResults
        }
        last
    }

    private fun rows(rs: ResultSet): JSONArray {
        val md = rs.metaData
        val out = JSONArray()
        while (rs.next()) {
            val o = JSONObject()
            for (i in 1..md.columnCount) {
                val v = rs.getObject(i)
                o.put(md.getColumnLabel(i), when (v) {
                    null -> JSONObject.NULL
                    is Number, is Boolean, is String -> v
                    else -> v.toString()
                })
            }
            out.put(o)
        }
        return out
    }
}

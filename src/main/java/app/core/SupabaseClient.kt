package app.core

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Thin HTTP client for Supabase's management API (api.supabase.com/v1/...).
 */
class SupabaseClient(private val keyStore: AiKeyStore) {

    data class Organization(val id: String, val name: String)
    data class Project(
        val ref: String,
        val name: String,
        val organizationId: String,
        val region: String,
        val status: String,
    ) {
        /**
         * The project URL is built from the ref alone.
         */
        val url: String get() = "https://$ref.supabase.co"
    }

    suspend fun listOrganizations(): List<Organization> = withContext(Dispatchers.IO) {
        // Without a token, an empty list is returned and no request is sent.
        val token = keyStore.getValidAccessToken() ?: return@withContext emptyList()
        val resp = sendGet("https://api.supabase.com/v1/organizations", token)
        if (resp.code !in 200..299) return@withContext emptyList()
        val arr = JSONArray(resp.body)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An organization with no name shows its id.
            Organization(o.optString("id"), o.optString("name", o.optString("id")))
        }
    }

    suspend fun listProjects(): List<Project> = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken() ?: return@withContext emptyList()
        val resp = sendGet("https://api.supabase.com/v1/projects", token)
        // 401 and 403 give an empty list, but any other non-2xx throws. listOrganizations, by
        // contrast, returns empty on every non-2xx.
        if (resp.code == 401 || resp.code == 403) {
            return@withContext emptyList()
        }
        if (resp.code !in 200..299) error("List projects: HTTP ${resp.code}")
        val arr = JSONArray(resp.body)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Project(
                ref = o.optString("id"),
                name = o.optString("name", o.optString("id")),
                organizationId = o.optString("organization_id", ""),
                region = o.optString("region", ""),
                status = o.optString("status", ""),
            )
        }
    }

    suspend fun createProject(
        name: String,
        organizationId: String,
        region: String,
        dbPass: String,
        plan: String = "free",
    ): Project = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken()
            ?: error("Not connected to Supabase (no OAuth token).")
        val body = JSONObject().apply {
            put("name", name)
            put("organization_id", organizationId)
            put("region", region)
            put("plan", plan)
            put("db_pass", dbPass)
        }.toString()

        val resp = sendPost("https://api.supabase.com/v1/projects", token, body)
        if (resp.code !in 200..299) {
            val rawLower = resp.body.lowercase()
            // The project limit is recognised by status code or by the message text.
            val looksLikeLimit = resp.code == 402 ||
                (resp.code in 400..403 && (
                    rawLower.contains("free_project_limit") ||
                    rawLower.contains("project_limit") ||
                    rawLower.contains("maximum allowed projects") ||
                    rawLower.contains("maximum number of projects") ||
                    (rawLower.contains("upgrade") && rawLower.contains("project"))
                ))
            if (looksLikeLimit) {
                // The raw response body travels with the exception, while the message is meant for
                // the user.
                throw HttpErrorException(
                    "You've reached Supabase's project limit on the free tier " +
                    "(2 projects per org). Pick one of your existing projects " +
                    "to reuse, or upgrade to Pro at supabase.com/pricing.",
                    resp.body,
                )
            }
            // The body is cut to 200 characters to keep the error message short.
            error("Create project failed: HTTP ${resp.code} ${resp.body.take(200)}")
        }
        val o = JSONObject(resp.body)
        // Fields missing from the response fall back to the request values. Status defaults to
        // "COMING_UP".
        Project(
            ref = o.optString("id"),
            name = o.optString("name", name),
            organizationId = o.optString("organization_id", organizationId),
            region = o.optString("region", region),
            status = o.optString("status", "COMING_UP"),
        )
    }

    /**
     * Hardcoded list of Supabase regions; the default region comes first.
     */
    data class Region(val code: String, val label: String) {
        /**
         * For example "US East (Ohio)  (us-east-2)".
         */
        override fun toString(): String = "$label  ($code)"
    }

    /**
     * The first entry is the default region and must match defaultRegion().
     */
    fun listRegions(): List<Region> = listOf(
        Region("us-east-1",        "US East (N. Virginia)"),
        Region("us-east-2",        "US East (Ohio)"),
        Region("us-west-1",        "US West (N. California)"),
        Region("us-west-2",        "US West (Oregon)"),
        Region("ca-central-1",     "Canada Central"),
        Region("eu-west-1",        "Europe (Ireland)"),
        Region("eu-west-2",        "Europe (London)"),
        Region("eu-west-3",        "Europe (Paris)"),
        Region("eu-central-1",     "Europe (Frankfurt)"),
        Region("eu-central-2",     "Europe (Zurich)"),
        Region("eu-north-1",       "Europe (Stockholm)"),
        Region("ap-south-1",       "Asia Pacific (Mumbai)"),
        Region("ap-southeast-1",   "Asia Pacific (Singapore)"),
        Region("ap-southeast-2",   "Asia Pacific (Sydney)"),
        Region("ap-northeast-1",   "Asia Pacific (Tokyo)"),
        Region("ap-northeast-2",   "Asia Pacific (Seoul)"),
        Region("sa-east-1",        "South America (São Paulo)"),
    )

    /** Default region: US East (N. Virginia). */
    fun defaultRegion(): String = "us-east-1"

    /**
     * Make sure Supabase's PostgREST will actually *serve* the [schema] — and
     * confirm it with a live query, not just a config read.
     *
     * Flow:
     *   1. DDL — create the schema + grant usage/privileges to the Supabase
     *      API roles.
     *   2. list current exposed schemas.
     *   3. merge [schema] into the exposed list and PATCH it back.
     *   4. probeRestApi — poll PostgREST until it serves the schema, bounded
     *      to ~5 min.
     */
    suspend fun ensureSchemaExposed(ref: String, schema: String): SchemaResult =
        withContext(Dispatchers.IO) {
            // With no token, nothing is sent and the result is step "auth" with code 0.
            val token = keyStore.getValidAccessToken()
                ?: return@withContext SchemaResult(
                    ok = false, step = "auth", code = 0,
                    body = "no active management token",
                )
            // Double quotes are removed because the name is placed inside quoted identifiers in
            // the SQL below. Later steps, the PATCH and the probe use this stripped name.
            val safe = schema.replace("\"", "")

            // 1. Create + grant via the SQL query endpoint.
            val ddl = """
                create schema if not exists "$safe";
                grant usage on schema "$safe" to anon, authenticated, service_role;
                grant all on all tables in schema "$safe" to anon, authenticated, service_role;
                grant all on all sequences in schema "$safe" to anon, authenticated, service_role;
                grant all on all functions in schema "$safe" to anon, authenticated, service_role;
                alter default privileges in schema "$safe" grant all on tables to anon, authenticated, service_role;
                alter default privileges in schema "$safe" grant all on sequences to anon, authenticated, service_role;
                alter default privileges in schema "$safe" grant all on functions to anon, authenticated, service_role;
            """.trimIndent()
            val ddlBody = JSONObject().put("query", ddl).toString()
            val sqlResp = sendPost(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                token,
                ddlBody,
            )
            // Auth failures are checked before the generic non-2xx branch so that they are
            // reported with step "auth" and not "ddl".
            if (AuthErrors.isAuthError(sqlResp.code, sqlResp.body)) {
                return@withContext SchemaResult(ok = false, step = "auth",
                                                code = sqlResp.code, body = sqlResp.body)
            }
            if (sqlResp.code !in 200..299) {
                return@withContext SchemaResult(ok = false, step = "ddl",
                                                code = sqlResp.code, body = sqlResp.body)
            }

            // 2. Read current exposed schemas.
            val getResp = sendGet("https://api.supabase.com/v1/projects/$ref/postgrest", token)
            if (getResp.code !in 200..299) {
                return@withContext SchemaResult(ok = false, step = "get-postgrest",
                                                code = getResp.code, body = getResp.body)
            }
            // If the config body is not valid JSON, it is treated as empty. Then only "public" is
            // assumed to be exposed.
            val current = try { JSONObject(getResp.body) } catch (e: Exception) { JSONObject() }
            // The value is split on commas, trimmed, and stripped of empty entries. The set drops
            // duplicates and keeps order, so "public, graphql_public" plus "appmint_x" is written
            // back as "public, graphql_public, appmint_x".
            val currentSchemas = current.optString("db_schema", "public")
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()

            // 3. Append + PATCH if not already present.
            if (!currentSchemas.contains(safe)) {
                currentSchemas.add(safe)
                val patchBody = JSONObject().put("db_schema", currentSchemas.joinToString(", ")).toString()
                val patchResp = sendPatch(
                    "https://api.supabase.com/v1/projects/$ref/postgrest",
                    token,
                    patchBody,
                )
                if (patchResp.code !in 200..299) {
                    return@withContext SchemaResult(ok = false, step = "patch-postgrest",
                                                    code = patchResp.code, body = patchResp.body)
                }
            }

            // 4. Don't report ready until the running PostgREST actually
            //    serves the schema.
            probeRestApi(ref, safe)
        }

    /**
     * Checks that the RUNNING PostgREST now serves [schema], by issuing a real
     * REST request addressed to it (`Accept-Profile: <schema>`).
     *
     * Polls every 3s up to 5 minutes. Reads the project URL off the stored
     * Supabase URL (falling back to the one derived from [ref]) and uses the
     * stored anon key.
     */
    internal fun probeRestApi(ref: String, schema: String): SchemaResult {
        // A blank stored anon key counts as missing, and no probe request is made.
        val anon = keyStore.supabaseAnonKey?.takeIf { it.isNotBlank() }
            ?: return SchemaResult(ok = false, step = "probe-anon-key", code = 0,
                                   body = "cannot verify PostgREST serves \"$schema\": no anon key stored for the active project")
        // The stored URL is used only if it contains this ref. Otherwise a URL saved for another
        // project would be probed, so the URL is built from the ref instead.
        val baseUrl = keyStore.supabaseUrl?.trimEnd('/')
            ?.takeIf { it.contains(ref) }
            ?: "https://$ref.supabase.co"

        // The deadline is 5 * 60 * 1000 = 300000 ms. At one attempt per 3 s plus request time,
        // that is at most about 100 attempts.
        val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
        var lastCode = 0
        var lastBody = ""
        while (System.currentTimeMillis() < deadline) {
            // A thrown connection error is recorded as code -1 with its message, and polling goes
            // on. It never ends the loop early.
            val (code, body) = try {
                val url = URL(ApiConfig.supabaseUrl("$baseUrl/rest/v1/appmint_serve_probe?select=id&limit=1"))
                val c = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("apikey", anon)
                    setRequestProperty("Authorization", "Bearer $anon")
                    setRequestProperty("Accept-Profile", schema)
                }
                try {
                    val status = c.responseCode
                    val stream = if (status in 200..299) c.inputStream else c.errorStream
                    // The body is cut to 400 characters. It is only checked for PGRST codes and
                    // used in the final failure message.
                    val text = stream?.bufferedReader()?.use { it.readText() }?.take(400) ?: ""
                    Pair(status, text)
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                // Connection failures are treated as transient; keep polling.
                lastCode = -1
                lastBody = e.message ?: e.javaClass.simpleName
                Thread.sleep(3_000)
                continue
            }
            lastCode = code
            lastBody = body
            // Served on 2xx, or when PostgREST answered with its own PGRST
            // error other than PGRST106 / PGRST002.
            val stillNotServing = (code !in 200..299) &&
                (!body.contains("PGRST") || body.contains("PGRST106") || body.contains("PGRST002"))
            if (!stillNotServing) {
                return SchemaResult(ok = true, step = "served", code = code, body = "")
            }
            Thread.sleep(3_000)
        }
        return SchemaResult(ok = false, step = "postgrest-not-serving", code = lastCode,
                            body = "PostgREST never served schema \"$schema\" within 300s; last: $lastBody")
    }

    /** Exposes [schema] via [ensureSchemaExposed] and reports whether it is served. */
    suspend fun isSchemaServed(ref: String, schema: String): Boolean =
        ensureSchemaExposed(ref, schema).ok

    /** Poll GET /v1/projects/{ref} until status reaches ACTIVE_HEALTHY or [timeoutMs] elapses.
     *  [onStatusTick] (status, elapsedMs) is invoked after each successful poll. */
    suspend fun waitUntilActive(
        ref: String,
        pollMs: Long = 5_000,
        timeoutMs: Long = 240_000,
        onStatusTick: (status: String, elapsedMs: Long) -> Unit = { _, _ -> },
    ): Project = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken()
            ?: error("Not connected to Supabase.")
        val started = System.currentTimeMillis()
        while (true) {
            val resp = sendGet("https://api.supabase.com/v1/projects/$ref", token)
            if (resp.code in 200..299) {
                val o = JSONObject(resp.body)
                val status = o.optString("status", "UNKNOWN")
                val elapsed = System.currentTimeMillis() - started
                onStatusTick(status, elapsed)
                if (status == "ACTIVE_HEALTHY") {
                    return@withContext Project(
                        ref = o.optString("id", ref),
                        name = o.optString("name", ref),
                        organizationId = o.optString("organization_id", ""),
                        region = o.optString("region", ""),
                        status = status,
                    )
                }
            }
            // The timeout is checked after each poll, so one poll can land past timeoutMs. Non-2xx
            // polls are ignored, and polling goes on until the deadline. The defaults, 240000 ms
            // at 5000 ms per poll, give about 48 polls.
            if (System.currentTimeMillis() - started > timeoutMs) break
            delay(pollMs)
        }
        // The timeout is reported in whole seconds, e.g. 240000 ms gives "240s".
        error("Project $ref never became ACTIVE_HEALTHY within ${timeoutMs / 1000}s")
    }

    /**
     * Generate a URL-safe random secret from SecureRandom.
     */
    fun generateSecret(): String {
        // 24 bytes encode to exactly 32 Base64 characters. Because 24 is a multiple of 3, no
        // padding would appear even without NO_PADDING.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    // ─── transport ───────────────────────────────────────────────────────────

    private data class HttpResp(val code: Int, val body: String)

    /**
     * Grab the anon + service_role keys for a project.
     * Uses GET /v1/projects/{ref}/api-keys.
     */
    suspend fun fetchApiKeys(ref: String): ApiKeys = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken()
            ?: return@withContext ApiKeys(null, null)
        val url = "https://api.supabase.com/v1/projects/$ref/api-keys"
        val resp = sendGet(url, token)
        if (resp.code !in 200..299) return@withContext ApiKeys(null, null)
        val arr = JSONArray(resp.body)
        var anon: String? = null
        var serviceRole: String? = null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries with other names are ignored, and blank keys become null. If a name repeats,
            // the later entry wins.
            when (o.optString("name")) {
                "anon"         -> anon = o.optString("api_key").takeIf { it.isNotBlank() }
                "service_role" -> serviceRole = o.optString("api_key").takeIf { it.isNotBlank() }
            }
        }
        ApiKeys(anon, serviceRole)
    }

    /**
     * Connect to a specific (existing) Supabase project by:
     *   1. resuming it (POST /v1/projects/{ref}/restore) if it is paused
     *   2. polling for ACTIVE_HEALTHY once the restore was accepted
     *   3. fetching anon + service_role keys via the management API
     *   4. writing url + anon + service keys & setting enabled
     *
     * Returns true when an anon key was obtained, false otherwise.
     */
    suspend fun resumeAndWait(
        project: Project,
        onStatusTick: (status: String, elapsedMs: Long) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        // Wake the project if paused; a refused restore goes on with the project as listed.
        val current = if (project.status.equals("INACTIVE", ignoreCase = true) ||
                          project.status.equals("PAUSED",   ignoreCase = true) ||
                          project.status.equals("PAUSING",  ignoreCase = true)) {
            // Restore is tried only for INACTIVE, PAUSED and PAUSING. If the restore is refused,
            // the project is used as listed. waitUntilActive throws if the project never becomes
            // healthy.
            val restored = restoreProject(project.ref)
            if (restored) waitUntilActive(project.ref, onStatusTick = onStatusTick) else project
        } else {
            project
        }
        // Persist the project url.
        keyStore.setSupabaseUrl(current.url)
        keyStore.setSupabaseSelfHosted(false)     // supabase.com-hosted project
        // Fetch + persist the API keys. A key not returned is stored blank, so no key of a
        // previous project stays beside this url.
        val keys = fetchApiKeys(current.ref)
        keyStore.setSupabaseAnonKey(keys.anon ?: "")
        keyStore.setServiceRoleKey(keys.serviceRole ?: "")
        // The integration is marked enabled only when an anon key was obtained.
        if (keys.anon == null) return@withContext false
        // Mark the integration connected.
        keyStore.setSupabaseEnabled(true)
        true
    }

    /** POST /v1/projects/{ref}/restore. Returns true on 2xx. */
    suspend fun restoreProject(ref: String): Boolean = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken() ?: return@withContext false
        val r = sendPost(
            "https://api.supabase.com/v1/projects/$ref/restore",
            token, body = "{}",
        )
        r.code in 200..299
    }

    /**
     * Drop and recreate [schema] (only names starting with "appmint_") and
     * grant the Supabase API roles on it again. Returns true on 2xx.
     */
    suspend fun resetSchema(ref: String, schema: String): Boolean = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken() ?: return@withContext false
        val safe = schema.replace("\"", "")
        // The prefix check runs on the stripped name. A name without "appmint_" is refused before
        // any request is made.
        if (!safe.startsWith("appmint_")) return@withContext false
        // "cascade" drops every object in the schema. The plain "create schema" then succeeds
        // because the schema was just removed.
        val ddl = """
            drop schema if exists "$safe" cascade;
            create schema "$safe";
            grant usage on schema "$safe" to anon, authenticated, service_role;
            grant all on all tables in schema "$safe" to anon, authenticated, service_role;
            grant all on all sequences in schema "$safe" to anon, authenticated, service_role;
            grant all on all functions in schema "$safe" to anon, authenticated, service_role;
            alter default privileges in schema "$safe" grant all on tables to anon, authenticated, service_role;
            alter default privileges in schema "$safe" grant all on sequences to anon, authenticated, service_role;
            alter default privileges in schema "$safe" grant all on functions to anon, authenticated, service_role;
        """.trimIndent()
        val resp = sendPost(
            "https://api.supabase.com/v1/projects/$ref/database/query",
            token,
            JSONObject().put("query", ddl).toString(),
        )
        resp.code in 200..299
    }

    /** GET /v1/projects/{ref} and return its status, or null if unavailable. */
    suspend fun getProjectStatus(ref: String): String? = withContext(Dispatchers.IO) {
        val token = keyStore.getValidAccessToken() ?: return@withContext null
        val resp = sendGet("https://api.supabase.com/v1/projects/$ref", token)
        if (resp.code !in 200..299) return@withContext null
        // A body that is not valid JSON, or a blank status, both give null.
        runCatching { JSONObject(resp.body).optString("status", "").takeIf { it.isNotBlank() } }
            .getOrNull()
    }

    /** Result of ensureSchemaExposed(). [step] names the call that failed. */
    data class SchemaResult(
        val ok: Boolean,
        val step: String,        /* e.g. "ddl" / "get-postgrest" / "patch-postgrest" / "auth" */
        val code: Int,
        val body: String,
    ) {
        /**
         * Newlines become spaces and the body is cut to 300 characters, so the description fits on
         * one line.
         */
        fun describe(): String = if (ok) "ok" else "$step HTTP $code — ${body.take(300).replace('\n', ' ')}"
    }

    data class ApiKeys(val anon: String?, val serviceRole: String?)

    /**
     * Tiny in-house HTTP client on HttpURLConnection.  Returns the response
     * body on 2xx and the HTTP error body on non-2xx (callers decide).
     */
    private fun sendGet(url: String, token: String): HttpResp {
        val conn = URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // The error stream can be null, and then the body is "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return HttpResp(code, body)
        } finally { conn.disconnect() }
    }

    private fun sendPost(url: String, token: String, body: String): HttpResp {
        val conn = URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        try {
            // Kotlin's toByteArray() encodes the body as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return HttpResp(code, txt)
        } finally { conn.disconnect() }
    }

    // If HttpURLConnection rejects PATCH, fall back to POST + override header.
    private fun sendPatch(url: String, token: String, body: String): HttpResp {
        val conn = URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection throws on "PATCH" because it is not among the methods it accepts.
            // The override header then carries the intended method on a POST.
            conn.requestMethod = "PATCH"
        } catch (e: Exception) {
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return HttpResp(code, txt)
        } finally { conn.disconnect() }
    }
}

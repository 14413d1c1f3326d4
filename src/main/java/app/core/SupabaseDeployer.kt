package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deploys an app's Supabase backend (schema, seed, storage, auth, edge functions, secrets).
 * Uses the Supabase Management API when an OAuth token or PAT is available and falls back
 * to the `exec_sql` RPC with the service-role key where it can.
 */
class SupabaseDeployer(val keyStore: AiKeyStore) {

    private val scheduler by lazy { OAuthClient(keyStore) }

    data class StepResult(val step: String, val ok: Boolean, val detail: String, val skipped: Boolean = false, val blocked: Boolean = false)

    data class DeployReport(val steps: List<StepResult>) {
        val isSuccessful: Boolean get() = steps.all { it.ok || it.skipped }
        fun summarize(): String {
            val ok = steps.count { it.ok && !it.skipped }
            val failed = steps.count { !it.ok && !it.skipped }
            val skipped = steps.count { it.skipped }
            return buildString {
                append("$ok")
                if (failed > 0) append(", $failed failed")
                if (skipped > 0) append(", $skipped skipped")
            }
        }
    }

    /** A table present in the linked Supabase project's database. */
    data class BackendTable(val schema: String, val name: String)

    /**
     * Return every table in the linked Supabase project's `public` schema plus the
     * AppMint-managed `appmint_*` app schemas.
     *
     * A failed request returns `(emptyList(), errorMsg)`; an unparsable body yields the
     * tables read so far.
     */
    suspend fun listProjectTables(): Pair<List<BackendTable>, String?> = withContext(Dispatchers.IO) {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank() || ref == null) {
            Pair(
                emptyList(),
                "Listing needs OAuth or a Personal Access Token (Settings → Advanced). With only a URL + anon key the project's tables can't be read.",
            )
        } else {
            val sql = "select table_schema as schema, table_name as name from information_schema.tables " +
                "where table_type = 'BASE TABLE' and (table_schema = 'public' or table_schema like 'appmint\\_%') " +
                "order by table_schema, table_name;"
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                org.json.JSONObject().put("query", sql).toString(),
            )
            if (!r.isSuccess) {
                Pair(emptyList(), "HTTP ${r.code}: ${r.errorMessage}")
            } else {
                val tables = mutableListOf<BackendTable>()
                try {
                    val arr = org.json.JSONArray(r.body)
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        tables.add(BackendTable(o.optString("schema"), o.optString("name")))
                    }
                } catch (_: Exception) {
                }
                Pair(tables, null)
            }
        }
    }

    fun managementToken(): String? = keyStore.getValidAccessToken()

    /**
     * Looks for destructive DDL (drop table, drop column, column type change, truncate,
     * delete without WHERE) in [sql] and refuses it when the targeted live tables hold rows.
     * Returns null when there is nothing destructive to check.
     */
    fun checkDestructiveMigration(sql: String, log: (String) -> Unit): StepResult? {
        val cleaned = Regex("", RegexOption.DOT_MATCHES_ALL).replace(sql, "")
            .lineSequence()
            .map { line ->
                // strip a trailing `--` comment
                val i = line.indexOf("--")
                if (i >= 0) line.substring(0, i) else line
            }
            .joinToString("\n")
        val hits = ArrayList<Hit>()
        for (m in Regex("drop\\s+table\\s+(?:if\\s+exists\\s+)?([\\w.\"]+)", RegexOption.IGNORE_CASE).findAll(cleaned)) {
            hits.add(Hit("DROP TABLE", normalizeTableName(m.groupValues[1])))
        }
        for (m in Regex(
            "alter\\s+table\\s+(?:if\\s+exists\\s+)?(?:only\\s+)?([\\w.\"]+)\\s+drop\\s+column",
            RegexOption.IGNORE_CASE,
        ).findAll(cleaned)) {
            hits.add(Hit("DROP COLUMN", normalizeTableName(m.groupValues[1])))
        }
        for (m in Regex(
            "alter\\s+table\\s+(?:if\\s+exists\\s+)?(?:only\\s+)?([\\w.\"]+)\\s+alter\\s+column\\s+[\\w\"]+\\s+(?:set\\s+data\\s+)?type\\s",
            RegexOption.IGNORE_CASE,
        ).findAll(cleaned)) {
            hits.add(Hit("ALTER COLUMN TYPE", normalizeTableName(m.groupValues[1])))
        }
        for (m in Regex("truncate\\s+(?:table\\s+)?(?:only\\s+)?([\\w.\"]+)", RegexOption.IGNORE_CASE).findAll(cleaned)) {
            hits.add(Hit("TRUNCATE", normalizeTableName(m.groupValues[1])))
        }
        for (m in Regex(
            "delete\\s+from\\s+(?:only\\s+)?([\\w.\"]+)\\s*(?:;|$)",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
        ).findAll(cleaned)) {
            hits.add(Hit("DELETE (no WHERE)", normalizeTableName(m.groupValues[1])))
        }
        if (hits.isEmpty()) return null
        val schema = keyStore.getActiveSchema() ?: "public"
        val names = hits.map { it.table }.distinct().filter { Regex("").matches(it) }
        if (names.isEmpty()) return null
        val lookup = queryLiveDb(
            "select table_name from information_schema.tables where table_schema = '" +
                schema.replace("'", "''") + "' and table_name in (" +
                names.joinToString(",") { "'$it'" } + ");",
            "migration gate lookup",
        )
        if (!lookup.ok) {
            log("  · migration gate: cannot inspect live DB (" + lookup.detail.take(80) +
                ") — destructive DDL present but unverifiable")
            return StepResult(
                "migration gate", true,
                "destructive DDL present (" + hits.joinToString { it.what + " " + it.table } +
                    ") but the live DB could not be inspected — proceeded unverified",
                true,
            )
        }
        val existing = Regex("\"table_name\"\\s*:\\s*\"([^\"]+)\"").findAll(lookup.detail)
            .map { it.groupValues[1].lowercase() }
            .toSet()
        val live = names.filter { it in existing }
        if (live.isEmpty()) {
            return StepResult("migration gate", true, "destructive DDL targets only tables that don't exist yet — safe")
        }
        val counts = queryLiveDb(
            live.joinToString(" union all ") {
                "select '" + it + "' as t, (select count(*) from \"" + schema.replace("\"", "") + "\".\"" + it + ""
            } + ";",
            "migration gate counts",
        )
        if (!counts.ok) {
            return StepResult(
                "migration gate", true,
                "row counts unavailable (" + counts.detail.take(80) + ") — proceeded unverified",
                true,
            )
        }
        val populated = Regex("").findAll(counts.detail)
            .map { it.groupValues[1] to it.groupValues[2].toLong() }
            .filter { it.second > 0L }
            .toList()
        if (populated.isEmpty()) {
            return StepResult(
                "migration gate", true,
                "destructive DDL targets only EMPTY tables (" + live.joinToString() + ") — safe",
            )
        }
        val offending = hits.filter { hit -> populated.any { it.first == hit.table } }
        val statements = offending.joinToString("; ") { it.what + "" + it.table + "\"" }
        val message = "REFUSED: the schema contains " + statements + ", but those tables hold real data (" +
            populated.joinToString(", ") { "${it.first}=${it.second} row(s)" } +
            "). Destroying populated tables in an edit is irreversible user-data loss. Use the additive expand-contract path instead: ADD the new columns/tables alongside the old, copy data across with UPDATE/INSERT…SELECT, and drop the old shape only in a later edit once it is empty. If the creator explicitly wants this data destroyed, they must delete the rows from the Backend Manager first."
        return StepResult("migration gate", false, message)
    }

    private fun normalizeTableName(raw: String): String =
        raw.trim().trim(*charArrayOf()).substringAfterLast('.').trim(*charArrayOf()).lowercase()

    /**
     * Restrictive row-level-security policy on every table of [schema] that only lets
     * requests through whose `current_schema()` is that schema.
     */
    fun appScopeRestrictivePolicySql(schema: String): String {
        val s = schema.replace("\"", "")
        return """
            -- Auto-injected by AppMint: app-scope defense-in-depth (idempotent).
            -- See SupabaseDeployer.appScopeRestrictivePolicySql for rationale.
            do ${'$'}${'$'}
            declare r record;
            begin
              for r in
                select table_name
                from information_schema.tables
                where table_schema = '$s' and table_type = 'BASE TABLE'
              loop
                execute format('alter table %I.%I enable row level security', '$s', r.table_name);
                execute format('drop policy if exists "appmint_app_scope" on %I.%I', '$s', r.table_name);
                execute format(
                  'create policy "appmint_app_scope" on %I.%I as restrictive for all to public using (current_schema() = %L) with check (current_schema() = %L)',
                  '$s', r.table_name, '$s', '$s'
                );
              end loop;
            end ${'$'}${'$'};
        """.trimIndent()
    }

    /** Configures auth providers, site URL and redirect allow list through the Management API. */
    fun configureAuth(auth: AuthConfig): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank()) {
            return StepResult(
                "auth", false,
                "no Supabase Management credential — connect via OAuth or paste a PAT for Cloud auth config",
                true,
            )
        }
        if (ref == null) {
            return StepResult("auth", false, "self-hosted instance detected — toggle auth providers in your own dashboard", true)
        }
        val providers = auth.providers.map { it.lowercase() }
        val body = JSONObject()
        resolveSiteUrl(auth.siteUrl)?.let { body.put("site_url", it) }
        val redirects = auth.redirectUrls.toMutableList()
        if ("google" in providers) {
            redirects.add("appmintauth://callback")
            redirects.add("appmintauth://**")
            redirects.add("https://appassets.androidplatform.net/assets/www/index.html")
            redirects.add("")
        }
        redirects.addAll(keyStore.getCustomOrigins())
        // An allow list that cannot be read is left out: the PATCH would replace it with ours alone.
        val current = if (redirects.isNotEmpty()) fetchUriAllowList(mgmt, ref) else null
        if (current != null) {
            val merged = (current + redirects)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            body.put("uri_allow_list", merged.joinToString(","))
        }
        if (providers.any { it == "anonymous" || it == "anon" }) {
            body.put("rate_limit_anonymous_users", 20)
        }
        body.put("mailer_autoconfirm", true)
        val seen = LinkedHashSet<String>()
        for (provider in auth.providers.map { it.lowercase() }) {
            if (!seen.add(provider)) continue
            when (provider) {
                "anonymous", "anon" -> body.put("external_anonymous_users_enabled", true)
                "google" -> {
                    body.put("external_google_enabled", true)
                    keyStore.googleOauthClientId?.let { body.put("external_google_client_id", it) }
                    keyStore.googleOauthClientSecret?.let { body.put("external_google_secret", it) }
                }
                "sms", "phone" -> body.put("external_phone_enabled", true)
                "email_password", "email", "password" -> body.put("external_email_enabled", true)
                else -> body.put("external_${provider}_enabled", true)
            }
        }
        val r = sendJson(
            "https://api.supabase.com/v1/projects/$ref/config/auth",
            "PATCH",
            mapOf("Authorization" to "Bearer $mgmt"),
            body.toString(),
        )
        return if (r.isSuccess) {
            StepResult("auth", true, "updated ${auth.providers.size} provider(s)")
        } else {
            StepResult("auth", false, "HTTP ${r.code}: ${r.errorMessage}")
        }
    }

    /**
     * Applies schema or seed SQL: Management API first, then the `exec_sql` RPC with the
     * service-role key. Schema SQL passes the safety guard and gets the app-scope policy.
     */
    fun applySql(sql: String, label: String = "schema"): StepResult {
        var prepared = sql
        if (label == "schema") {
            val (normalized, _) = SchemaSqlGuard.normalizeSchema(sql)
            val (hardened, _) = SchemaSqlGuard.hardenSchema(normalized)
            prepared = hardened
        } else if (label == "seed") {
            val (normalized, _) = SchemaSqlGuard.normalizeSeed(sql)
            prepared = normalized
        }
        if (label == "schema") {
            val verdict = SchemaSqlGuard.check(prepared)
            if (!verdict.allowed) {
                return StepResult(
                    "$label (guard)", false,
                    "blocked by safety check — " + verdict.reasons.joinToString("; "),
                )
            }
        }
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        val appSchema = keyStore.getActiveSchema()
        if (appSchema != null) {
            prepared = buildString {
                append("set search_path to \"$appSchema\", public;\n")
                append(prepared)
                if (label == "schema") {
                    append("\n")
                    append(appScopeRestrictivePolicySql(appSchema))
                }
            }
        }
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                JSONObject().put("query", prepared).toString(),
            )
            if (r.isSuccess) return StepResult("$label (management api)", true, "applied via Management API")
            if (r.code in 400..499) {
                return StepResult("$label (management api)", false, "HTTP ${r.code}: ${r.errorMessage}")
            }
        }
        val svc = keyStore.serviceRoleKey
        val url = keyStore.supabaseUrl
        if (!svc.isNullOrBlank() && !url.isNullOrBlank()) {
            val r = postJson(
                "$url/rest/v1/rpc/exec_sql",
                mapOf("apikey" to svc, "Authorization" to "Bearer $svc", "Content-Profile" to "public"),
                JSONObject().put("sql", prepared).toString(),
            )
            if (r.isSuccess) return StepResult("$label (rpc.exec_sql)", true, "applied via PostgREST RPC")
            if (r.code == 404) {
                return StepResult(
                    "$label (rpc.exec_sql)", false,
                    "exec_sql function missing — paste the bootstrap SQL (Settings → Bootstrap) into your Supabase SQL editor once",
                )
            }
            return StepResult("$label (rpc.exec_sql)", false, "HTTP ${r.code}: ${r.errorMessage}")
        }
        return StepResult(
            label, false,
            if (!mgmt.isNullOrBlank()) "Management API unreachable and no service-role key for fallback"
            else "no Supabase Management credential — connect via OAuth or paste a PAT in Settings to auto-deploy $label",
        )
    }

    /**
     * Idempotent SQL bootstrap that creates the `exec_sql` RPC, letting AppMint
     * auto-apply generated schema/seed files via PostgREST RPC (no PAT needed).
     */
    fun getBootstrapSql(): String {
        return """
            -- AppMint Supabase bootstrap. Run this ONCE in your Supabase SQL editor.
            -- Lets AppMint auto-apply generated schema files via PostgREST RPC instead of
            -- requiring a Personal Access Token. Service-role only; not exposed to anon.

            create or replace function public.exec_sql(sql text)
            returns json
            language plpgsql
            security definer
            set search_path = public
            as $$
            begin
              execute sql;
              return json_build_object('ok', true);
            end;
            $$;

            revoke all on function public.exec_sql(text) from public;
            revoke all on function public.exec_sql(text) from anon;
            revoke all on function public.exec_sql(text) from authenticated;
            grant execute on function public.exec_sql(text) to service_role;
        """.trimIndent()
    }

    fun bucketJson(spec: StorageBucket): JSONObject {
        val o = JSONObject()
        o.put("", spec.name)
        o.put("name", spec.name)
        o.put("public", spec.isPublic)
        o.put("file_size_limit", (spec.fileSizeLimit ?: 10485760L).coerceAtMost(10485760L))
        val mimeTypes = spec.allowedMimeTypes?.takeIf { it.isNotEmpty() } ?: DEFAULT_ALLOWED_MIME_TYPES
        o.put("allowed_mime_types", JSONArray(mimeTypes))
        return o
    }

    fun multipartBody(boundary: String, parts: List<Part>): String {
        val sb = StringBuilder()
        for (part in parts) {
            sb.append("--")
            sb.append(boundary)
            sb.append("\r\n")
            when (part) {
                is Part.Field -> {
                    sb.append("Content-Disposition: form-data; name=\"")
                    sb.append(part.name)
                    sb.append("\"\r\n\r\n")
                    sb.append(part.value)
                    sb.append("\r\n")
                }
                is Part.File -> {
                    sb.append("Content-Disposition: form-data; name=\"")
                    sb.append(part.name)
                    sb.append("\"; filename=\"")
                    sb.append(part.filename)
                    sb.append("\"\r\n")
                    sb.append("Content-Type: ")
                    sb.append(part.contentType)
                    sb.append("\r\n\r\n")
                    sb.append(part.content)
                    sb.append("\r\n")
                }
            }
        }
        return sb.append("--").append(boundary).append("--\r\n").toString()
    }

    /**
     * Drops every `appmint_*` schema whose name doesn't match [keepPattern], then resets
     * the PostgREST exposed schemas to `public`, `graphql_public` and the kept ones.
     */
    suspend fun cleanupAppSchemas(keepPattern: String, log: (String) -> Unit): String = withContext(Dispatchers.IO) {
        val mgmt = managementToken() ?: return@withContext "SKIP: no management token"
        val ref = extractProjectRef(keyStore.supabaseUrl) ?: return@withContext "SKIP: no project ref"
        val headers = mapOf("Authorization" to "Bearer $mgmt")
        val queryUrl = "https://api.supabase.com/v1/projects/$ref/database/query"
        val listed = postJson(
            queryUrl,
            headers,
            JSONObject().put(
                "query",
                "select nspname from pg_namespace where nspname like 'appmint\\_%' escape '\\' order by nspname",
            ).toString(),
        )
        if (!listed.isSuccess) {
            return@withContext "FAIL list: HTTP ${listed.code} ${listed.errorMessage.take(120)}"
        }
        var dropped = 0
        val all = runCatching {
            val arr = JSONArray(listed.body)
            (0 until arr.length()).map { arr.getJSONObject(it).getString("nspname") }
        }.getOrDefault(emptyList())
        if (all.isEmpty()) {
            log("  cleanup: no appmint_* schemas found")
            return@withContext "OK: nothing to drop (0 schemas)"
        }
        val keep = keepPattern.takeIf { it.isNotBlank() }?.let { pattern ->
            val re = Regex(pattern)
            all.filter { re.containsMatchIn(it) }
        } ?: emptyList()
        val drop = all - keep.toSet()
        log("  cleanup: ${all.size} appmint_* schemas — dropping ${drop.size}, keeping ${keep.size}")
        for (name in drop) {
            val clean = name.replace("\"", "")
            val r = postJson(
                queryUrl,
                headers,
                JSONObject().put("query", "drop schema if exists \"$clean\" cascade").toString(),
            )
            if (r.isSuccess) {
                dropped++
            } else {
                log("  cleanup: drop $clean failed HTTP ${r.code}")
            }
        }
        healAuthTriggers(log)
        val exposed = (listOf("public", "graphql_public") + keep).joinToString(", ")
        val patched = sendJson(
            "https://api.supabase.com/v1/projects/$ref/postgrest",
            "PATCH",
            headers,
            JSONObject().put("db_schema", exposed).toString(),
        )
        val outcome = if (patched.isSuccess) {
            "db_schema reset to [$exposed]"
        } else {
            "db_schema PATCH failed HTTP ${patched.code}"
        }
        log("  cleanup: $outcome")
        "OK: dropped $dropped/${drop.size}, kept ${keep.size}, $outcome"
    }

    fun postJson(url: String, headers: Map<String, String>, body: String): HttpResult =
        request(url, "POST", headers + ("Content-Type" to "application/json"), body)

    fun collectMatches(text: String, pattern: Regex, emit: (String) -> Unit) {
        for (m in pattern.findAll(text)) {
            val value = m.groupValues.getOrNull(1)?.trim()?.trim(*charArrayOf()) ?: continue
            emit(value)
        }
    }

    /** Human-readable list of what deploying [manifest] will change. */
    fun describeChanges(manifest: SupabaseManifest): List<String> {
        val list = mutableListOf<String>()
        val schemaSql = manifest.schemaSql
        if (schemaSql != null) {
            val option = RegexOption.IGNORE_CASE
            collectMatches(schemaSql, Regex("create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?([\\w.\"]+)", option)) {
                list.add("• ensure table $it")
            }
            collectMatches(schemaSql, Regex("alter\\s+table\\s+([\\w.\"]+)", option)) {
                list.add("• alter table $it")
            }
            collectMatches(schemaSql, Regex("drop\\s+table\\s+(?:if\\s+exists\\s+)?([\\w.\"]+)", option)) {
                list.add("⚠ DROP TABLE $it (destructive)")
            }
            collectMatches(schemaSql, Regex("create\\s+policy\\s+\"?([\\w \\-]+)\"?\\s+on\\s+([\\w.\"]+)", option)) {
                list.add("• policy $it")
            }
            collectMatches(schemaSql, Regex("create\\s+(?:or\\s+replace\\s+)?function\\s+([\\w.\"]+)", option)) {
                list.add("• function $it")
            }
            collectMatches(
                schemaSql,
                Regex("create\\s+(?:unique\\s+)?index\\s+(?:if\\s+not\\s+exists\\s+)?([\\w.\"]+)", option),
            ) {
                list.add("• index $it")
            }
        }
        manifest.seedSql?.let { list.add("" + it.length + "-byte seed script") }
        for (bucket in manifest.buckets) {
            list.add("• storage bucket " + bucket.name + " (" + (if (bucket.isPublic) "public" else "private") + ")")
        }
        val auth = manifest.auth
        if (auth != null) {
            if (auth.providers.isNotEmpty()) {
                list.add("• enable auth providers: " + auth.providers.joinToString(", "))
            }
            auth.siteUrl?.let { list.add("• site URL → $it") }
            auth.emailConfirmations?.let { list.add("• email confirmations: " + (if (it) "" else "off")) }
        }
        for (fn in manifest.functions) {
            list.add("• edge function " + fn.name + "" + fn.verifyJwt + ")")
        }
        if (list.isEmpty()) list.add("(no changes)")
        return list
    }

    /** Creates a Stripe webhook endpoint for the project's `stripe-webhook` function; returns its signing secret. */
    fun createStripeWebhook(secretKey: String): String? {
        val base = keyStore.supabaseUrl ?: return null
        val form = "url=" + urlEncode(base.trimEnd(*charArrayOf()) + "/functions/v1/stripe-webhook") +
            "&enabled_events[]=checkout.session.completed&description=" + urlEncode("AppMint auto-created")
        val r = request(
            "https://api.stripe.com/v1/webhook_endpoints",
            "POST",
            mapOf(
                "Authorization" to "Bearer $secretKey",
                "Content-Type" to "application/x-www-form-urlencoded",
            ),
            form,
        )
        if (!r.isSuccess) return null
        try {
            val secret = JsonParser.parseString(r.body).asJsonObject.get("secret")
            if (secret != null) return secret.asString
        } catch (_: Exception) {
        }
        return null
    }

    fun deleteBucket(name: String): StepResult {
        val url = keyStore.supabaseUrl
        val svc = keyStore.serviceRoleKey
        if (url.isNullOrBlank()) return StepResult("bucket:$name", false, "no Supabase URL")
        if (svc.isNullOrBlank()) {
            return StepResult("bucket:$name", false, "no service-role key — required to delete Storage buckets", true)
        }
        val headers = mapOf("apikey" to svc, "Authorization" to "Bearer $svc")
        request("$url/storage/v1/bucket/${urlEncode(name)}/empty", "POST", headers, null)
        val r = request("$url/storage/v1/bucket/${urlEncode(name)}", "DELETE", headers, null)
        if (r.isSuccess) return StepResult("bucket:$name", true, "deleted (files removed)")
        if (r.code == 404) return StepResult("bucket:$name", true, "already gone")
        return StepResult("bucket:$name", false, "HTTP ${r.code}: ${r.errorMessage}")
    }

    fun deleteFunction(name: String): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank()) {
            return StepResult(
                "function:$name", false,
                "no Management credential — connect OAuth/PAT to delete edge functions",
                true,
            )
        }
        if (ref == null) {
            return StepResult(
                "function:$name", false,
                "self-hosted instance — delete with `supabase functions delete` instead",
                true,
            )
        }
        val r = request(
            "https://api.supabase.com/v1/projects/$ref/functions/${urlEncode(name)}",
            "DELETE",
            mapOf("Authorization" to "Bearer $mgmt"),
            null,
        )
        if (r.isSuccess) return StepResult("function:$name", true, "deleted")
        if (r.code == 404) return StepResult("function:$name", true, "already gone")
        return StepResult("function:$name", false, "HTTP ${r.code}: ${r.errorMessage}")
    }

    /** Deploys [manifest] through [SupabaseDeployJob], streaming its console lines to [onLog]. */
    suspend fun deployManifest(manifest: SupabaseManifest, onLog: (String) -> Unit): DeployReport =
        withContext(Dispatchers.IO) { SupabaseDeployJob.run(this@SupabaseDeployer, manifest, onLog) }

    /** Runs one read-only SELECT through [SqlQueryRunner]; the answer is its rows or its error text. */
    suspend fun queryAsync(sql: String): String = SqlQueryRunner(sql, this).run()

    /** Deploys everything [manifest] describes and returns one step per action. */
    suspend fun deploy(manifest: SupabaseManifest, log: (String) -> Unit = {}): DeployReport =
        withContext(Dispatchers.IO) {
            refreshOAuth()
            val steps = ArrayList<StepResult>()
            healAuthTriggers(log)
            val schemaSql = manifest.schemaSql
            if (schemaSql != null) {
                val gate = checkDestructiveMigration(schemaSql, log)
                if (gate != null) {
                    steps.add(gate)
                    if (!gate.ok) return@withContext DeployReport(steps)
                }
                steps.add(applySql(schemaSql, "schema"))
                keyStore.getActiveSchema()?.let { steps.add(execSql(buildRealtimeSqlText(it), "realtime")) }
            }
            manifest.seedSql?.let { steps.add(applySql(it, "seed")) }
            for (bucket in manifest.buckets) {
                steps.add(createBucket(bucket))
                steps.add(installBucketPolicies(bucket))
            }
            val auth = manifest.auth
            if (auth != null) {
                steps.add(configureAuth(auth))
            } else {
                ensureGoogleAuth()?.let { steps.add(it) }
            }
            for (fn in manifest.functions) {
                steps.add(deployFunction(fn))
            }
            steps.addAll(stripeSecrets())
            steps.addAll(payPalSecrets())
            steps.addAll(paystackSecrets())
            steps.addAll(flutterwaveSecrets())
            steps.addAll(mercadoPagoSecrets())
            steps.addAll(payFastSecrets())
            steps.addAll(razorpaySecrets())
            steps.addAll(resendSecrets())
            steps.addAll(telegramSecrets())
            steps.addAll(whatsAppSecrets())
            steps.addAll(calendarSecrets())
            steps.addAll(sheetsSecrets())
            steps.addAll(webhookSecrets())
            reloadSchemaCache()?.let { log("> $it") }
            steps.add(securityGate(log))
            DeployReport(steps)
        }

    fun calendarSecrets(): List<StepResult> {
        if (!keyStore.isCalendarEnabled()) return emptyList()
        val email = keyStore.getGoogleSaEmail() ?: return emptyList()
        val privateKey = keyStore.googleSaPrivateKey ?: return emptyList()
        val calendarId = keyStore.googleCalendarId ?: return emptyList()
        return listOf(
            pushSecrets(
                "calendar-secrets",
                mapOf(
                    "GOOGLE_SA_EMAIL" to email,
                    "GOOGLE_SA_PRIVATE_KEY" to privateKey,
                    "GOOGLE_CALENDAR_ID" to calendarId,
                ),
            ),
        )
    }

    suspend fun refreshOAuth() {
        scheduler.refreshIfNeeded()
    }

    fun flutterwaveSecrets(): List<StepResult> {
        if (!keyStore.isFlwEnabled()) return emptyList()
        val secret = keyStore.getFlwSecretKey() ?: return emptyList()
        return listOf(pushSecrets("flutterwave-secrets", mapOf("FLW_SECRET_KEY" to secret)))
    }

    /** Creates (or, when it already exists, resets the password of) an email/password user. */
    suspend fun createAuthUser(email: String, password: String, log: (String) -> Unit): StepResult =
        withContext(Dispatchers.IO) {
            val base = keyStore.supabaseUrl
            val svc = keyStore.serviceRoleKey?.takeIf { it.isNotBlank() } ?: getServiceRoleKey()
            if (base.isNullOrBlank() || svc.isNullOrBlank()) {
                return@withContext StepResult("auth-user", false, "no service-role key — cannot create users", true)
            }
            enableEmailAuth()
            val cleanEmail = email.trim().lowercase()
            val headers = mapOf("apikey" to svc, "Authorization" to "Bearer $svc")
            val created = postJson(
                "$base/auth/v1/admin/users",
                headers,
                JSONObject().put("email", cleanEmail).put("password", password).put("email_confirm", true).toString(),
            )
            if (created.isSuccess) {
                log("> AUTH: created $cleanEmail")
                return@withContext StepResult("auth-user", true, "created $cleanEmail")
            }
            val id = findAuthUserId(base, svc, cleanEmail, cleanEmail.replace("'", "''"))
                ?: return@withContext StepResult("auth-user", false, "HTTP ${created.code}: ${created.errorMessage}")
            val updated = sendJson(
                "$base/auth/v1/admin/users/${urlEncode(id)}",
                "PUT",
                headers,
                JSONObject().put("password", password).put("email_confirm", true).toString(),
            )
            if (updated.isSuccess) {
                StepResult("auth-user", true, "password reset for $cleanEmail")
            } else {
                StepResult("auth-user", false, "HTTP ${updated.code}: ${updated.errorMessage}")
            }
        }

    /** Deploys one edge function as a multipart upload through the Management API. */
    fun deployFunction(fn: EdgeFunctionSpec): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank()) {
            return StepResult(
                "function:${fn.name}", false,
                "no Supabase Management credential — connect via OAuth or paste a PAT to deploy edge functions",
                true,
            )
        }
        if (ref == null) {
            return StepResult(
                "function:${fn.name}", false,
                "self-hosted instance detected — deploy with `supabase functions deploy` instead",
                true,
            )
        }
        if (fn.source.isBlank()) {
            return StepResult(
                "function:${fn.name}", false,
                "no source code shipped under supabase_functions/${fn.name}/index.ts",
            )
        }
        val meta = JSONObject()
        meta.put("entrypoint_path", "index.ts")
        meta.put("name", fn.name)
        meta.put("verify_jwt", fn.verifyJwt)
        val metaJson = meta.toString()
        val boundary = "----AppMintMultipart" + System.currentTimeMillis()
        val body = multipartBody(
            boundary,
            listOf(
                Part.Field("metadata", metaJson),
                Part.File("file", "index.ts", "application/typescript", fn.source),
            ),
        )
        val url = "https://api.supabase.com/v1/projects/$ref/functions/deploy?slug=" + urlEncode(fn.name)
        val r = request(
            url,
            "POST",
            mapOf(
                "Authorization" to "Bearer $mgmt",
                "Content-Type" to "multipart/form-data; boundary=$boundary",
            ),
            body,
        )
        if (r.isSuccess) {
            return StepResult("function:${fn.name}", true, "deployed (jwt=${fn.verifyJwt})")
        }
        return StepResult("function:${fn.name}", false, "HTTP ${r.code}: ${r.errorMessage}")
    }

    /**
     * Idempotent SQL that installs the AppMint publish write guard: a small table
     * of frozen app schemas, a usage report, and service-role-only RPCs to
     * freeze/unfreeze writes.
     */
    fun getPublishGuardSql(): String {
        return """
            -- AppMint publish guard (idempotent). See WEB_PUBLISH_HOSTING_PLAN.md §9.

            create table if not exists public.appmint_publish_guard (
              schema_name text primary key,
              frozen boolean not null default false,
              updated_at timestamptz not null default now()
            );
            alter table public.appmint_publish_guard enable row level security;
            revoke all on public.appmint_publish_guard from anon, authenticated;

            create or replace function public.appmint_usage_report()
            returns json
            language plpgsql
            security definer
            set search_path = public
            as $$
            declare
              schemas_json json;
              db_total bigint;
              storage_total bigint;
            begin
              select coalesce(json_object_agg(schemaname, bytes), '{}'::json) into schemas_json
              from (
                select schemaname,
                       sum(pg_total_relation_size(quote_ident(schemaname) || '.' || quote_ident(tablename))) as bytes
                from pg_tables
                where schemaname like 'appmint\_%' escape '\'
                group by schemaname
              ) x;
              select pg_database_size(current_database()) into db_total;
              begin
                select coalesce(sum((metadata->>'size')::bigint), 0) into storage_total from storage.objects;
              exception when others then
                storage_total := -1;  -- storage schema not readable here; worker treats as unknown
              end;
              return json_build_object(
                'schemas', schemas_json,
                'db_total_bytes', db_total,
                'storage_bytes', storage_total,
                'frozen', coalesce((select json_agg(schema_name) from public.appmint_publish_guard where frozen), '[]'::json)
              );
            end
            $$;
            revoke all on function public.appmint_usage_report() from public;
            revoke all on function public.appmint_usage_report() from anon;
            revoke all on function public.appmint_usage_report() from authenticated;
            grant execute on function public.appmint_usage_report() to service_role;

            create or replace function public.appmint_set_write_freeze(target_schema text, freeze_writes boolean)
            returns json
            language plpgsql
            security definer
            set search_path = public
            as $$
            begin
              if target_schema !~ '^appmint_[a-z0-9_]+$' then
                raise exception 'invalid schema %', target_schema;
              end if;
              if freeze_writes then
                execute format('revoke insert, update, delete on all tables in schema %I from anon, authenticated', target_schema);
                execute format('alter default privileges in schema %I revoke insert, update, delete on tables from anon, authenticated', target_schema);
              else
                execute format('grant insert, update, delete on all tables in schema %I to anon, authenticated', target_schema);
                execute format('alter default privileges in schema %I grant insert, update, delete on tables to anon, authenticated', target_schema);
              end if;
              insert into public.appmint_publish_guard (schema_name, frozen, updated_at)
              values (target_schema, freeze_writes, now())
              on conflict (schema_name) do update set frozen = excluded.frozen, updated_at = now();
              return json_build_object('ok', true, 'schema', target_schema, 'frozen', freeze_writes);
            end
            $$;
            revoke all on function public.appmint_set_write_freeze(text, boolean) from public;
            revoke all on function public.appmint_set_write_freeze(text, boolean) from anon;
            revoke all on function public.appmint_set_write_freeze(text, boolean) from authenticated;
            grant execute on function public.appmint_set_write_freeze(text, boolean) to service_role;
        """.trimIndent()
    }

    /** Stores [values] as edge-function secrets of the linked project. */
    fun pushSecrets(label: String, values: Map<String, String>): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank() || ref == null) {
            return StepResult(label, false, "need Supabase Management access (OAuth/PAT) + Cloud project to set secrets", true)
        }
        if (values.isEmpty()) return StepResult(label, false, "nothing to push", true)
        val arr = JSONArray()
        for ((key, value) in values) {
            arr.put(JSONObject().put("name", key).put("value", value))
        }
        val r = postJson(
            "https://api.supabase.com/v1/projects/$ref/secrets",
            mapOf("Authorization" to "Bearer $mgmt"),
            arr.toString(),
        )
        if (r.isSuccess) {
            return StepResult(label, true, values.keys.joinToString(", ") + " set")
        }
        return StepResult(label, false, "HTTP ${r.code}: ${r.errorMessage}")
    }

    fun mercadoPagoSecrets(): List<StepResult> {
        if (!keyStore.isMpEnabled()) return emptyList()
        val token = keyStore.getMpAccessToken() ?: return emptyList()
        return listOf(pushSecrets("mercadopago-secrets", mapOf("MP_ACCESS_TOKEN" to token)))
    }

    /** Turns on Google sign-in when it is enabled in settings and the project is reachable. */
    fun ensureGoogleAuth(): StepResult? {
        if (!keyStore.isGoogleAuthEnabled) return null
        val mgmt = managementToken()
        if (mgmt.isNullOrBlank()) return null
        if (extractProjectRef(keyStore.supabaseUrl) == null) return null
        return configureAuth(AuthConfig(providers = listOf("google"), redirectUrls = emptyList()))
    }

    fun payFastSecrets(): List<StepResult> {
        if (!keyStore.isPayfastEnabled()) return emptyList()
        val merchantId = keyStore.getPayfastMerchantId() ?: return emptyList()
        val merchantKey = keyStore.getPayfastMerchantKey() ?: return emptyList()
        val passphrase = keyStore.getPayfastPassphrase() ?: return emptyList()
        return listOf(
            pushSecrets(
                "payfast-secrets",
                mapOf(
                    "PAYFAST_MERCHANT_ID" to merchantId,
                    "PAYFAST_MERCHANT_KEY" to merchantKey,
                    "PAYFAST_PASSPHRASE" to passphrase,
                    "PAYFAST_MODE" to keyStore.payfastMode,
                ),
            ),
        )
    }

    /**
     * Idempotent SQL that makes sure the `supabase_realtime` publication exists and adds
     * every table of [schema] to it with `REPLICA IDENTITY FULL`.
     */
    fun buildRealtimeSqlText(schema: String): String = """
        do ${'$'}${'$'}
        begin
          -- The publication normally exists on Supabase, but a project where it was dropped (or a
          -- self-hosted one) would make every `add table` below a silent no-op — realtime would
          -- read as broken. Create it empty first so the membership step can populate it.
          if not exists (select 1 from pg_publication where pubname = 'supabase_realtime') then
            create publication supabase_realtime;
          end if;
        end ${'$'}${'$'};
        do ${'$'}${'$'}
        declare r record;
        begin
          for r in select schemaname, tablename from pg_tables where schemaname = '${schema.replace("'", "''")}'
          loop
            begin
              execute format('alter table %I.%I replica identity full', r.schemaname, r.tablename);
            exception when others then null;
            end;
            if not exists (
              select 1 from pg_publication_tables
              where pubname = 'supabase_realtime'
                and schemaname = r.schemaname and tablename = r.tablename
            ) then
              begin
                execute format('alter publication supabase_realtime add table %I.%I', r.schemaname, r.tablename);
              exception when others then null;
              end;
            end if;
          end loop;
        end ${'$'}${'$'};
    """.trimIndent()

    fun payPalSecrets(): List<StepResult> {
        if (!keyStore.isPaypalEnabled()) return emptyList()
        val clientId = keyStore.getPaypalClientId() ?: return emptyList()
        val clientSecret = keyStore.getPaypalClientSecret() ?: return emptyList()
        return listOf(
            pushSecrets(
                "paypal-secrets",
                mapOf(
                    "PAYPAL_CLIENT_ID" to clientId,
                    "PAYPAL_CLIENT_SECRET" to clientSecret,
                    "PAYPAL_MODE" to keyStore.paypalMode,
                ),
            ),
        )
    }

    /** Masks credential values and JWTs in [text]. */
    fun redactSecrets(text: String): String {
        val masked = Regex(
            "(\"(?:api_key|apikey|access_token|refresh_token|service_role_key|anon_key|secret|password)\"\\s*:\\s*\")[^\"]{6,}(\")",
            RegexOption.IGNORE_CASE,
        ).replace(text) { it.groupValues[1] + "<redacted>" + it.groupValues[2] }
        return Regex("").replace(masked, "<redacted-jwt>")
    }

    fun paystackSecrets(): List<StepResult> {
        if (!keyStore.isPaystackEnabled()) return emptyList()
        val secret = keyStore.getPaystackSecretKey() ?: return emptyList()
        return listOf(pushSecrets("paystack-secrets", mapOf("PAYSTACK_SECRET_KEY" to secret)))
    }

    fun razorpaySecrets(): List<StepResult> {
        if (!keyStore.isRazorpayEnabled()) return emptyList()
        val keyId = keyStore.getRazorpayKeyId() ?: return emptyList()
        val keySecret = keyStore.getRazorpayKeySecret() ?: return emptyList()
        return listOf(
            pushSecrets(
                "razorpay-secrets",
                mapOf("RAZORPAY_KEY_ID" to keyId, "RAZORPAY_KEY_SECRET" to keySecret),
            ),
        )
    }

    /** Asks PostgREST to reload its schema cache; returns a log line on success. */
    fun reloadSchemaCache(): String? {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                JSONObject().put("query", "select pg_notify('pgrst', 'reload schema');").toString(),
            )
            return if (r.isSuccess) "PostgREST schema cache reloaded" else null
        }
        val svc = keyStore.serviceRoleKey
        val url = keyStore.supabaseUrl
        if (!svc.isNullOrBlank() && !url.isNullOrBlank()) {
            val r = postJson(
                "$url/rest/v1/rpc/exec_sql",
                mapOf("apikey" to svc, "Authorization" to "Bearer $svc"),
                JSONObject().put("sql", "select pg_notify('pgrst', 'reload schema');").toString(),
            )
            if (r.isSuccess) return "PostgREST schema cache reloaded"
        }
        return null
    }

    fun resendSecrets(): List<StepResult> {
        if (!keyStore.isResendEnabled()) return emptyList()
        val apiKey = keyStore.resendApiKey ?: return emptyList()
        return listOf(
            pushSecrets(
                "resend-secrets",
                mapOf("RESEND_API_KEY" to apiKey, "RESEND_FROM" to keyStore.resendFrom),
            ),
        )
    }

    /**
     * The site URL auth should use: the manifest's URL when it is a real, routable
     * address, otherwise the published site URL of the current app schema.
     */
    fun resolveSiteUrl(manifestUrl: String?): String? {
        val fromManifest = manifestUrl?.trim()?.takeIf { isValidSiteUrl(it) }
        if (fromManifest != null) return fromManifest
        return keyStore.getPublishSiteOrigin(keyStore.getActiveSchema())
    }

    fun sheetsSecrets(): List<StepResult> {
        if (!keyStore.isSheetsEnabled()) return emptyList()
        val email = keyStore.getGoogleSaEmail() ?: return emptyList()
        val privateKey = keyStore.googleSaPrivateKey ?: return emptyList()
        val sheetId = keyStore.googleSheetId ?: return emptyList()
        return listOf(
            pushSecrets(
                "sheets-secrets",
                mapOf(
                    "GOOGLE_SA_EMAIL" to email,
                    "GOOGLE_SA_PRIVATE_KEY" to privateKey,
                    "GOOGLE_SHEET_ID" to sheetId,
                ),
            ),
        )
    }

    /**
     * Service-role key of the linked project, fetched once through the Management API
     * and memoized for the lifetime of this instance; null when it can't be resolved.
     */
    private var cachedServiceRoleKey: String? = null
    private var serviceRoleKeyLoaded: Boolean = false
    fun getServiceRoleKey(): String? {
        if (!serviceRoleKeyLoaded) {
            serviceRoleKeyLoaded = true
            cachedServiceRoleKey = fetchServiceRoleKey()
        }
        return cachedServiceRoleKey
    }

    fun fetchServiceRoleKey(): String? {
        val mgmt = managementToken() ?: return null
        val ref = extractProjectRef(keyStore.supabaseUrl) ?: return null
        val r = httpGet(
            "https://api.supabase.com/v1/projects/$ref/api-keys?reveal=true",
            mapOf("Authorization" to "Bearer $mgmt"),
        )
        if (!r.isSuccess) return null
        return try {
            val arr = org.json.JSONArray(r.body)
            var found: org.json.JSONObject? = null
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.optString("name") == "service_role") {
                    found = o
                    break
                }
            }
            found?.optString("api_key")
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Pushes the Stripe secret key and the webhook signing secret, creating the webhook
     * endpoint for the current Stripe mode when no signing secret is stored yet.
     */
    fun stripeSecrets(): List<StepResult> {
        if (!keyStore.isStripeEnabled) return emptyList()
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        val secretKey = keyStore.stripeSecretKey
        if (mgmt.isNullOrBlank() || ref == null) {
            return listOf(
                StepResult(
                    "stripe-secrets", false,
                    "need Supabase Management access (OAuth/PAT) + Cloud project to set the Stripe secret",
                    true,
                ),
            )
        }
        if (secretKey.isNullOrBlank()) {
            return listOf(StepResult("stripe-secrets", false, "no Stripe secret key saved — open Settings → Payments", true))
        }
        val steps = ArrayList<StepResult>()
        val mode = keyStore.stripeMode
        var webhookSecret = keyStore.getStripeWebhookSecret(mode)
        if (webhookSecret == null) {
            val created = createStripeWebhook(secretKey)
            if (created != null) {
                keyStore.setStripeWebhookSecret(mode, created)
                steps.add(StepResult("stripe-webhook", true, "created endpoint ($mode)"))
                webhookSecret = created
            } else {
                steps.add(
                    StepResult(
                        "stripe-webhook", false,
                        "couldn't auto-create the Stripe webhook — set STRIPE_WEBHOOK_SECRET manually",
                        true,
                    ),
                )
            }
        }
        val arr = JSONArray()
        arr.put(JSONObject().put("name", "STRIPE_SECRET_KEY").put("value", secretKey))
        if (!webhookSecret.isNullOrBlank()) {
            arr.put(JSONObject().put("name", "STRIPE_WEBHOOK_SECRET").put("value", webhookSecret))
        }
        val r = postJson(
            "https://api.supabase.com/v1/projects/$ref/secrets",
            mapOf("Authorization" to "Bearer $mgmt"),
            arr.toString(),
        )
        steps.add(
            if (r.isSuccess) {
                StepResult("stripe-secrets", true, "STRIPE_SECRET_KEY set ($mode)")
            } else {
                StepResult("stripe-secrets", false, "HTTP ${r.code}: ${r.errorMessage}")
            },
        )
        if (mode == "test") {
            steps.add(
                StepResult(
                    "stripe-mode", true,
                    "TEST mode — checkout accepts Stripe test cards only. Switch to live keys in Settings → Payments before taking real payments.",
                ),
            )
        }
        return steps
    }

    fun telegramSecrets(): List<StepResult> {
        if (!keyStore.isTelegramEnabled()) return emptyList()
        val botToken = keyStore.getTelegramBotToken() ?: return emptyList()
        val chatId = keyStore.getTelegramChatId() ?: return emptyList()
        return listOf(
            pushSecrets(
                "telegram-secrets",
                mapOf("TELEGRAM_BOT_TOKEN" to botToken, "TELEGRAM_CHAT_ID" to chatId),
            ),
        )
    }

    fun webhookSecrets(): List<StepResult> {
        if (!keyStore.isWebhookEnabled()) return emptyList()
        val targets = keyStore.getWebhookTargets()
        if (targets.isEmpty()) return emptyList()
        val obj = JSONObject()
        for ((key, value) in targets) {
            obj.put(key, value)
        }
        return listOf(
            pushSecrets(
                "webhook-secrets",
                mapOf("WEBHOOK_TARGETS" to obj.toString(), "WEBHOOK_SECRET" to keyStore.getWebhookSecret()),
            ),
        )
    }

    /** Runs read-only SQL through the Management API; the step's detail is the response body. */
    fun queryLiveDb(sql: String, label: String): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank() || ref == null) {
            return StepResult(label, false, "no Supabase Management credential — cannot inspect the live database")
        }
        val appSchema = keyStore.getActiveSchema()
        val query = if (appSchema != null) "set search_path to \"$appSchema\", public;\n$sql" else sql
        val r = postJson(
            "https://api.supabase.com/v1/projects/$ref/database/query",
            mapOf("Authorization" to "Bearer $mgmt"),
            JSONObject().put("query", query).toString(),
        )
        return if (r.isSuccess) StepResult(label, true, r.body) else StepResult(label, false, r.errorMessage)
    }

    fun whatsAppSecrets(): List<StepResult> {
        if (!keyStore.isWhatsappEnabled()) return emptyList()
        val token = keyStore.getWhatsappAccessToken() ?: return emptyList()
        val phoneNumberId = keyStore.getWhatsappPhoneNumberId() ?: return emptyList()
        return listOf(
            pushSecrets(
                "whatsapp-secrets",
                mapOf("WHATSAPP_ACCESS_TOKEN" to token, "WHATSAPP_PHONE_NUMBER_ID" to phoneNumberId),
            ),
        )
    }

    /** Runs [sql] against the live database and returns the response body or the error. */
    suspend fun runQuery(sql: String): String = withContext(Dispatchers.IO) {
        queryLiveDb(sql, "query").detail
    }

    /** Drops an `appmint_*` per-app schema with everything in it. */
    fun dropAppSchema(schema: String): StepResult {
        val clean = schema.trim().lowercase()
        if (!Regex("^appmint_[a-z0-9_]+$").matches(clean)) {
            return StepResult(
                "drop schema", false,
                "refused: \"" + schema + "\" is not an AppMint per-app schema (must match appmint_*) — nothing deleted",
            )
        }
        val sql = "drop schema if exists \"$clean\" cascade;"
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                JSONObject().put("query", sql).toString(),
            )
            if (r.isSuccess) return StepResult("drop schema (management api)", true, "dropped $clean")
            if (r.code in 400..499) {
                return StepResult("drop schema (management api)", false, "HTTP ${r.code}: ${r.errorMessage}")
            }
        }
        val svc = keyStore.serviceRoleKey
        val url = keyStore.supabaseUrl
        if (!svc.isNullOrBlank() && !url.isNullOrBlank()) {
            val r = postJson(
                "$url/rest/v1/rpc/exec_sql",
                mapOf("apikey" to svc, "Authorization" to "Bearer $svc", "Content-Profile" to "public"),
                JSONObject().put("sql", sql).toString(),
            )
            if (r.isSuccess) return StepResult("drop schema (rpc.exec_sql)", true, "dropped $clean")
            if (r.code == 404) {
                return StepResult(
                    "drop schema (rpc.exec_sql)", false,
                    "exec_sql function missing — connect via OAuth/PAT, or paste the bootstrap SQL once",
                )
            }
            return StepResult("drop schema (rpc.exec_sql)", false, "HTTP ${r.code}: ${r.errorMessage}")
        }
        return StepResult(
            "drop schema", false,
            if (!mgmt.isNullOrBlank()) "Management API unreachable and no service-role key for fallback"
            else "no Supabase Management credential — connect via OAuth or paste a PAT to delete the backend",
        )
    }

    /** Report-only security check of the app schema: catalog lints plus the project's security advisor. */
    fun securityGate(log: (String) -> Unit): StepResult {
        val schema = keyStore.getActiveSchema() ?: "public"
        val findings = ArrayList<RlsLinter.LintIssue>()
        val lint = queryLiveDb(RlsLinter.buildLintSql(schema), "security lints")
        if (!lint.ok) return StepResult("security gate", true, "unavailable — ${lint.detail}", true)
        findings.addAll(RlsLinter.parseLintRows(lint.detail))
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = httpGet(
                "https://api.supabase.com/v1/projects/$ref/advisors/security",
                mapOf("Authorization" to "Bearer $mgmt"),
            )
            if (r.isSuccess) {
                findings.addAll(RlsLinter.parseLintReport(r.body, schema))
            } else {
                log("  · security advisor unavailable (HTTP ${r.code}) — direct catalog checks still ran")
            }
        }
        val unique = findings.distinctBy { it.key() }
        val active = unique.filter { it.key() !in SCHEMA_POLICY_SUPPRESSIONS }
        if (active.isEmpty()) {
            return StepResult("security gate", true, "clean — no security findings in \"$schema\"")
        }
        for (finding in active) {
            log("  [SEC] $finding")
        }
        val errors = active.count { it.level == "ERROR" }
        val summary = "${active.size} finding(s), $errors ERROR: " +
            active.take(6).joinToString("; ") { it.lint + "(" + it.obj + ")" } +
            (if (active.size > 6) "" else "")
        return StepResult("security gate", true, "report-only: $summary")
    }

    /** Drops one table of `public` or an `appmint_*` schema. */
    fun dropTable(schema: String, name: String): StepResult {
        val cleanSchema = schema.trim().lowercase()
        val cleanName = name.trim()
        if (Regex("").matches(cleanSchema) && Regex("").matches(cleanName)) {
            if (cleanSchema != "public" && !cleanSchema.startsWith("appmint_")) {
                return StepResult(
                    "table:$schema.$name", false,
                    "refused: only public / appmint_* tables can be dropped here",
                )
            }
            return execSql(
                "drop table if exists \"$cleanSchema\".\"$cleanName\" cascade;",
                "table:$cleanSchema.$cleanName",
            )
        }
        return StepResult("table:$schema.$name", false, "refused: unsafe identifier")
    }

    /** Creates the Storage bucket, or updates it when it already exists. */
    fun createBucket(spec: StorageBucket): StepResult {
        val url = keyStore.supabaseUrl
        val key = keyStore.serviceRoleKey?.takeIf { it.isNotBlank() } ?: getServiceRoleKey()
        if (url.isNullOrBlank()) return StepResult("bucket:${spec.name}", false, "no Supabase URL")
        if (key.isNullOrBlank()) {
            return StepResult("bucket:${spec.name}", false, "no service-role key — required to create Storage buckets")
        }
        val headers = mapOf("apikey" to key, "Authorization" to "Bearer $key")
        val body = bucketJson(spec).toString()
        val r = postJson("$url/storage/v1/bucket", headers, body)
        if (r.isSuccess) return StepResult("bucket:${spec.name}", true, "created")
        if (r.code != 409 && !r.body.contains("already exists", ignoreCase = true)) {
            return StepResult("bucket:${spec.name}", false, "HTTP ${r.code}: ${r.errorMessage}")
        }
        val updated = sendJson("$url/storage/v1/bucket/${urlEncode(spec.name)}", "PUT", headers, body)
        if (updated.isSuccess) return StepResult("bucket:${spec.name}", true, "updated")
        return StepResult("bucket:${spec.name}", false, "exists but update failed: ${updated.errorMessage}")
    }

    /**
     * Plain HttpURLConnection call. PATCH is forced onto the connection by reflection;
     * where that fails it is sent as POST with `X-HTTP-Method-Override`.
     * Network errors come back as code 0 with the error message.
     */
    fun request(url: String, method: String, headers: Map<String, String>, body: String?): HttpResult {
        var conn: HttpURLConnection? = null
        return try {
            val c = URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection
            if (method == "PATCH") {
                if (!forcePatchMethod(c)) {
                    c.requestMethod = "POST"
                    c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                }
            } else {
                c.requestMethod = method
            }
            c.connectTimeout = 15000
            c.readTimeout = 30000
            for ((k, v) in headers) {
                c.setRequestProperty(k, v)
            }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            conn = c
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = if (stream != null) {
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { it.readText() }
            } else {
                ""
            }
            HttpResult(code, text)
        } catch (e: Exception) {
            HttpResult(0, "", e.message ?: e.javaClass.simpleName)
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** Storage policies scoped to one bucket: read for its audience, writes for authenticated owners. */
    fun installBucketPolicies(spec: StorageBucket): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank() || ref == null) {
            return StepResult(
                "bucket-policies:${spec.name}", false,
                "no Management credential — storage policies not installed; client uploads to '" + spec.name +
                    "' will be rejected by row-level security",
                true,
            )
        }
        val bucketLit = spec.name.replace("'", "''")
        val prefix = "appmint_" + Regex("").replace(spec.name, "_")
        val readRole = if (spec.isPublic) "public" else "authenticated"
        val sql = """
            drop policy if exists "${prefix}_read" on storage.objects;
            create policy "${prefix}_read" on storage.objects for select to $readRole using (bucket_id = '$bucketLit');
            drop policy if exists "${prefix}_insert" on storage.objects;
            create policy "${prefix}_insert" on storage.objects for insert to authenticated with check (bucket_id = '$bucketLit');
            drop policy if exists "${prefix}_update" on storage.objects;
            create policy "${prefix}_update" on storage.objects for update to authenticated
              using (bucket_id = '$bucketLit' and (owner = auth.uid() or owner_id = auth.uid()::text))
              with check (bucket_id = '$bucketLit');
            drop policy if exists "${prefix}_delete" on storage.objects;
            create policy "${prefix}_delete" on storage.objects for delete to authenticated
              using (bucket_id = '$bucketLit' and (owner = auth.uid() or owner_id = auth.uid()::text));
        """.trimIndent()
        val r = postJson(
            "https://api.supabase.com/v1/projects/$ref/database/query",
            mapOf("Authorization" to "Bearer $mgmt"),
            JSONObject().put("query", sql).toString(),
        )
        if (r.isSuccess) {
            return StepResult(
                "bucket-policies:${spec.name}", true,
                "read=$readRole, upload=authenticated, replace/delete=owner-only (scoped to this bucket)",
            )
        }
        return StepResult(
            "bucket-policies:${spec.name}", false,
            "HTTP ${r.code}: ${r.errorMessage.take(140)} — client uploads to '${spec.name}' will be rejected by row-level security until policies exist",
        )
    }

    fun sendJson(url: String, method: String, headers: Map<String, String>, body: String): HttpResult =
        request(url, method, headers + ("Content-Type" to "application/json"), body)

    fun applyDdl(ddl: String, label: String): StepResult = execSql(ddl, label)

    /** Row counts per table, filled by [populatedTables] for tables found populated. */
    val tableSizeCache = HashMap<String, Int>()

    /** The subset of [tables] in the app schema that hold at least one row. */
    suspend fun populatedTables(tables: List<String>): List<String> = withContext(Dispatchers.IO) {
        val schema = (keyStore.getActiveSchema() ?: "public").replace("\"", "")
        tables.filter { table ->
            // A failed or zero count is not kept, so the table is counted again on the next call.
            val count = tableSizeCache[table] ?: run {
                val r = queryLiveDb(
                    "select count(*) as n from \"$schema\".\"${table.replace("\"", "")}\";",
                    "row count",
                )
                if (!r.ok) 0
                else Regex("\"n\"\\s*:\\s*(\\d+)").find(r.detail)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            }.also { if (it > 0) tableSizeCache[table] = it }
            count > 0
        }
    }

    fun enableEmailAuth() {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (mgmt.isNullOrBlank() || ref == null) return
        val body = JSONObject().put("external_email_enabled", true).put("mailer_autoconfirm", true).toString()
        runCatching {
            sendJson(
                "https://api.supabase.com/v1/projects/$ref/config/auth",
                "PATCH",
                mapOf("Authorization" to "Bearer $mgmt"),
                body,
            )
        }
    }

    /** Deletes the app's edge functions and buckets, then drops its schema. */
    suspend fun teardown(schema: String, buckets: List<String>, functions: List<String>): DeployReport =
        withContext(Dispatchers.IO) {
            refreshOAuth()
            val steps = ArrayList<StepResult>()
            for (fn in functions) steps.add(deleteFunction(fn))
            for (bucket in buckets) steps.add(deleteBucket(bucket))
            steps.add(dropAppSchema(schema))
            DeployReport(steps)
        }

    /** Runs SQL through the Management API, falling back to the `exec_sql` RPC. */
    fun execSql(sql: String, label: String): StepResult {
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                JSONObject().put("query", sql).toString(),
            )
            if (r.isSuccess) return StepResult(label, true, "done")
            if (r.code in 400..499) return StepResult(label, false, "HTTP ${r.code}: ${r.errorMessage}")
        }
        val svc = keyStore.serviceRoleKey
        val url = keyStore.supabaseUrl
        if (!svc.isNullOrBlank() && !url.isNullOrBlank()) {
            val r = postJson(
                "$url/rest/v1/rpc/exec_sql",
                mapOf("apikey" to svc, "Authorization" to "Bearer $svc", "Content-Profile" to "public"),
                JSONObject().put("sql", sql).toString(),
            )
            if (r.isSuccess) return StepResult(label, true, "done")
            return StepResult(label, false, "HTTP ${r.code}: ${r.errorMessage}")
        }
        return StepResult(
            label, false,
            if (!mgmt.isNullOrBlank()) "Management API unreachable and no service-role key for fallback"
            else "no Management credential — connect OAuth or paste a PAT",
        )
    }

    /** Checks the anon key, the service-role key and the management token against the live project. */
    suspend fun verifyConnection(): DeployReport = withContext(Dispatchers.IO) {
        val steps = ArrayList<StepResult>()
        val url = keyStore.supabaseUrl
            ?: return@withContext DeployReport(listOf(StepResult("config", false, "Supabase URL is not set")))
        val anon = keyStore.supabaseAnonKey
            ?: return@withContext DeployReport(listOf(StepResult("config", false, "Supabase anon key is not set")))
        val settings = httpGet("$url/auth/v1/settings", mapOf("apikey" to anon))
        steps.add(
            StepResult(
                "anon-key reachable",
                settings.isSuccess,
                if (settings.isSuccess) "auth /settings 200" else settings.errorMessage,
            ),
        )
        val svc = keyStore.serviceRoleKey
        steps.add(
            if (!svc.isNullOrBlank()) {
                val rest = httpGet("$url/rest/v1/", mapOf("apikey" to svc, "Authorization" to "Bearer $svc"))
                StepResult(
                    "service-role key valid",
                    rest.isSuccess || rest.code == 200,
                    if (rest.isSuccess) "rest / 200" else rest.errorMessage,
                )
            } else {
                StepResult("service-role key", true, "not set (deploy will use Management API)", true)
            },
        )
        refreshOAuth()
        val mgmt = managementToken()
        val isOAuth = keyStore.oauthAccessToken != null
        steps.add(
            if (!mgmt.isNullOrBlank()) {
                val projects = httpGet("https://api.supabase.com/v1/projects", mapOf("Authorization" to "Bearer $mgmt"))
                StepResult(
                    if (isOAuth) "OAuth token valid" else "PAT valid",
                    projects.isSuccess,
                    if (projects.isSuccess) "management /projects 200" else projects.errorMessage,
                )
            } else {
                StepResult("management token", true, "not set (schema/auth auto-deploy disabled)", true)
            },
        )
        DeployReport(steps)
    }

    /** The project's current auth redirect allow list, or null when it can't be read. */
    fun fetchUriAllowList(mgmt: String, ref: String): List<String>? {
        val r = httpGet(
            "https://api.supabase.com/v1/projects/$ref/config/auth",
            mapOf("Authorization" to "Bearer $mgmt"),
        )
        if (!r.isSuccess) return null
        return try {
            JSONObject(r.body).optString("uri_allow_list")
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** TypeScript types of the project's database, or null when they can't be generated. */
    suspend fun generateTypes(): String? = withContext(Dispatchers.IO) {
        refreshOAuth()
        val mgmt = managementToken() ?: return@withContext null
        val ref = extractProjectRef(keyStore.supabaseUrl) ?: return@withContext null
        val r = httpGet(
            "https://api.supabase.com/v1/projects/$ref/types/typescript",
            mapOf("Authorization" to "Bearer $mgmt"),
        )
        if (!r.isSuccess) return@withContext null
        val types = try {
            JSONObject(r.body).optString("types", "")
        } catch (_: Exception) {
            return@withContext if (r.body.contains("export")) r.body else null
        }
        if (types.isNotBlank()) types else null
    }

    /** Looks up an auth user id by email: admin API first, then SQL on `auth.users` ([emailLit] is pre-escaped). */
    fun findAuthUserId(base: String, svc: String, cleanEmail: String, emailLit: String): String? {
        try {
            val r = httpGet(
                "$base/auth/v1/admin/users?filter=" + URLEncoder.encode(cleanEmail, "UTF-8") + "&per_page=50",
                mapOf("apikey" to svc, "Authorization" to "Bearer $svc"),
            )
            if (r.isSuccess) {
                val users = JSONObject(r.body).optJSONArray("users")
                if (users != null) {
                    for (i in 0 until users.length()) {
                        val user = users.getJSONObject(i)
                        if (user.optString("email").equals(cleanEmail, ignoreCase = true)) {
                            val id = user.optString("")
                            return if (id.isBlank()) null else id
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
        val mgmt = managementToken()
        val ref = extractProjectRef(keyStore.supabaseUrl)
        if (!mgmt.isNullOrBlank() && ref != null) {
            val r = postJson(
                "https://api.supabase.com/v1/projects/$ref/database/query",
                mapOf("Authorization" to "Bearer $mgmt"),
                JSONObject()
                    .put("query", "select id from auth.users where lower(email) = lower('$emailLit') limit 1")
                    .toString(),
            )
            if (r.isSuccess) {
                try {
                    val arr = JSONArray(r.body)
                    if (arr.length() > 0) {
                        val id = arr.getJSONObject(0).optString("")
                        return if (id.isNotBlank()) id else null
                    }
                } catch (_: Exception) {
                }
            }
        }
        return null
    }

    /**
     * Sets the `method` field to PATCH on [conn] (and on any `delegate` it wraps),
     * since HttpURLConnection rejects PATCH. Returns true when a field was set.
     */
    fun forcePatchMethod(conn: Any?): Boolean {
        val visited = LinkedHashSet<Any>()
        var patched = false
        var target = conn
        while (target != null && visited.add(target)) {
            val current: Any = target
            var cls: Class<*>? = current.javaClass
            while (cls != null) {
                try {
                    val field = cls.getDeclaredField("method")
                    field.isAccessible = true
                    field.set(current, "PATCH")
                    patched = true
                    break
                } catch (_: NoSuchFieldException) {
                    cls = cls.superclass
                } catch (_: Exception) {
                    break
                }
            }
            target = try {
                val delegate = current.javaClass.getDeclaredField("delegate")
                delegate.isAccessible = true
                delegate.get(current)
            } catch (_: Exception) {
                null
            }
        }
        return patched
    }

    /** Removes non-system triggers on `auth.users` (and their functions) that block sign-ups. */
    fun healAuthTriggers(log: (String) -> Unit) {
        val mgmt = managementToken() ?: return
        val ref = extractProjectRef(keyStore.supabaseUrl) ?: return
        val sql = "do \$heal\$\n" +
            "declare r record; dropped text := '';\n" +
            "begin\n" +
            "  for r in\n" +
            "    select t.tgname, n.nspname as fn_schema, p.proname\n" +
            "    from pg_trigger t\n" +
            "    join pg_proc p on p.oid = t.tgfoid\n" +
            "    join pg_namespace n on n.oid = p.pronamespace\n" +
            "    where t.tgrelid = 'auth.users'::regclass\n" +
            "      and not t.tgisinternal\n" +
            "      and n.nspname not in ('auth','extensions','pgbouncer','graphql','graphql_public',\n" +
            "                            'realtime','storage','supabase_functions','vault','pg_catalog','net')\n" +
            "  loop\n" +
            "    execute format('drop trigger if exists %I on auth.users', r.tgname);\n" +
            "    begin execute format('drop function if exists %I.%I() cascade', r.fn_schema, r.proname);\n" +
            "    exception when others then null; end;\n" +
            "    dropped := dropped || r.tgname || '(' || r.fn_schema || '.' || r.proname || ') ';\n" +
            "  end loop;\n" +
            "  if dropped <> '' then raise notice 'appmint healed auth.users triggers: %', dropped; end if;\n" +
            "end \$heal\$;"
        val r = postJson(
            "https://api.supabase.com/v1/projects/$ref/database/query",
            mapOf("Authorization" to "Bearer $mgmt"),
            JSONObject().put("query", sql).toString(),
        )
        if (r.isSuccess && r.body.contains("healed auth.users triggers", ignoreCase = true)) {
            log("> AUTH: removed a stale sign-up trigger that was blocking new accounts project-wide")
        }
    }

    fun httpGet(url: String, headers: Map<String, String>): HttpResult =
        request(url, "GET", headers, null)

    /**
     * True only if [u] parses as an http(s) URI whose host is not a placeholder,
     * documentation, local or emulator host.
     */
    fun isValidSiteUrl(u: String): Boolean {
        val uri = runCatching { URI(u) }.getOrNull() ?: return false
        val scheme = uri.scheme
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        val blockedHosts = setOf(
            "example.com", "example.org", "example.net", "example.app",
            "yourdomain.com", "yoursite.com", "yourapp.com", "mysite.com", "myapp.com",
            "", "",
            "localhost", "", "10.0.2.2", "appassets.androidplatform.net",
        )
        if (host in blockedHosts) return false
        if (host.endsWith(".example.com") || host.endsWith(".example.org") ||
            host.endsWith(".test") || host.endsWith(".localhost")) return false
        return true
    }

    /** Result wrapper for an HTTP call, so the outer `when` doesn't juggle exceptions. */
    data class HttpResult(val code: Int, val body: String, val error: String? = null) {
        val isSuccess: Boolean get() = code in 200..299
        val errorMessage: String get() = error ?: body.takeIf { it.isNotBlank() }?.let { safeParse(it) } ?: "no body"

        private fun safeParse(raw: String): String =
            try {
                val element = JsonParser.parseString(raw)
                if (element is JsonObject) {
                    element.get("message")?.asString
                        ?: element.get("error")?.asString
                        ?: element.get("msg")?.asString
                        ?: raw.take(160)
                } else {
                    raw.take(160)
                }
            } catch (_: Exception) {
                raw.take(160)
            }
    }

    /** A single part in a manual multipart/form-data body. */
    sealed class Part {
        data class Field(val name: String, val value: String) : Part()
        data class File(
            val name: String,
            val filename: String,
            val contentType: String,
            val content: String,
        ) : Part()
    }

    companion object SupabaseHelpers {

        val DEFAULT_ALLOWED_MIME_TYPES: List<String> = listOf(
            "image/*", "video/*", "audio/*", "application/pdf", "text/plain", "application/json",
        )

        /** Security finding keys that the security gate leaves out of its report. */
        val SCHEMA_POLICY_SUPPRESSIONS: Set<String> = emptySet()

        fun extractProjectRef(url: String?): String? {
            if (url.isNullOrBlank()) return null
            val re = Regex("""^https?://([a-z0-9]{20})\.supabase\.(co|in)/?""", RegexOption.IGNORE_CASE)
            return re.find(url.trim())?.groupValues?.get(1)?.lowercase()
        }

        /**
         * True for failures a re-run should move past: missing management credential,
         * unreachable Management API, missing `exec_sql`, unconfigured URL / anon key,
         * HTTP 401/403, unresolvable or unreachable hosts and timeouts.
         */
        fun isSkippableFailure(detail: String): Boolean {
            val d = detail.lowercase()
            val skippable = listOf(
                "no supabase management credential",
                "management api unreachable",
                "exec_sql function missing",
                "url / anon key not configured",
                "http 401",
                "http 403",
                "unauthorized",
                "forbidden",
                "unable to resolve host",
                "failed to connect",
                "timed out",
                "timeout",
            )
            return skippable.any { it in d }
        }

        /**
         * Turns the column definitions of [table]'s `CREATE TABLE` in [modelSchemaSql] into
         * `alter table … add column if not exists …` statements. Table constraints and the
         * [skipColumn] column are skipped; PRIMARY KEY is dropped, and NOT NULL too unless
         * the column has a DEFAULT.
         */
        fun buildAddColumnSql(modelSchemaSql: String, table: String, skipColumn: String): String {
            val body = AlterTableRepair.extractCreateTableBody(modelSchemaSql, table) ?: return ""
            // Split on top-level commas (respect parentheses).
            val parts = mutableListOf<String>(); run {
                val cur = StringBuilder()
                var depth = 0
                for (ch in body) {
                    when {
                        ch == '(' -> { depth++; cur.append(ch) }
                        ch == ')' -> { depth--; cur.append(ch) }
                        ch == ',' && depth == 0 -> { parts.add(cur.toString()); cur.clear() }
                        else -> cur.append(ch)
                    }
                }
                if (cur.isNotBlank()) parts.add(cur.toString())
            }
            val skipCats = setOf("constraint","primary","unique","check","foreign","exclude","like")
            val sb = StringBuilder()
            for (raw in parts) {
                val def = raw.trim().trimEnd(',')
                if (def.isEmpty()) continue
                val colName = def.substringBefore(' ').trim(*charArrayOf())
                if (colName.isEmpty()) continue
                if (colName.lowercase() in skipCats) continue
                if (colName.equals(skipColumn, ignoreCase = true)) continue
                val rest = def.substring(colName.length).trim().trimStart(*charArrayOf()).trim()
                if (rest.isEmpty()) continue
                var tail = rest.replace(Regex("""(?i)\bprimary\s+key\b"""), "").trim()
                // keep NOT NULL only where a DEFAULT can fill existing rows
                if (!Regex("""(?i)\bdefault\b""").containsMatchIn(tail))
                    tail = tail.replace(Regex("""(?i)\bnot\s+null\b"""), "").trim()
                if (tail.isEmpty()) continue
                sb.append("alter table ").append(table).append(" add column if not exists ")
                  .append(colName).append(' ').append(tail.trimEnd(*charArrayOf())).append(";\n")
            }
            return sb.toString()
        }

        fun buildProfilesAddColumnSql(modelSchemaSql: String): String =
            buildAddColumnSql(modelSchemaSql, "profiles", "")
    }

    /** A destructive statement found by the migration gate: its kind and the table it targets. */
    data class Hit(val what: String, val table: String)
}

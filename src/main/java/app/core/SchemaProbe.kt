package app.core

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Behavioral Supabase validation — the check the static auto-fixes can never
 * make, because it needs answers that only the LIVE project has:
 *   1. can a user actually SIGN UP and sign in now (no email-confirmation
 *      dead-end left enabled);
 *   2. does the data come BACK for the user who wrote it (the
 *      sign-up → insert → select loop must be green);
 *   3. do the edge functions the client calls actually EXIST.
 *
 * It creates real throwaway data, asserts, and cleans up — every check is
 * either a verified PASS or a named failure that goes back as a concrete
 * fix directive.
 *
 * The probe password is derived from the anon key, so every device signs
 * into the SAME project-scoped test account — no account/token accumulation
 * across deploys, and never a stored secret.
 */
class SchemaProbe(private val keyStore: AiKeyStore) {

    data class ProbeResult(
        /** Actionable schema/policy/function findings the agent can fix. */
        val fixable: List<String>,
        /** Auth problems not introduced by THIS deploy — surfaced, not agent-fixed. */
        val blocked: List<String>,
        /** Cross-tenant data leaks — a signed-in user can read ANOTHER user's row,
         *  so the policy is not even owner-scoped. */
        val leaks: List<String> = emptyList(),
    )

    private data class HttpResult(val code: Int, val body: String, val error: String? = null) {
        fun errorMessage(): String = error ?: body.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    val o = JSONObject(it)
                    o.optString("message").takeIf(String::isNotBlank)
                        ?: o.optString("msg").takeIf(String::isNotBlank)
                        ?: o.optString("error_description").takeIf(String::isNotBlank)
                        ?: o.optString("error").takeIf(String::isNotBlank)
                        ?: it.take(160)
                } catch (e: Exception) {
                    it.take(160)
                }
            } ?: "no body"
    }

    // anonymous=true: probe the anonymous sign-in flow (POST /auth/v1/signup
    // with `{}`). signUp=true: probe explicit email/password sign-up.
    // Neither: no sign-in; the write probe runs with the anon key.
    suspend fun runProbe(
        sql: String,
        signUp: Boolean,
        anonymous: Boolean,
        clientWritable: (String) -> Boolean,
        edgeFunctions: List<String>,
        log: (String) -> Unit,
    ): ProbeResult = withContext(Dispatchers.IO) {
        val fixable = mutableListOf<String>()
        val blocked = mutableListOf<String>()
        val leaks = mutableListOf<String>()
        val base = keyStore.supabaseUrl?.trimEnd(*charArrayOf()) ?: return@withContext ProbeResult(
            emptyList(), listOf("Supabase URL is not set"))
        val anonKey = keyStore.supabaseAnonKey ?: return@withContext ProbeResult(
            emptyList(), listOf("Supabase anon key is not set"))
        val schema = keyStore.getActiveSchema()
        val apiHeaders = mapOf("apikey" to anonKey)

        // ── Phase 1: a user can SIGN UP (or anonymous sign-in) and is LIVE-signed-in ──
        var accessToken = anonKey
        var userId: String? = null
        if (signUp) {
            val signUpBody = JSONObject()
                .put("email", "")
                .put("password", derivePassword(anonKey)).toString()
            val su = sendRequest("$base/auth/v1/signup", "POST", apiHeaders, signUpBody)
            var session: JSONObject? = null
            when {
                su.code in 200..299 -> {
                    session = runCatching { JSONObject(su.body) }.getOrNull()
                        ?.let { if (it.has("access_token")) it else it.optJSONObject("session") }
                    if (session == null) blocked += "signup succeeded but returned NO session — email confirmation is " +
                        "still enabled on this Supabase project, so new users can never log in (generated apps " +
                        "have no mail server). The deploy step that sets mailer_autoconfirm must succeed; check " +
                        "the auth step above."
                }
                su.errorMessage().contains("already registered", ignoreCase = true) ||
                    su.errorMessage().contains("already been registered", ignoreCase = true) -> {
                    // A prior deploy's account — not this deploy's breakage. Prove sign-in still works.
                    val sl = sendRequest("$base/auth/v1/token?grant_type=password", "POST", apiHeaders, signUpBody)
                    if (sl.code in 200..299) session = runCatching { JSONObject(sl.body) }.getOrNull()
                    else blocked += "self-test user exists but password sign-in failed (HTTP ${sl.code}: " +
                        "${sl.errorMessage().take(140)}) — email/password auth is not usable on this project."
                }
                else -> blocked += "sign-up failed (HTTP ${su.code}: ${su.errorMessage().take(140)}) — " +
                    "real users cannot create accounts in this app."
            }
            session?.let {
                accessToken = it.optString("access_token", anonKey)
                userId = it.optJSONObject("user")?.optString("")
                log("  [OK] test signup → live session (auth works)")
            }
        } else if (anonymous) {
            // Anonymous sign-ins are enabled by the deploy's auth step — tolerate a short
            // settle window for that step's config landing.
            var att = sendRequest("$base/auth/v1/signup", "POST", apiHeaders, "{}")
            val settle = System.currentTimeMillis() + 90_000L
            while (att.code !in 200..299 && System.currentTimeMillis() < settle) {
                log("  anonymous sign-in not accepted yet (HTTP ${att.code}) — retrying...")
                Thread.sleep(5_000)
                att = sendRequest("$base/auth/v1/signup", "POST", apiHeaders, "{}")
            }
            val session = att.takeIf { it.code in 200..299 }
                ?.let { runCatching { JSONObject(it.body) }.getOrNull() }
                ?.let { if (it.has("access_token")) it else it.optJSONObject("session") }
            if (session == null) {
                blocked += "anonymous sign-in failed (HTTP ${att.code}: ${att.errorMessage().take(140)}) — " +
                    "the app signs users in anonymously, so 'Anonymous sign-ins' must be enabled on this " +
                    "Supabase project (the deploy's auth step sets it; check that step above)."
            } else {
                accessToken = session.optString("access_token", anonKey)
                userId = session.optJSONObject("user")?.optString("")
                log("  [OK] anonymous sign-in → live session (auth works)")
            }
        }

        // ── Phase 2: the signed-in user's OWN write round-trips through REST ──
        if ((signUp || anonymous) && userId == null) {
            return@withContext ProbeResult(fixable, blocked)
        }

        val tables = parseTables(sql).filter { t -> t.columns.any { it.name == "user_id" } }
        if (tables.isEmpty()) {
            log("  [SKIP] write probe — no user-owned tables (none declare user_id)")
            return@withContext ProbeResult(fixable, blocked)
        }
        val seeded = mutableListOf<SeededRow>() // rows written correctly — for the cross-user leak phase + cleanup
        for (t in tables) {
            if (!clientWritable(t.name)) {
                // No client insert of this table exists in generated code — its
                // write path is service-role. Select-only RLS for such a table is
                // the intended design, so probing the client-role INSERT would
                // only report a false "RLS blocks inserts".
                log("${t.name} — service-role-written table (the app's client code never inserts into it); select-only RLS is the intended design, write probe skipped")
                continue
            }
            val row = buildProbeRow(t, userId) ?: run {
                log("  [SKIP] ${t.name} — required columns need data the probe can't invent (FK/enum)")
                continue
            }
            val ins = sendRequest("$base/rest/v1/${t.name}", "POST", buildMap {
                put("apikey", anonKey)
                put("Authorization", "Bearer $accessToken")
                put("Prefer", "return=representation")
                schema?.let { put("Content-Profile", it); put("Accept-Profile", it) }
            }, row.toString())
            when {
                ins.code in 200..299 -> {
                    // The load-bearing assertion: the row the user just wrote must be VISIBLE to them.
                    val id = runCatching { JSONArray(ins.body).optJSONObject(0)?.optString("") }.getOrNull()
                    val sel = sendRequest("$base/rest/v1/${t.name}?select=*&${id?.let { "$it" } ?: "limit=1"}",
                        "GET", buildMap {
                            put("apikey", anonKey)
                            put("Authorization", "Bearer $accessToken")
                            schema?.let { put("Accept-Profile", it) }
                        }, null)
                    val found = sel.code in 200..299 && runCatching { JSONArray(sel.body).length() > 0 }.getOrDefault(false)
                    if (found) {
                        log("${t.name} — insert → visible to its owner")
                    } else {
                        fixable += "${t.name}: a row INSERTed by a signed-in user is INVISIBLE to that same user on SELECT " +
                            "(HTTP ${sel.code}). The select RLS policy hides the user's own rows — it must include " +
                            "`using (auth.uid() = user_id)` and the client must set user_id on insert."
                    }
                    if (id != null) seeded += SeededRow(t.name, id)
                }
                else -> {
                    val m = ins.errorMessage()
                    when {
                        ins.code == 401 || m.contains("", true) || m.contains("schema must be one of", true) ->
                            blocked += "${t.name}: the app can't reach its schema (HTTP ${ins.code}: ${m.take(140)})"
                        m.contains("row-level security", true) || ins.code == 403 ->
                            fixable += "${t.name}: a signed-in user CANNOT INSERT their own row (HTTP ${ins.code}: ${m.take(160)}). " +
                                "Fix the insert RLS policy — `create policy ... for insert with check (auth.uid() = user_id)`."
                        m.contains("foreign key", true) || m.contains("23503") || m.contains("23514") ->
                            log("  [SKIP] ${t.name} — insert needs related rows the probe doesn't have")
                        else -> fixable += "${t.name}: INSERT by a signed-in user failed (HTTP ${ins.code}: ${m.take(160)})."
                    }
                }
            }
        }

        // ── Phase 3: cross-user leak — can a DIFFERENT signed-in user READ a row user A
        //    just wrote? The select leg of the phase above only proves A sees their OWN
        //    row; a policy that's merely "insert-only" reports green there while letting
        //    EVERY user read EVERY other user's data. ──
        if (signUp && seeded.isNotEmpty()) {
            val bBody = JSONObject()
                .put("email", "selftest-b@probe.example")
                .put("password", derivePassword(anonKey + "")).toString() // user_b ≠ user_a, still project-scoped + deterministic
            val bUp = sendRequest("$base/auth/v1/signup", "POST", apiHeaders, bBody)
            var bSession: JSONObject? = null
            when {
                bUp.code in 200..299 -> bSession = runCatching { JSONObject(bUp.body) }.getOrNull()
                    ?.let { if (it.has("access_token")) it else it.optJSONObject("session") }
                bUp.errorMessage().contains("already", ignoreCase = true) -> {
                    // A prior probe pass's account — prove sign-in still works, exactly as phase 1.
                    val bIn = sendRequest("$base/auth/v1/token?grant_type=password", "POST", apiHeaders, bBody)
                    if (bIn.code in 200..299) bSession = runCatching { JSONObject(bIn.body) }.getOrNull()
                }
            }
            val bToken = bSession?.optString("access_token")?.takeIf(String::isNotBlank)
            if (bToken == null) {
                log("  [NOTE] cross-user probe skipped — couldn't create a second test user")
            } else {
                for (rep in seeded) {
                    val peek = sendRequest("$base/rest/v1/${rep.table}?select=id&id=eq.${rep.id}", "GET",
                        buildMap {
                            put("apikey", anonKey); put("Authorization", "Bearer $bToken")
                            schema?.let { put("Accept-Profile", it) }
                        }, null)
                    val leaked = peek.code in 200..299 &&
                        runCatching { JSONArray(peek.body).length() > 0 }.getOrDefault(false)
                    if (leaked) {
                        val m = "${rep.table}: a DIFFERENT signed-in user can READ another user's row (cross-tenant " +
                            "leak). The select RLS policy is not owner-scoped — it must restrict with " +
                            "`using (auth.uid() = user_id)`. If this table is meant to be public, that is " +
                            "intended; otherwise it exposes every user's data to every other user."
                        log("  [LEAK] $m")
                        fixable += m
                    } else {
                        log("${rep.table} — a second user is correctly denied user A's row")
                    }
                }
            }
        }

        // Cleanup: delete the seeded rows as the user (their own delete policy). The
        // throwaway test accounts are project-scoped and reused by design (see kdoc).
        for (s in seeded) {
            val del = sendRequest("$base/rest/v1/${s.table}${s.id}", "DELETE", buildMap {
                put("apikey", anonKey); put("Authorization", "Bearer $accessToken")
                schema?.let { put("Content-Profile", it) }
            }, null)
            if (del.code !in 200..299) log("  [NOTE] ${s.table} — probe row couldn't be deleted (no delete policy)")
        }

        // ── Phase 4: every deployed edge function must actually be reachable ──
        for (fn in edgeFunctions) {
            val r = sendRequest("$base/functions/v1/$fn", "OPTIONS", mapOf("apikey" to anonKey), null)
            if (r.code == 404) {
                fixable += "edge function \"$fn\" answers 404 at $base/functions/v1/$fn — it is NOT live, " +
                    "so every client call to it fails. The function deploy step must succeed (check its " +
                    "source bundles: Deno-isolated imports only) and the client must call the exact deployed name."
            } else {
                log("  [OK] function $fn reachable (HTTP ${r.code})")
            }
        }

        ProbeResult(fixable, blocked)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Deterministic, project-scoped probe credential derived from the anon key. */
    private fun derivePassword(anonKey: String): String = deriveAnonKeyHash(anonKey)

    private data class SeededRow(val table: String, val id: String)

    private fun sendRequest(
        url: String, method: String, headers: Map<String, String>, body: String?,
    ): HttpResult {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(ApiConfig.supabaseUrl(url)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000; readTimeout = 20_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) { setRequestProperty("Content-Type", "application/json"); doOutput = true }
            }
            if (body != null) c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            HttpResult(code, text)
        } catch (e: Exception) {
            HttpResult(-1, "", e.message ?: e.javaClass.simpleName)
        } finally { c?.disconnect() }
    }

    // ── Minimal column/value model of the deployed schema ──

    data class Column(val name: String, val type: String, val notNull: Boolean, val hasDefault: Boolean)
    data class Table(val name: String, val columns: List<Column>)

    fun parseTables(sql: String): List<Table> {
        val clean = stripComments(sql)
        val out = mutableListOf<Table>()
        for (m in createTablePattern.findAll(clean)) {
            val name = m.groupValues[1].trim(*charArrayOf()).substringAfterLast('.').lowercase()
            val body = findParenBody(clean, m.range.last) ?: continue
            val cols = splitTopLevelCommas(body).mapNotNull { parseColumn(it) }
            if (cols.isNotEmpty()) out += Table(name, cols)
        }
        return out
    }

    private fun findParenBody(s: String, from: Int): String? {
        val open = s.indexOf('(', from); if (open < 0) return null
        var depth = 0
        for (i in open until s.length) when (s[i]) {
            '(' -> depth++
            ')' -> if (--depth == 0) return s.substring(open + 1, i)
        }
        return null
    }

    private fun splitTopLevelCommas(body: String): List<String> {
        val parts = mutableListOf<String>(); val cur = StringBuilder(); var depth = 0
        for (ch in body) {
            when {
                ch == '(' -> { depth++; cur.append(ch) }
                ch == ')' -> { depth--; cur.append(ch) }
                ch == ',' && depth == 0 -> { parts += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotBlank()) parts += cur.toString()
        return parts
    }

    private fun parseColumn(defRaw: String): Column? {
        val def = defRaw.trim(); if (def.isEmpty()) return null
        val first = def.substringBefore('(').trim().lowercase()
        if (constraintKeywords.any { first.startsWith(it) }) return null
        val parts = Regex("").split(def)
        if (parts.size < 2) return null
        val name = parts[0].trim(*charArrayOf()).lowercase()
        val type = parts[1].lowercase().substringBefore('(')
        val low = def.lowercase()
        return Column(name, type, notNull = "not null" in low,
            hasDefault = "default " in low || "generated " in low || "serial" in low)
    }

    fun buildProbeRow(table: Table, uid: String?): JSONObject? {
        val row = JSONObject()
        for (c in table.columns) {
            if (c.name == "") continue
            if (c.name == "user_id") { row.put("user_id", uid ?: JSONObject.NULL); continue }
            val required = c.notNull && !c.hasDefault
            if (!required) continue   // don't guess optional values — keeps the row minimal
            val v: Any = when {
                c.type.startsWith("text") || c.type.startsWith("varchar") || c.type.startsWith("char") ||
                    c.type == "citext" -> "Probe self-test"
                c.type.startsWith("int") || c.type.startsWith("bigint") || c.type.startsWith("smallint") ||
                    c.type.startsWith("numeric") || c.type.startsWith("decimal") ||
                    c.type.startsWith("real") || c.type.startsWith("double") || c.type.startsWith("float") -> 1
                c.type.startsWith("bool") -> false
                c.type.startsWith("timestamp") -> OffsetDateTime.now().toString()
                c.type == "date" -> LocalDate.now().toString()
                c.type == "time" -> ""
                c.type == "json" || c.type == "jsonb" -> JSONObject()
                // enum/uuid/other NOT NULL without default: can't invent a valid value —
                // skip the table (null), never seed a guess that would force a fake "fail".
                c.type == "uuid" -> return null
                else -> return null
            }
            row.put(c.name, v)
        }
        return row
    }

    private fun stripComments(s: String): String =
        s.replace(Regex("", RegexOption.DOT_MATCHES_ALL), "")
            .lineSequence().joinToString("\n") { it.substringBefore("--") }

    companion object {
        private val createTablePattern = Regex(
            """create\s+table\s+(?:if\s+not\s+exists\s+)?([\w."]+)\s*""", RegexOption.IGNORE_CASE)
        private val constraintKeywords = listOf("primary key", "foreign key", "unique", "check",
            "constraint", "exclude", "like")

        fun deriveAnonKeyHash(anonKey: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest("probe-selftest:$anonKey".toByteArray())
            return "" + digest.joinToString("") { "".format(it) }.take(24)
        }
    }
}

package app.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed snapshot of the Supabase files found in a project:
 *
 *   supabase_schema.sql          — schema SQL
 *   supabase_seed.sql            — seed SQL
 *   supabase_buckets.json        — storage buckets (plus buckets referenced in code)
 *   supabase_auth.json           — auth providers, email confirmations, URLs
 *   supabase_functions.json      — edge-function settings (optional)
 *
 * Edge functions are discovered from `supabase_functions/<name>/index.ts` folders.
 */
data class SupabaseManifest(
    val schemaSql: String? = null,
    val seedSql: String? = null,
    val buckets: List<StorageBucket> = emptyList(),
    val auth: AuthConfig? = null,
    val functions: List<EdgeFunctionSpec> = emptyList(),
    /** Human-readable problems the parser found (invalid JSON, etc). */
    val warnings: List<String> = emptyList(),
    /** Result of the ownership bridge analysis, if any. */
    val ownershipBridge: DeadTableMigrator.Plan? = null,
) {
    val isEmpty: Boolean
        get() = schemaSql.isNullOrBlank() && seedSql.isNullOrBlank() &&
            buckets.isEmpty() && auth == null && functions.isEmpty()

    companion object {
        fun isSupabaseFile(path: String): Boolean {
            val n = path.replace('\\', '/').removePrefix("./").lowercase()
            return n == "supabase_schema.sql" || n == "supabase_seed.sql" ||
                n == "supabase_buckets.json" || n == "supabase_auth.json" ||
                n == "supabase_functions.json" || n.startsWith("supabase_functions/") ||
                n.contains("/supabase_schema.sql") || n.contains("/supabase_seed.sql") ||
                n.contains("/supabase_buckets.json") || n.contains("/supabase_auth.json") ||
                n.contains("/supabase_functions.json") || n.contains("/supabase_functions/")
        }

        /**
         * Parse every recognized file out of [files] (path → contents). Malformed
         * files add a warning instead of failing the whole parse.
         */
        fun parse(files: Map<String, String>): SupabaseManifest {
            val warnings = mutableListOf<String>()

            val schema = findFile(files, "supabase_schema.sql")?.trim()?.ifBlank { null }
            val seed = findFile(files, "supabase_seed.sql")?.trim()?.ifBlank { null }

            val bucketsRaw = findFile(files, "supabase_buckets.json")
            val parsedBuckets = bucketsRaw?.let {
                try { parseBuckets(it) } catch (e: Exception) {
                    warnings += "supabase_buckets.json: ${e.message ?: "invalid JSON"}"
                    emptyList()
                }
            } ?: emptyList()
            // Add buckets referenced in app code but missing from supabase_buckets.json.
            val (finalBuckets, missing) = StorageBucketChecker.reconcile(parsedBuckets, files)
            if (missing.isNotEmpty())
                warnings += "storage bucket(s) used in code but missing from " +
                    "supabase_buckets.json, created anyway: ${missing.joinToString()}"

            val authRaw = findFile(files, "supabase_auth.json")
            val auth = authRaw?.let {
                try { parseAuth(it) } catch (e: Exception) {
                    warnings += "supabase_auth.json: ${e.message ?: "invalid JSON"}"
                    null
                }
            }

            val functions = try { parseFunctions(files) } catch (e: Exception) {
                warnings += "supabase_functions.json: ${e.message ?: "invalid"}"
                emptyList<EdgeFunctionSpec>()
            }

            val bridge = try {
                DeadTableMigrator.buildPlan(files)
            } catch (e: Exception) {
                warnings += "ownership bridge analysis failed: ${e.message}"
                null
            }

            return SupabaseManifest(
                schemaSql = schema, seedSql = seed,
                buckets = finalBuckets, auth = auth,
                functions = functions, warnings = warnings,
                ownershipBridge = bridge,
            )
        }

        // ── supabase_auth.json ──────────────────────────────────────────────

        /** `{ "providers": ["email","google"], "siteUrl": "...", "redirectUrls": [...] }` */
        @Throws(JSONException::class)
        fun parseAuth(raw: String): AuthConfig {
            val root = JSONObject(raw)
            val providers = root.optJSONArray("providers")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it, null)?.lowercase()?.trim() }
                    .filter { it.isNotEmpty() }
            } ?: emptyList()
            val siteUrl = root.optString("siteUrl").takeIf { it.isNotBlank() }
            val confirmations = if (root.has("emailConfirmations"))
                root.optBoolean("emailConfirmations") else null
            val redirects = root.optJSONArray("redirectUrls")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it, null) }.filter { it.isNotBlank() }
            } ?: emptyList()
            return AuthConfig(
                providers = providers,
                siteUrl = siteUrl,
                emailConfirmations = confirmations,
                redirectUrls = redirects,
            )
        }

        // ── supabase_buckets.json ──────────────────────────────────────────

        /** Accepts either `[{...}]` or `{"buckets":[{...}]}`. */
        @Throws(JSONException::class)
        fun parseBuckets(raw: String): List<StorageBucket> {
            val root = JsonParser.parse(raw)
            val arr: Iterable<JsonElement> = when {
                root.isArray -> root.asArray
                root.isObject && root.asObject.has("buckets") ->
                    root.asObject.getArray("buckets")
                else -> throw JSONException(
                    "expected an array or { \"buckets\": [...] }")
            }
            return arr.mapNotNull { el ->
                if (!el.isObject) return@mapNotNull null
                val o = el.asObject
                val name = o.getOrNull("name")?.takeUnless { it.isNull }?.stringOrNull?.trim()
                    ?: return@mapNotNull null
                StorageBucket(
                    name = name,
                    isPublic = o.getOrNull("public")?.takeUnless { it.isNull }?.asBoolean() ?: false,
                    fileSizeLimit = o.getOrNull("fileSizeLimit")?.takeUnless { it.isNull }?.let { j -> j.longOrNull },
                    allowedMimeTypes = o.getOrNull("allowedMimeTypes")?.takeUnless { it.isNull }?.takeIf { it.isArray }
                        ?.asArray?.mapNotNull { it.stringOrNull },
                )
            }
        }

        // ── supabase_functions.json + edge-function folders ─────────────────

        /** Discover functions from folders (`supabase_functions/<name>/index.ts`)
         *  and merge with optional explicit config from `supabase_functions.json`. */
        @Throws(JSONException::class)
        fun parseFunctions(files: Map<String, String>): List<EdgeFunctionSpec> {
            // 1. Discover from folder structure.
            val byName = mutableMapOf<String, EdgeFunctionSpec>()
            files.forEach { (path, content) ->
                val p = path.replace('\\', '/').removePrefix("./")
                if (!p.startsWith("supabase_functions/")) return@forEach
                val rest = p.substringAfter("supabase_functions/")
                val fnName = rest.substringBefore('/').trim()
                if (fnName.isBlank() || fnName == "supabase_functions.json".substringAfter("supabase_functions/")) return@forEach
                // Only treat `<fnName>/index.ts` (or .js/.tsx) as an entrypoint.
                if (rest.endsWith("/index.ts", true) || rest.endsWith("/index.js", true) ||
                    rest.endsWith("/index.tsx", true)) {
                    // Default verifyJwt unless overridden by explicit config below.
                    byName[fnName] = EdgeFunctionSpec(fnName, content)
                }
            }

            // 2. Apply explicit overrides from supabase_functions.json (verifyJwt).
            val explicitVerifyJwt = mutableSetOf<String>()
            val manifestRaw = findFile(files, "supabase_functions.json")
            if (manifestRaw != null) {
                val root = JsonParser.parse(manifestRaw)
                val arr: Iterable<JsonElement> = when {
                    root.isArray -> root.asArray
                    root.isObject && root.asObject.has("functions") ->
                        root.asObject.getArray("functions")
                    else -> throw JSONException(
                        "expected an array or { \"functions\": [...] }")
                }
                for (el in arr) {
                    if (!el.isObject) continue
                    val o = el.asObject
                    val name = o.getOrNull("name")?.takeUnless { it.isNull }?.stringOrNull?.trim() ?: continue
                    val verifyJwtEl = o.getOrNull("verifyJwt")?.takeUnless { it.isNull }
                    val verifyJwt = verifyJwtEl?.asBoolean() ?: true
                    val existing = byName[name]
                    if (existing != null) {
                        byName[name] = existing.copy(verifyJwt = verifyJwt)
                        if (verifyJwtEl != null) explicitVerifyJwt += name
                    }
                }
            }

            // 3. Functions whose name suggests a public endpoint (webhooks, payments,
            //    notifications) get verifyJwt=false unless explicit config sets verifyJwt.
            val publicHints = listOf(
                "checkout", "webhook", "verify", "create-order",
                "createorder", "notify", "send-email", "sendemail",
                "send-whatsapp", "sendwhatsapp", "send-sms",
                "razorpay", "stripe", "payment",
            )
            for (name in byName.keys.toList()) {
                if (name in explicitVerifyJwt) continue
                val n = name.lowercase()
                if (publicHints.any { n.contains(it) }) {
                    val spec = byName[name]
                    if (spec != null && spec.verifyJwt)
                        byName[name] = spec.copy(verifyJwt = false)
                }
            }

            return byName.values.toList()
        }

        /** First file whose normalized path equals [path] or ends with "/[path]" (case-insensitive). */
        fun findFile(files: Map<String, String>, path: String): String? {
            for ((p, content) in files) {
                val norm = p.replace('\\', '/').removePrefix("./")
                if (norm.equals(path, ignoreCase = true) ||
                    norm.endsWith("/$path", ignoreCase = true)) return content
            }
            return null
        }
    }
}

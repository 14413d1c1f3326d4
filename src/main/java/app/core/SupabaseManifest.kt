/*
 * Turns a project's file map (path → contents) into one SupabaseManifest. parse locates each known
 * file by path suffix with findFile and hands the JSON ones to parseBuckets, parseAuth and
 * parseFunctions. It records any section that fails as a warning string, so one bad file does not
 * stop the others. parseFunctions also scans folders for entrypoints and applies a name-based
 * verifyJwt rule. isSupabaseFile lets callers pick relevant paths, and isEmpty reports whether
 * anything usable was found.
 */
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
    /**
     * Warnings and ownershipBridge are ignored here, so a manifest holding only parse warnings
     * still counts as empty; blank SQL is treated like null.
     */
    val isEmpty: Boolean
        get() = schemaSql.isNullOrBlank() && seedSql.isNullOrBlank() &&
            buckets.isEmpty() && auth == null && functions.isEmpty()

    companion object {
        // True for the five known names at the root, for those names anywhere after a slash, or
        // for any path inside a supabase_functions folder.
        fun isSupabaseFile(path: String): Boolean {
            // Example: .\db\Supabase_Seed.sql becomes ./db/Supabase_Seed.sql, loses the ./ and is
            // lowercased to db/supabase_seed.sql, which matches the /supabase_seed.sql check
            // below.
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
            // Shared by every section below; a failing section appends one message here instead of
            // throwing, and the list is returned in the manifest.
            val warnings = mutableListOf<String>()

            val schema = findFile(files, "supabase_schema.sql")?.trim()?.ifBlank { null }
            val seed = findFile(files, "supabase_seed.sql")?.trim()?.ifBlank { null }

            val bucketsRaw = findFile(files, "supabase_buckets.json")
            // A malformed file yields a warning and an empty list rather than null, so the
            // reconcile step still runs on buckets found in code.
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
            // On failure auth is null, the same as a missing file; only the warning tells the two
            // apart.
            val auth = authRaw?.let {
                try { parseAuth(it) } catch (e: Exception) {
                    warnings += "supabase_auth.json: ${e.message ?: "invalid JSON"}"
                    null
                }
            }

            // One exception discards every function, including those found from folders, because
            // parseFunctions returns the list only at the end.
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
            // Throws JSONException when the text is not a JSON object; parse converts that into a
            // warning.
            val root = JSONObject(raw)
            // Providers are lowercased and trimmed, and empty ones are dropped: [" Google ", ""]
            // gives ["google"]. A missing key gives an empty list.
            val providers = root.optJSONArray("providers")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it, null)?.lowercase()?.trim() }
                    .filter { it.isNotEmpty() }
            } ?: emptyList()
            val siteUrl = root.optString("siteUrl").takeIf { it.isNotBlank() }
            // has() separates an absent key (null, unspecified) from an explicit false, which
            // optBoolean alone could not do.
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
            // Uses the Gson parser, not org.json; malformed text throws Gson's own exception,
            // which parse's catch of Exception still handles.
            val root = com.google.gson.JsonParser.parseString(raw)
            // Both accepted shapes end up as an Iterable of elements; any other top-level value,
            // such as a string or an object without buckets, is rejected.
            val arr: Iterable<com.google.gson.JsonElement> = when {
                root.isJsonArray -> root.asJsonArray
                root.isJsonObject && root.asJsonObject.has("buckets") ->
                    root.asJsonObject.getAsJsonArray("buckets")
                else -> throw JSONException(
                    "expected an array or { \"buckets\": [...] }")
            }
            // Entries that are not objects or have no name are skipped silently, but an exception
            // from a field conversion below, such as a non-numeric fileSizeLimit, propagates and
            // loses the whole list.
            return arr.mapNotNull { el ->
                if (!el.isJsonObject) return@mapNotNull null
                val o = el.asJsonObject
                // An explicit JSON null counts as missing. Example: {"name":" avatars
                // ","public":true} gives name avatars, isPublic true, and null size limit and MIME
                // types.
                val name = o.get("name")?.takeUnless { it.isJsonNull }?.asString?.trim()
                    ?: return@mapNotNull null
                // public defaults to false when it is missing or null; allowedMimeTypes stays null
                // unless its value is an array, so a string there is ignored rather than rejected.
                StorageBucket(
                    name = name,
                    isPublic = o.get("public")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
                    fileSizeLimit = o.get("fileSizeLimit")?.takeUnless { it.isJsonNull }?.let { j -> j.asLong },
                    allowedMimeTypes = o.get("allowedMimeTypes")?.takeUnless { it.isJsonNull }?.takeIf { it.isJsonArray }
                        ?.asJsonArray?.mapNotNull { it.asString },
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
            // Step one uses only paths: the function name is the first segment after
            // supabase_functions/, so app/supabase_functions/send-email/index.ts yields send-email
            // with that file's source.
            files.forEach { (path, content) ->
                val p = path.replace('\\', '/').removePrefix("./")
                if (!p.startsWith("supabase_functions/") && !p.contains("/supabase_functions/")) return@forEach
                val rest = p.substringAfter("supabase_functions/")
                val fnName = rest.substringBefore('/').trim()
                // The second operand contains no supabase_functions/ to cut, so it evaluates to
                // the whole string supabase_functions.json. A first segment with that name is
                // skipped, as is an empty one from a path like supabase_functions//x.
                if (fnName.isBlank() || fnName == "supabase_functions.json".substringAfter("supabase_functions/")) return@forEach
                // Only treat `<fnName>/index.ts` (or .js/.tsx) as an entrypoint.
                val entry = rest.substringAfter('/', "")
                if (entry.equals("index.ts", true) || entry.equals("index.js", true) ||
                    entry.equals("index.tsx", true)) {
                    // Default verifyJwt unless overridden by explicit config below.
                    byName[fnName] = EdgeFunctionSpec(fnName, content)
                }
            }

            // 2. Apply explicit overrides from supabase_functions.json (verifyJwt).
            val explicitVerifyJwt = mutableSetOf<String>()
            // A parse error here throws out of parseFunctions, and parse then drops every function
            // discovered in step one.
            val manifestRaw = findFile(files, "supabase_functions.json")
            if (manifestRaw != null) {
                val root = com.google.gson.JsonParser.parseString(manifestRaw)
                val arr: Iterable<com.google.gson.JsonElement> = when {
                    root.isJsonArray -> root.asJsonArray
                    root.isJsonObject && root.asJsonObject.has("functions") ->
                        root.asJsonObject.getAsJsonArray("functions")
                    else -> throw JSONException(
                        "expected an array or { \"functions\": [...] }")
                }
                for (el in arr) {
                    if (!el.isJsonObject) continue
                    val o = el.asJsonObject
                    val name = o.get("name")?.takeUnless { it.isJsonNull }?.asString?.trim() ?: continue
                    val verifyJwtEl = o.get("verifyJwt")?.takeUnless { it.isJsonNull }
                    // An entry without verifyJwt sets true but is not recorded as explicit, so
                    // step three may still switch it off.
                    val verifyJwt = verifyJwtEl?.asBoolean ?: true
                    // Names that appear only in the JSON, without a matching folder, are ignored;
                    // this config never creates a function.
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
            // Iterates a copied key list while values are replaced. Example: stripe-webhook
            // contains stripe and gets verifyJwt false unless its JSON entry set verifyJwt.
            // Matching is by substring, so reverify-code also matches verify.
            for (name in byName.keys.toList()) {
                if (name in explicitVerifyJwt) continue
                val n = name.lowercase()
                if (publicHints.any { n.contains(it) }) {
                    val spec = byName[name]
                    if (spec != null && spec.verifyJwt)
                        byName[name] = spec.copy(verifyJwt = false)
                }
            }

            // mutableMapOf keeps insertion order, so functions come out in the order their
            // entrypoints were first met in the file map.
            return byName.values.toList()
        }

        /** First file whose normalized path equals [path] or ends with "/[path]" (case-insensitive). */
        fun findFile(files: Map<String, String>, path: String): String? {
            // Returns the first match in the map's iteration order, so with two copies of a file
            // the earlier entry wins. The slash in the suffix test stops mysupabase_auth.json from
            // matching supabase_auth.json.
            for ((p, content) in files) {
                val norm = p.replace('\\', '/').removePrefix("./")
                if (norm.equals(path, ignoreCase = true) ||
                    norm.endsWith("/$path", ignoreCase = true)) return content
            }
            return null
        }
    }
}

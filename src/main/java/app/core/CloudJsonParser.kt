package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant

/**
 * Parses the cloud API's JSON bodies into the app's models. Missing or malformed values yield
 * null, empty or zero results instead of exceptions.
 */
object CloudJsonParser {

    /** A team id: 32 lowercase hex digits. */
    private val ID_REGEX = Regex("^[0-9a-f]{32}$")
    /** A SHA-256 digest: 64 lowercase hex digits. */
    private val SHA_REGEX = Regex("^[0-9a-f]{64}$")

    /** Store configuration, or null when the body is not an object with an `enabled` key. */
    fun parseStoreConfig(text: String?): CloudConfig? {
        // Blank text, malformed JSON or a top level that is not an object all return null before
        // any field is read.
        val obj = parseObject(text) ?: return null
        if (!obj.has("enabled")) return null
        val plans = parsePlans(obj)
        // Without a `buy.android` object every plan's availability is unknown, so the map is
        // empty; the other fields are read the same either way.
        val android = obj.getObject("buy")?.getObject("android") ?: return CloudConfig(
            enabled = obj.getBoolean("enabled"),
            plans = plans,
            packBytes = obj.getLong("packBytes"),
            availability = emptyMap(),
        )
        // A plan counts as available only for a primitive that Gson reads as true (a boolean true
        // or the string "true"); objects, arrays and JSON null give false.
        return CloudConfig(
            enabled = obj.getBoolean("enabled"),
            plans = plans,
            packBytes = obj.getLong("packBytes"),
            availability = android.entrySet().associate { (plan, value) -> plan to (value.isJsonPrimitive && value.asBoolean) },
        )
    }

    /** The app's file manifest, or null when the body is not an object with a `files` object. */
    fun parseFileManifest(text: String?): CloudAppContent? {
        val obj = parseObject(text) ?: return null
        val files = obj.getObject("files") ?: return null
        // The manifest is null when `app` is absent or not an object.
        val app = obj.getObject("app")?.let { toAppSummary(it) }
        // A JSON null `settings` is treated as absent, and `files` entries that are not objects
        // are skipped rather than failing the whole manifest.
        return CloudAppContent(
            manifest = app,
            settings = obj["settings"]?.takeIf { !it.isJsonNull },
            files = files.entrySet().mapNotNull { (path, value) ->
                if (!value.isJsonObject) return@mapNotNull null
                val file = value.asJsonObject
                // A missing `sha256` or `url` becomes an empty string and a missing `size` becomes
                // 0.
                CloudFile(
                    path = path,
                    sha256 = file.getString("sha256"),
                    size = file.getLong("size"),
                    url = file.getString("url"),
                )
            },
        )
    }

    /**
     * Builds the typed API error from an error response body. Falls back to `http_<status>` and a
     * generic message when `code` or `error` is missing; the parsed JSON is kept as payload.
     */
    fun parseApiError(status: Int, text: String?): ApiException2 {
        val obj = parseObject(text)
        // A blank code counts as missing, so `"code": ""` also yields `http_<status>`, for example
        // `http_503`.
        val code = obj?.getString("code").orEmpty().ifBlank { "http_$status" }
        val message = obj?.getString("error").orEmpty()
            .ifBlank { "Skyforge could not finish that. Please try again in a moment." }
        // The payload is null when the body is not a JSON object.
        return ApiException2(status = status, code = code, message = message, payload = obj)
    }

    /**
     * The account snapshot: identity, plan, limits, usage, the app list and the plan catalog.
     * Returns null when the body is not an object with a `user` object.
     */
    fun parseAccountState(text: String?): AccountInfo? {
        val o = parseObject(text) ?: return null
        // Without a user object the body is not an account state.
        val userObj = o.getObject("user") ?: return null
        // A missing `limits` or `usage` object leaves every counter at 0; only the apps limit
        // stays null.
        val limitsObj = o.getObject("limits")
        val usageObj = o.getObject("usage")
        // A blank name becomes null, and a blank plan falls back to "free".
        return AccountInfo(
            user = UserProfile(
                id = userObj.getString("id"),
                email = userObj.getString("email"),
                name = userObj.getString("name").takeIf { it.isNotBlank() },
            ),
            plan = o.getString("plan").ifBlank { "free" },
            limits = CloudLimits(
                // A missing or non-integer apps limit stays null.
                apps = limitsObj?.getIntOrNull("apps"),
                bytes = limitsObj?.getLong("bytes") ?: 0L,
                historyDays = limitsObj?.getInt("historyDays") ?: 0,
                domains = limitsObj?.getInt("domains") ?: 0,
            ),
            usage = UsageStats(
                bytes = usageObj?.getLong("bytes") ?: 0L,
                apps = usageObj?.getInt("apps") ?: 0,
                domains = usageObj?.getInt("domains") ?: 0,
            ),
            readOnly = o.getBoolean("readOnly"),
            readOnlyUntil = parseInstantMillis(o.getString("readOnlyUntil")),
            apps = o.getObjectList("apps").map { toAppSummary(it) },
            plans = parsePlans(o),
        )
    }

    /** The signed-in sessions; empty when the body is not an object. */
    fun parseSessions(text: String?): List<Session> {
        val o = parseObject(text) ?: return emptyList()
        // A missing `sessions` array gives an empty list, and non-object entries are dropped.
        return o.getObjectList("sessions").map {
            Session(
                id = it.getString("id"),
                platform = it.getString("platform"),
                label = it.getString("label").ifBlank { null },
                lastUsedAt = parseInstantMillis(it.getString("lastUsedAt")),
                current = it.getBoolean("current"),
            )
        }
    }

    /** The stored versions of an app; empty when the body is not an object. */
    fun parseVersions(text: String?): List<AppVersion2> {
        val o = parseObject(text) ?: return emptyList()
        return o.getObjectList("versions").map {
            // A missing id reads as 0, and a blank label becomes null.
            AppVersion2(
                id = it.getLong("id"),
                label = it.getString("label").ifBlank { null },
                sizeBytes = it.getLong("sizeBytes"),
                createdAt = parseInstantMillis(it.getString("createdAt")),
            )
        }
    }

    /**
     * Missing strings become empty and missing times become 0. `manifestSha` and `teamId` are kept
     * only in their exact lowercase-hex shape, otherwise they are null.
     */
    fun toAppSummary(o: JsonObject): CloudApp {
        val linkedId = o.getString("id")
        val localMobileApkId = o.getString("localId")
        val linkedName = o.getString("name")
        val cloudKind = o.getString("kind")
        val versionSizeBytes = o.getLong("sizeBytes")
        val updatedAt = parseInstantMillis(o.getString("updatedAt"))
        val lastOpenedAt = parseInstantMillis(o.getString("lastOpenedAt"))
        val removeAt = parseInstantMillis(o.getString("removeAt"))
        val warning = o.getString("warning").ifBlank { null }
        val readOnly = o.getBoolean("readOnly")
        return CloudApp(
            id = linkedId,
            localId = localMobileApkId,
            name = linkedName,
            kind = cloudKind,
            sizeBytes = versionSizeBytes,
            updatedAt = updatedAt,
            lastOpenedAt = lastOpenedAt,
            removeAt = removeAt,
            warning = warning,
            readOnly = readOnly,
            manifestSha = o.getString("manifestSha").takeIf { SHA_REGEX.matches(it) },
            teamId = o.getString("teamId").takeIf { ID_REGEX.matches(it) },
        )
    }

    /** ISO-8601 instant as epoch milliseconds; 0 when blank or unparsable. */
    fun parseInstantMillis(s: String?): Long {
        if (s.isNullOrBlank()) return 0
        // Text that Instant.parse rejects yields 0 instead of an exception.
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrDefault(0L)
    }

    /**
     * Objects, arrays and JSON null give ""; numbers and booleans come back as their text.
     */
    fun JsonObject.getString(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    /**
     * A non-numeric string or a boolean makes asLong throw, and the result is then 0.
     */
    fun JsonObject.getLong(k: String): Long = runCatching { get(k)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L }.getOrDefault(0)
    /**
     * Values outside the Int range wrap: 4294967297 becomes 1.
     */
    fun JsonObject.getInt(k: String): Int = getLong(k).toInt()
    /**
     * Only a real JSON boolean counts; the string "true" gives false.
     */
    fun JsonObject.getBoolean(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true
    // An absent, non-primitive or non-integer value yields null.
    fun JsonObject.getIntOrNull(k: String): Int? = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
    fun JsonObject.getObject(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
    /**
     * Non-object elements are dropped, so the list can be shorter than the array.
     */
    fun JsonObject.getObjectList(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

    fun parseObject(text: String?): JsonObject? {
        if (text.isNullOrBlank()) return null
        return runCatching { JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
    }

    /**
     * Non-object plan entries are skipped. The label falls back to the key, apps and
     * removeAfterDays are null when missing, and other counts are 0.
     */
    fun parsePlans(obj: JsonObject?): Map<String, CloudPlanInfo> =
        obj?.getObject("plans")?.entrySet()?.mapNotNull { (key, value) ->
            if (!value.isJsonObject) return@mapNotNull null
            val plan = value.asJsonObject
            key to CloudPlanInfo(
                id = key,
                label = plan.getString("label").ifBlank { key },
                apps = plan.getIntOrNull("apps"),
                bytes = plan.getLong("bytes"),
                historyDays = plan.getInt("historyDays"),
                removeAfterDays = plan.getIntOrNull("removeAfterDays"),
                domains = plan.getInt("domains"),
                teams = plan.getInt("teams"),
                teamMembers = plan.getInt("teamMembers"),
            )
        }
            ?.toMap() ?: emptyMap()
}

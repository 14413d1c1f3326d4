/*
 * Wraps a push backend's HTTP API for an Android app: registering apps and their Firebase files,
 * scheduling and editing sends, automations, in-app campaigns and their statistics. Every suspend
 * operation switches to Dispatchers.IO. The network ones go through postJson or getJson, which
 * attach the account id read from LocalStorageManager, exchange JSON, and turn non-2xx or non-JSON
 * replies into PushException. Replies are mapped into the nested data classes by the read helpers
 * at the end, which fall back to empty strings, zeros or null when a key is missing or JSON null.
 * Audience and the payload functions convert between those models and the JSON blobs the server
 * stores, writing only the values that differ from their defaults.
 */
package app.core

import android.content.Context
import android.net.Uri
import com.dorletec.generator.data.LocalStorageManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Client for the AppMint Push service: apps, sends, automations and in-app campaigns.
 */
object AppMintPushClient {

    /** Push backend base URL. */
    fun getBaseUrl(): String = ApiConfig.pushBaseUrl

    /**
     * Thrown by postJson and getJson for non-JSON bodies and non-2xx replies, and by the file
     * readers for unusable picks. I/O errors raised by HttpURLConnection itself are not wrapped
     * and reach the caller as they are.
     */
    class PushException(message: String) : Exception(message)

    /**
     * Message for a response whose body is not JSON. The raw body is collapsed to
     * one line and cut to 80 characters before it is shown.
     */
    private fun formatServiceError(code: Int, body: String): String {
        /**
         * Whitespace runs, including newlines, become single spaces before the cut. For example,
         * an HTML error page "<html>\n  <body>Bad gateway" becomes "<html> <body>Bad gateway", and
         * anything past 80 characters is dropped.
         */
        val detail = body.trim()
            .replace(Regex("\\s+"), " ")
            .take(80)
        /**
         * An empty or all-blank body leaves out the quoted part, so a 502 with no body reads
         * "(HTTP 502)".
         */
        val detailSuffix = if (detail.isNotEmpty()) ", \"$detail\"" else ""
        return "AppMint Push service is unavailable right now (HTTP $code$detailSuffix). " +
            "This is on AppMint's side — please try again in a few minutes, and " +
            "contact support with this message if it keeps happening."
    }

    /** Account id sent as userId with every request. */
    fun getUserId(ctx: Context): String =
        LocalStorageManager(ctx).appMintUserId

    // ── HTTP plumbing ─────────────────────────────────────────────────────────

    internal fun postJson(ctx: Context, path: String, body: JsonObject): JsonObject {
        // The caller's JsonObject is changed in place, and addProperty replaces any userId it
        // already held. Callers that pass a fresh JsonObject() still send a body of just
        // {"userId": ...}.
        body.addProperty("userId", getUserId(ctx))
        // Posts get 30 s to connect and 60 s to read, longer than the 20 s/20 s used for GETs.
        val conn = (URL(getBaseUrl() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30000
            readTimeout = 60000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request and ends the output phase.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Only 2xx counts as success. On any other code the body comes from errorStream, which
            // can be null; the safe calls and orEmpty turn that case into "".
            val ok = conn.responseCode in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The reply is parsed before the status is checked, so success and error bodies alike
            // must be a JSON object. An empty body parses to JSON null, fails asJsonObject, and is
            // reported through formatServiceError even when the status is 2xx.
            val json = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                // Body is not JSON: report a service error instead of the raw text.
                throw PushException(formatServiceError(conn.responseCode, text))
            }
            // A JSON error body is turned into text by errorMessage, so the server's detail or
            // error code wins over a bare status code.
            if (!ok) throw PushException(errorMessage(json, conn.responseCode))
            return json
        } finally {
            // Runs on success and on every throw above, so the connection is released whichever
            // path ends the call.
            conn.disconnect()
        }
    }

    /**
     * Gives other code in the module GET access with the same userId handling and error mapping.
     */
    internal fun fetchJson(ctx: Context, path: String): JsonObject = getJson(ctx, path)

    private fun getJson(ctx: Context, pathAndQuery: String): JsonObject {
        // The userId parameter is appended to whatever query string the caller built.
        // "/api/push/sends?packageName=a" gets "&userId=…", while "/api/push/apps" gets
        // "?userId=…".
        val sep = if (pathAndQuery.contains('?')) "&" else "?"
        // Only the userId is encoded here. Callers must encode their own query values before
        // passing the path.
        val url = getBaseUrl() + pathAndQuery + "${sep}userId=" + URLEncoder.encode(getUserId(ctx), "UTF-8")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 20000
        }
        try {
            // Reading responseCode is what sends the GET; there is no body to write first.
            val ok = conn.responseCode in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                throw PushException(formatServiceError(conn.responseCode, text))
            }
            if (!ok) throw PushException(errorMessage(json, conn.responseCode))
            return json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Resolves an error message in order. A non-blank "detail" string is returned as is. Otherwise
     * a known "error" code is mapped to fixed text, and anything else becomes "Push request failed
     * (<code>)". For example, {"error":"daily_cap"} gives the daily-limit text,
     * {"detail":"x","error":"daily_cap"} gives "x", and {} with status 500 gives "Push request
     * failed (500)".
     */
    private fun errorMessage(json: JsonObject, code: Int): String {
        // JSON null is treated like a missing key, so {"detail":null} falls through to the
        // error-code mapping.
        val detail = json.get("detail")?.let { if (it.isJsonNull) null else it.asString }
        if (!detail.isNullOrBlank()) return detail
        return when (json.get("error")?.let { if (it.isJsonNull) null else it.asString }) {
            "firebase_required" -> "Upload your own google-services.json in the wizard's Push Notifications card."
            "invalid_key" -> "That Firebase service-account key was rejected."
            "no_credentials" -> "Upload this app's Firebase service-account key first."
            "daily_cap" -> "Daily notification limit reached for this app."
            "push_paused" -> "Notifications are temporarily paused. Try again later."
            "app_not_registered" -> "This app was not built with AppMint Push enabled."
            "not_your_firebase" -> "That google-services.json is not from your Firebase project."
            "package_taken" -> "This package name is already registered for push by another account."
            "not_your_app" -> "This app belongs to another account."
            else -> "Push request failed ($code)"
        }
    }

    // ── Models ────────────────────────────────────────────────────────────────

    data class PushApp(
        val packageName: String,
        val appName: String,
        val projectId: String,
        val hasCredentials: Boolean,
        val devices: Reach,
        val capPerDay: Int,
    )

    /**
     * Device counts for one app; listApps fills each with 0 when the server omits it.
     */
    data class Reach(val phones: Int, val notificationsOff: Int, val active30: Int)

    /** A custom-tag filter on the push audience. `is`/`not` rules carry a value. */
    data class TagRule(val key: String, val op: String = "is", val value: String = "")

    /** Audience targeting. An empty audience targets everyone and is sent as no audience at all. */
    data class Audience(
        val countries: List<String> = emptyList(),
        val languages: List<String> = emptyList(),
        val appVersions: List<String> = emptyList(),
        val sdkMin: Int? = null,
        val sdkMax: Int? = null,
        val activeDays: Int? = null,
        val inactiveDays: Int? = null,
        val users: List<String> = emptyList(),
        val tags: List<TagRule> = emptyList(),
        val notifOn: Boolean = false,
        val notifOff: Boolean = false,
    ) {
        /**
         * Relies on data-class equality with an all-default instance. Any non-empty list, any set
         * number or either notif flag makes it false.
         */
        val isDefault: Boolean get() = this == Audience()

        /**
         * Returns null for the default audience so callers can leave the "audience" key out
         * entirely. Otherwise only the dimensions that are set are written. For example,
         * Audience(countries = listOf("DE"), sdkMin = 26) becomes
         * {"countries":["DE"],"sdkMin":26}.
         */
        fun toJson(): JsonObject? {
            if (isDefault) return null
            val o = JsonObject()
            fun strings(key: String, values: List<String>) {
                // Empty lists are skipped rather than sent as [], keeping the blob limited to the
                // dimensions in use.
                if (values.isNotEmpty()) o.add(key, JsonArray().also { arr -> values.forEach { arr.add(it) } })
            }
            strings("countries", countries)
            strings("languages", languages)
            strings("appVersions", appVersions)
            strings("users", users)
            // Null bounds are omitted. A value of 0 is still written, because only null means
            // unset.
            sdkMin?.let { o.addProperty("sdkMin", it) }
            sdkMax?.let { o.addProperty("sdkMax", it) }
            activeDays?.let { o.addProperty("activeDays", it) }
            inactiveDays?.let { o.addProperty("inactiveDays", it) }
            if (tags.isNotEmpty()) {
                o.add("tags", JsonArray().also { arr ->
                    tags.forEach { t ->
                        val rule = JsonObject()
                        rule.addProperty("key", t.key)
                        rule.addProperty("op", t.op)
                        // Only the "is" and "not" ops carry a value. TagRule("plan", "not",
                        // "free") gives {"key":"plan","op":"not","value":"free"}, while any other
                        // op is sent with just key and op.
                        if (t.op == "is" || t.op == "not") rule.addProperty("value", t.value)
                        arr.add(rule)
                    }
                })
            }
            // The flags are written only when true; false and missing mean the same thing to
            // fromJson.
            if (notifOn) o.addProperty("notifOn", true)
            if (notifOff) o.addProperty("notifOff", true)
            return o
        }

        companion object {
            /**
             * Inverse of toJson. A null blob yields the default audience, which matches toJson
             * returning null for it.
             */
            fun fromJson(json: JsonObject?): Audience {
                if (json == null) return Audience()
                fun strings(key: String): List<String> {
                    val el = json.get(key)
                    if (el == null || !el.isJsonArray) return emptyList()
                    // JSON nulls are dropped and blank strings are filtered out, so ["DE", "",
                    // null] reads back as ["DE"].
                    return el.asJsonArray?.mapNotNull { it.let { v -> if (v.isJsonNull) null else v.asString } }?.filter { it.isNotBlank() } ?: emptyList()
                }
                fun int(key: String): Int? {
                    val el = json.get(key)
                    // A value that cannot be read as an int becomes null through runCatching
                    // instead of throwing, so the bound is treated as unset.
                    return if (el == null || el.isJsonNull) null else runCatching { el.asInt }.getOrNull()
                }
                fun tags(): List<TagRule> {
                    val el = json.get("tags")
                    if (el == null || !el.isJsonArray) return emptyList()
                    return el.asJsonArray?.mapNotNull { e ->
                        if (!e.isJsonObject) return@mapNotNull null
                        val o = e.asJsonObject ?: return@mapNotNull null
                        // Rules without a usable key are dropped, since a tag filter needs one.
                        val key = o.get("key")?.let { if (it.isJsonNull) null else it.asString }.orEmpty()
                        // An op missing from the rule falls back to "is", the same default as
                        // TagRule. A missing value becomes "".
                        if (key.isEmpty()) return@mapNotNull null
                        TagRule(
                            key = key,
                            op = o.get("op")?.let { if (it.isJsonNull) null else it.asString } ?: "is",
                            value = o.get("value")?.let { if (it.isJsonNull) null else it.asString }.orEmpty(),
                        )
                    } ?: emptyList()
                }
                // Each notif flag is true only when the key holds JSON true; missing, null or
                // false all read as false.
                return Audience(
                    countries = strings("countries"),
                    languages = strings("languages"),
                    appVersions = strings("appVersions"),
                    sdkMin = int("sdkMin"),
                    sdkMax = int("sdkMax"),
                    activeDays = int("activeDays"),
                    inactiveDays = int("inactiveDays"),
                    users = strings("users"),
                    tags = tags(),
                    notifOn = json.get("notifOn")?.let { if (it.isJsonNull) null else it.asBoolean } == true,
                    notifOff = json.get("notifOff")?.let { if (it.isJsonNull) null else it.asBoolean } == true,
                )
            }
        }
    }

    /** What the audience picker shows: the distinct dimension values seen for a project. */
    data class AudienceOptions(
        val countries: List<KeyCount>,
        val languages: List<KeyCount>,
        val appVersions: List<KeyCount>,
        val tags: List<KeyCount>,
        val withUserId: Int,
    )

    /** An A/B variant's numbers plus the auto-winner decision. */
    data class AbTest(
        val metric: String,
        val testPercent: Int,
        val decideAt: Long,
        val winner: String,
        val rateA: Double,
        val rateB: Double,
        val variantTitle: String,
        val variantBody: String,
        val variantImageUrl: String,
        val variantLink: String,
        val statsB: SendStats?,
        val deliveryB: Delivery?,
    )

    /**
     * Result of fetchAudienceCount: the number of matching phones and the server's text summary of
     * the audience, "" when absent.
     */
    data class AudienceCount(val phones: Int, val audienceText: String)

    /**
     * Delivery counters for one send, built by parseDelivery with 0 for any missing count and ""
     * for a missing lastError.
     */
    data class Delivery(
        val targeted: Int,
        val accepted: Int,
        val failed: Int,
        val removed: Int,
        val pending: Int,
        val lastError: String,
        val capped: Int,
    )

    /**
     * Everything after createdAt has a default, so InAppCampaign.toPushPayload can build one from
     * only the fields that toPushPayload reads.
     */
    data class PushSend(
        val id: String,
        val packageName: String,
        val title: String,
        val body: String,
        val imageUrl: String,
        val link: String,
        val surface: String,
        val status: String,
        val scheduledAt: Long,
        val sentAt: Long,
        val createdAt: Long,
        val design: JsonObject? = null,
        val stats: SendStats? = null,
        val failReason: String = "",
        val delivery: Delivery? = null,
        val audience: JsonObject? = null,
        val audienceText: String = "",
        val localTime: String = "",
        val localDate: String = "",
        // Set when this send is an A/B test: the variant's numbers + the auto-winner.
        val ab: AbTest? = null,
    )

    /**
     * Rates are taken as the server sends them; nothing here derives them from the counts.
     */
    data class SendStats(
        val received: Int,
        val blocked: Int,
        val opened: Int,
        val clicked: Int,
        val openRate: Double,
        val clickRate: Double,
        val blockedRate: Double,
    )

    /**
     * Filled by readKeyCounts from elements shaped {"key":…, "n":…}.
     */
    data class KeyCount(val key: String, val count: Int)

    /**
     * One day of a stats series; parseStatsReport requires all four fields in each point.
     */
    data class DayPoint(val day: String, val received: Int, val opened: Int, val clicked: Int)

    /**
     * campaigns is 1 when the server leaves it out, as in single-send stats.
     */
    data class StatsReport(
        val days: Int,
        val campaigns: Int,
        val totals: SendStats,
        val countries: List<KeyCount>,
        val android: List<KeyCount>,
        val buttons: List<KeyCount>,
        val series: List<DayPoint>,
    )

    // ── Operations (all require appMintUserId to be set) ──────────────────────

    suspend fun listApps(ctx: Context): List<PushApp> = withContext(Dispatchers.IO) {
        // A reply without an "apps" array yields an empty list instead of an error.
        val apps = getJson(ctx, "/api/push/apps").getAsJsonArray("apps") ?: return@withContext emptyList()
        apps.map { el ->
            val a = el.asJsonObject
            // packageName, appName and projectId have no fallback, so an app missing any of them
            // makes the whole call throw. The other fields default to false or 0.
            PushApp(
                packageName = a.get("packageName").asString,
                appName = a.get("appName").asString,
                projectId = a.get("projectId").asString,
                hasCredentials = a.get("hasCredentials")?.asBoolean == true,
                devices = a.getAsJsonObject("devices")?.let {
                    // Each count falls back to 0 on its own; a missing devices object gives
                    // Reach(0, 0, 0).
                    Reach(
                        phones = it.get("phones")?.asInt ?: 0,
                        notificationsOff = it.get("notificationsOff")?.asInt ?: 0,
                        active30 = it.get("active30")?.asInt ?: 0,
                    )
                } ?: Reach(0, 0, 0),
                capPerDay = a.get("capPerDay")?.asInt ?: 0,
            )
        }
    }

    /**
     * Sends the full google-services.json text, usually the string returned by readFirebaseFile.
     */
    suspend fun registerApp(ctx: Context, packageName: String, appName: String, googleServicesJson: String): Boolean = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("packageName", packageName)
            addProperty("appName", appName)
            addProperty("googleServicesJson", googleServicesJson)
        }
        // The returned flag is the server's "credentials" value. It is false when the key is
        // missing or null, and true only when the server reports true.
        val r = postJson(ctx, "/api/push/apps/register", body)
        val creds = r.get("credentials")
        creds != null && !creds.isJsonNull && creds.asBoolean
    }

    /** Upload the Firebase service-account key picked at [uri]; returns its project id. */
    suspend fun uploadCredentials(ctx: Context, packageName: String, uri: Uri): String = withContext(Dispatchers.IO) {
        // A pick that cannot be opened or holds only whitespace is rejected here, before any
        // network call.
        val serviceAccountJson = readUriText(ctx, uri)
            ?: throw PushException("Service-account key file was empty or unreadable.")
        val body = JsonObject().apply {
            addProperty("packageName", packageName)
            addProperty("serviceAccountJson", serviceAccountJson)
        }
        // Returns "projectId" from the reply, or "" when the server leaves it out.
        readString(postJson(ctx, "/api/push/apps/credentials", body), "projectId")
    }

    /** Read and check the google-services.json picked at [uri]; returns its text. */
    suspend fun readFirebaseFile(ctx: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // Only shape is checked here; nothing is sent to the server. Text that is not a JSON
        // object makes the parser throw its own exception, not PushException.
        val text = readUriText(ctx, uri) ?: throw PushException("Firebase setup file was empty or unreadable.")
        val json = JsonParser.parseString(text).asJsonObject
        // project_id is read from "project_info" when that object exists. Otherwise it is read
        // from the top level.
        val project = json.getAsJsonObject("project_info") ?: json
        val projectId = project.get("project_id")?.let { if (it.isJsonNull) null else it.asString }.orEmpty()
        // Both checks must pass: a non-blank project id and a top-level "client" array. A file
        // missing either gets the same message.
        val hasClient = json.get("client")?.isJsonArray == true
        if (projectId.isBlank() || !hasClient) {
            throw PushException("Use the google-services.json file from the Firebase project that owns this app.")
        }
        // Returns the text exactly as read, not re-serialized, so the server receives the file as
        // the user picked it.
        text
    }

    /**
     * Returns null when the resolver gives no stream or the content is blank. Both callers turn
     * that null into a PushException.
     */
    private fun readUriText(ctx: Context, uri: Uri): String? =
        ctx.contentResolver.openInputStream(uri)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?.takeIf { it.isNotBlank() }

    /**
     * With no packageName the query is left off, so getJson starts the userId parameter with "?".
     */
    suspend fun listSends(ctx: Context, packageName: String? = null): List<PushSend> = withContext(Dispatchers.IO) {
        val path = if (packageName == null) "/api/push/sends"
        else "/api/push/sends?packageName=" + URLEncoder.encode(packageName, "UTF-8")
        // A missing "sends" array gives an empty list. Each element must be a JSON object.
        getJson(ctx, path).getAsJsonArray("sends")?.map { pushSendFromJson(it.asJsonObject) } ?: emptyList()
    }

    /** Create a send for the app. */
    suspend fun scheduleSend(
        ctx: Context,
        packageName: String,
        title: String,
        body: String,
        imageUrl: String,
        link: String,
        scheduleAt: Long,
        surface: String,
        design: JsonObject?,
        audience: JsonObject?,
        localTime: String,
        localDate: String,
        ab: JsonObject?,
    ): PushSend = withContext(Dispatchers.IO) {
        // imageUrl and link are always sent, even when empty. design, audience, localTime,
        // localDate and ab are sent only when given.
        val req = JsonObject().apply {
            addProperty("packageName", packageName)
            addProperty("title", title)
            addProperty("body", body)
            addProperty("imageUrl", imageUrl)
            addProperty("link", link)
            addProperty("surface", surface)
            addProperty("scheduleAt", scheduleAt)
            design?.let { add("design", it) }
            audience?.let { add("audience", it) }
            // Per-user delivery time ("HH:MM" in the user's own local time) and the last allowed date.
            if (localTime.isNotEmpty()) addProperty("localTime", localTime)
            if (localDate.isNotEmpty()) addProperty("localDate", localDate)
            ab?.let { add("ab", it) }
        }
        // The reply is the created send. It is parsed with pushSendFromJson, so the server's id,
        // status and stats reach the caller.
        pushSendFromJson(postJson(ctx, "/api/push/sends", req).asJsonObject)
    }

    /** Update a send that already exists. */
    suspend fun updateSend(
        ctx: Context,
        sendId: String,
        title: String,
        body: String,
        imageUrl: String,
        link: String,
        scheduleAt: Long?,
        surface: String,
        design: JsonObject?,
        audience: JsonObject?,
    ): Unit = withContext(Dispatchers.IO) {
        // The request carries "id" rather than "packageName"; the send to update is chosen by id.
        val req = JsonObject().apply {
            addProperty("id", sendId)
            addProperty("title", title)
            addProperty("body", body)
            addProperty("imageUrl", imageUrl)
            addProperty("link", link)
            addProperty("surface", surface)
            // A null scheduleAt leaves the key out of the request.
            scheduleAt?.let { addProperty("scheduleAt", it) }
            design?.let { add("design", it) }
            audience?.let { add("audience", it) }
        }
        // The reply body is discarded; success is the absence of a PushException.
        postJson(ctx, "/api/push/sends/update", req)
    }

    suspend fun cancelSend(ctx: Context, sendId: String): Unit = withContext(Dispatchers.IO) {
        // The send id goes straight into the path, and the body carries only the userId that
        // postJson adds.
        postJson(ctx, "/api/push/sends/$sendId/cancel", JsonObject())
    }

    /** Stats for a single send. */
    suspend fun fetchSendStats(ctx: Context, sendId: String): StatsReport = withContext(Dispatchers.IO) {
        // Same parsing as the per-app report. When the server sends no "campaigns", the report
        // shows 1.
        parseStatsReport(getJson(ctx, "/api/push/sends/$sendId/stats"))
    }

    /** Aggregate stats for an app over the last [days] days. */
    suspend fun fetchStatsReport(ctx: Context, packageName: String, days: Int): StatsReport =
        withContext(Dispatchers.IO) {
            // days is passed through as given; the range of days the server accepts is not checked
            // here.
            parseStatsReport(getJson(ctx, "/api/push/stats?packageName=${packageName}&days=$days"))
        }

    /**
     * A null audience is left out of the request, the same form Audience.toJson uses for the
     * default audience.
     */
    suspend fun fetchAudienceCount(ctx: Context, packageName: String, audience: JsonObject?): AudienceCount = withContext(Dispatchers.IO) {
        val req = JsonObject().apply {
            addProperty("packageName", packageName)
            audience?.let { add("audience", it) }
        }
        val r = postJson(ctx, "/api/push/apps/audience-count", req)
        // Missing phones count as 0 and a missing summary as "".
        AudienceCount(
            phones = r.get("phones")?.asInt ?: 0,
            audienceText = r.get("audienceText")?.let { if (it.isJsonNull) null else it.asString }.orEmpty(),
        )
    }

    /**
     * The package name is encoded into the query; getJson then appends userId with "&".
     */
    suspend fun fetchAudienceOptions(ctx: Context, packageName: String): AudienceOptions = withContext(Dispatchers.IO) {
        val r = getJson(ctx, "/api/push/apps/audience-options?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
        // Each list is read from {"key","n"} elements. withUserId falls back to 0.
        AudienceOptions(
            countries = readKeyCounts(r, "countries"),
            languages = readKeyCounts(r, "languages"),
            appVersions = readKeyCounts(r, "appVersions"),
            tags = readKeyCounts(r, "tags"),
            withUserId = readIntValue(r, "withUserId"),
        )
    }

    /**
     * Like cancelSend: id in the path, body holding only the userId.
     */
    suspend fun deleteSend(ctx: Context, sendId: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/sends/$sendId/delete", JsonObject())
    }

    /**
     * Identifies the app by packageName in the body, not by path.
     */
    suspend fun deleteApp(ctx: Context, packageName: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/apps/delete", JsonObject().apply { addProperty("packageName", packageName) })
    }

    /** Set the app's daily notification cap; returns the cap the server stored. */
    suspend fun setDailyCap(ctx: Context, packageName: String, capPerDay: Int): Int = withContext(Dispatchers.IO) {
        val req = JsonObject().apply {
            addProperty("packageName", packageName)
            addProperty("capPerDay", capPerDay)
        }
        // If the reply has no "capPerDay", the requested value is returned instead.
        postJson(ctx, "/api/push/apps/cap", req).get("capPerDay")?.asInt ?: capPerDay
    }
    // ── Automations ───────────────────────────────────────────────────────────
    // A trigger-based send:

    data class Automation(
        val id: String,
        val packageName: String,
        val name: String,
        val kind: String,
        val trigger: JsonObject,
        val title: String,
        val body: String,
        val imageUrl: String,
        val link: String,
        val surface: String,
        val design: JsonObject?,
        val audience: JsonObject?,
        val enabled: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val audienceText: String,
        val stats: SendStats?,
        val delivery: AutoDelivery?,
    )

    /**
     * Counters for an automation; a missing counter reads as 0.
     */
    data class AutoDelivery(val sent: Int, val accepted: Int, val failed: Int, val removed: Int, val capped: Int)

    /**
     * A missing "automations" array gives an empty list.
     */
    suspend fun listAutomations(ctx: Context, packageName: String): List<Automation> = withContext(Dispatchers.IO) {
        getJson(ctx, "/api/push/automations?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
            .getAsJsonArray("automations")?.map { automationFromJson(it.asJsonObject) } ?: emptyList()
    }

    /** Create or update an automation; returns its id. */
    suspend fun saveAutomation(
        ctx: Context,
        packageName: String,
        id: String,
        name: String,
        kind: String,
        trigger: JsonObject,
        message: JsonObject,
        audience: JsonObject?,
        enabled: Boolean,
    ): String = withContext(Dispatchers.IO) {
        // The message content goes in as one "message" object here, whereas Automation holds the
        // same content as flat fields when read back.
        val req = JsonObject().apply {
            addProperty("packageName", packageName)
            // An empty id leaves the key out, which asks the server to create a new automation. A
            // non-empty id targets an existing one.
            if (id.isNotEmpty()) addProperty("id", id)
            addProperty("name", name)
            addProperty("kind", kind)
            add("trigger", trigger)
            add("message", message)
            audience?.let { add("audience", it) }
            addProperty("enabled", enabled)
        }
        // The id comes from the reply; "" if the server omits it.
        readString(postJson(ctx, "/api/push/automations", req), "id")
    }

    /**
     * Toggles only the enabled flag, leaving the rest of the automation as it is.
     */
    suspend fun setAutomationEnabled(ctx: Context, id: String, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        val req = JsonObject().apply {
            addProperty("id", id)
            addProperty("enabled", enabled)
        }
        postJson(ctx, "/api/push/automations/enabled", req)
    }

    /**
     * Id in the path, body holding only the userId.
     */
    suspend fun deleteAutomation(ctx: Context, id: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/automations/$id/delete", JsonObject())
    }

    /**
     * Survey results of an in-app campaign. kind selects between the star average and the NPS
     * score in summaryText.
     */
    data class Answers(
        val kind: String,
        val count: Int,
        val average: Double,
        val score: Int,
        val promoters: Int,
        val passives: Int,
        val detractors: Int,
        /** Answer value -> how many gave it. */
        val distribution: Map<Int, Int>,
    ) {
        /**
         * Cases are checked in order, so zero answers wins over kind.
         */
        val summaryText: String get() = when {
            count == 0 -> "No answers yet"
            // The average is rounded to one decimal with the default locale, so 4.26 with 3
            // answers gives "★ 4.3 average · 3 answers", or "4,3" under a comma locale.
            kind == "stars" -> "★ ${"%.1f".format(average)} average · $count answer${if (count == 1) "" else "s"}"
            else -> "NPS ${if (score > 0) "+$score" else "$score"} · $count answer${if (count == 1) "" else "s"}"
        }

        companion object {
            /**
             * Returns null only for a missing object. Every field inside falls back to 0, 0.0 or
             * "".
             */
            fun fromJson(j: JsonObject?): Answers? {
                if (j == null) return null
                // Keys that are not numbers are dropped.
                val dist = j.getAsJsonObject("distribution")?.entrySet()
                    ?.associate { (k, v) -> (k.toIntOrNull() ?: -1) to (if (v.isJsonNull) 0 else v.asInt) }
                    ?.filterKeys { it >= 0 } ?: emptyMap()
                // Missing or null numbers read as 0 through this helper.
                fun n(k: String) = j.get(k)?.let { if (it.isJsonNull) null else it.asInt } ?: 0
                return Answers(
                    kind = j.get("kind")?.let { if (it.isJsonNull) null else it.asString } ?: "",
                    count = n("count"),
                    average = j.get("average")?.let { if (it.isJsonNull) null else it.asDouble } ?: 0.0,
                    score = n("score"),
                    promoters = n("promoters"),
                    passives = n("passives"),
                    detractors = n("detractors"),
                    distribution = dist,
                )
            }
        }
    }

    /**
     * An in-app message as stored by the server, plus its counters. trigger and frequency are
     * never null because the parser substitutes an empty object.
     */
    data class InAppCampaign(
        val id: String,
        val packageName: String,
        val name: String,
        val enabled: Boolean,
        val title: String,
        val body: String,
        val imageUrl: String,
        val link: String,
        val design: JsonObject?,
        val trigger: JsonObject,
        val audience: JsonObject?,
        val audienceText: String,
        val frequency: JsonObject,
        val startsAt: Long,
        val endsAt: Long,
        val priority: Int,
        val createdAt: Long,
        val updatedAt: Long,
        val shown: Int,
        val clicked: Int,
        val dismissed: Int,
        val clickRate: Double,
        val template: String = "",
        val answers: Answers? = null,
    ) {
        /**
         * Reuses the shared design parser by wrapping the campaign as a PushSend with surface
         * "inapp". The status "sent" and the zero times are fixed values that toPushPayload does
         * not read.
         */
        fun toPushPayload(): PushSpec = AppMintPushClient.toPushPayload(
            PushSend(
                id = id,
                packageName = packageName,
                title = title,
                body = body,
                imageUrl = imageUrl,
                link = link,
                surface = "inapp",
                status = "sent",
                scheduledAt = 0L,
                sentAt = 0L,
                createdAt = createdAt,
                design = design,
            ),
        )
    }

    /**
     * One day of an in-app campaign; fetchInAppDays fills missing counters with 0.
     */
    data class InAppDay(val day: String, val shown: Int, val clicked: Int, val dismissed: Int, val answered: Int)

    /**
     * A missing "campaigns" array gives an empty list.
     */
    suspend fun listInAppCampaigns(ctx: Context, packageName: String): List<InAppCampaign> = withContext(Dispatchers.IO) {
        getJson(ctx, "/api/push/inapp?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
            .getAsJsonArray("campaigns")?.map { inAppCampaignFromJson(it.asJsonObject) } ?: emptyList()
    }

    /** Create or update an in-app campaign; returns its id. */
    suspend fun saveInAppCampaign(
        ctx: Context,
        packageName: String,
        id: String,
        name: String,
        title: String,
        body: String,
        imageUrl: String,
        link: String,
        design: JsonObject?,
        trigger: JsonObject,
        audience: JsonObject?,
        frequency: JsonObject,
        startsAt: Long,
        endsAt: Long,
        priority: Int,
        enabled: Boolean,
        template: String,
    ): String = withContext(Dispatchers.IO) {
        // title, body, imageUrl, link, frequency, startsAt, endsAt, priority and template are
        // always sent. design and audience are sent only when given.
        val req = JsonObject().apply {
            addProperty("packageName", packageName)
            // As with automations, an empty id creates a campaign and a non-empty id updates one.
            if (id.isNotEmpty()) addProperty("id", id)
            addProperty("name", name)
            addProperty("title", title)
            addProperty("body", body)
            addProperty("imageUrl", imageUrl)
            addProperty("link", link)
            design?.let { add("design", it) }
            add("trigger", trigger)
            audience?.let { add("audience", it) }
            add("frequency", frequency)
            addProperty("startsAt", startsAt)
            addProperty("endsAt", endsAt)
            addProperty("priority", priority)
            addProperty("enabled", enabled)
            addProperty("template", template)
        }
        // Returns the id from the reply, or "" if absent.
        readString(postJson(ctx, "/api/push/inapp", req), "id")
    }

    suspend fun deleteInAppCampaign(ctx: Context, id: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/inapp/$id/delete", JsonObject())
    }

    /** Per-day numbers of one in-app campaign over the last [days] days. */
    suspend fun fetchInAppDays(ctx: Context, id: String, days: Int): List<InAppDay> = withContext(Dispatchers.IO) {
        // The campaign id goes into the path as given. A missing series gives an empty list, and
        // each point's missing fields read as "" or 0.
        getJson(ctx, "/api/push/inapp/$id/days?days=$days").getAsJsonArray("series")?.map {
            val d = it.asJsonObject
            InAppDay(
                day = readString(d, "day"),
                shown = readIntValue(d, "shown"),
                clicked = readIntValue(d, "clicked"),
                dismissed = readIntValue(d, "dismissed"),
                answered = readIntValue(d, "answered"),
            )
        } ?: emptyList()
    }

    // ── Push payload JSON ────────────────────────────────────────────────────

    /** Rebuild the structured push payload from a stored design blob. */
    fun toPushPayload(send: PushSend): PushSpec {
        // A send without a design blob yields the defaults listed below.
        val d = send.design
        // Missing design keys fall back to "", false, 0 or empty lists. Three do not: sound
        // defaults to true, progress to -1 (no bar), and quiet is true only when the design's
        // "priority" is "quiet". pushPayloadToJson writes the same keys back under the same
        // defaults.
        return PushSpec(
            id = send.id,
            title = send.title,
            body = send.body,
            imageUrl = send.imageUrl,
            link = send.link,
            surface = send.surface,
            template = readStringOrEmpty(d, "template"),
            accent = readStringOrEmpty(d, "accent"),
            iconUrl = readStringOrEmpty(d, "iconUrl"),
            buttons = d?.getAsJsonArray("buttons")?.mapNotNull {
                // Buttons with an empty or missing label are dropped. A button without a link gets
                // "".
                val o = it.asJsonObject
                val label = o.get("label")?.asString ?: ""
                if (label.isEmpty()) null
                else InAppButton(label = label, link = o.get("link")?.asString ?: "")
            } ?: emptyList(),
            sound = d?.get("sound")?.asBoolean ?: true,
            quiet = readStringOrEmpty(d, "priority") == "quiet",
            timeoutSec = d?.get("timeoutSec")?.asInt ?: 0,
            group = readStringOrEmpty(d, "group"),
            collapse = readStringOrEmpty(d, "collapse"),
            countdownAt = d?.get("countdownAt")?.asLong ?: 0L,
            progress = d?.get("progress")?.asInt ?: -1,
            lines = d?.getAsJsonArray("lines")?.map { it.asString } ?: emptyList(),
            badge = readStringOrEmpty(d, "badge"),
            inapp = readStringOrEmpty(d, "inapp"),
            emoji = readStringOrEmpty(d, "emoji"),
            rating = readFlag(d, "rating"),
            nps = readFlag(d, "nps"),
            sticky = readFlag(d, "sticky"),
            required = readFlag(d, "required"),
        )
    }

    /** Build the outbound JSON payload for a push send; null when nothing differs from the defaults. */
    fun pushPayloadToJson(s: PushSpec): JsonObject? = JsonObject().apply {
        // Only non-default values are written, so a spec carrying only defaults turns into an
        // empty object, and takeIf then returns null.
        if (s.template.isNotEmpty()) addProperty("template", s.template)
        if (s.accent.isNotEmpty()) addProperty("accent", s.accent)
        if (s.iconUrl.isNotEmpty()) addProperty("iconUrl", s.iconUrl)
        if (s.buttons.isNotEmpty()) add("buttons", JsonArray().also { arr ->
            s.buttons.forEach { b ->
                arr.add(JsonObject().apply {
                    addProperty("label", b.label)
                    if (b.link.isNotEmpty()) addProperty("link", b.link)
                })
            }
        })
        // sound is written only when false and priority only as "quiet", matching the defaults
        // toPushPayload assumes. For example, sound off and progress 0 give
        // {"sound":false,"progress":0}.
        if (!s.sound) addProperty("sound", false)
        if (s.quiet) addProperty("priority", "quiet")
        if (s.timeoutSec > 0) addProperty("timeoutSec", s.timeoutSec)
        if (s.group.isNotEmpty()) addProperty("group", s.group)
        if (s.collapse.isNotEmpty()) addProperty("collapse", s.collapse)
        if (s.countdownAt > 0L) addProperty("countdownAt", s.countdownAt)
        // Progress 0 is a real value and is written; only negative values, such as the -1 default,
        // are left out.
        if (s.progress >= 0) addProperty("progress", s.progress)
        if (s.lines.isNotEmpty()) add("lines", JsonArray().also { arr -> s.lines.forEach { arr.add(it) } })
        if (s.badge.isNotEmpty()) addProperty("badge", s.badge)
        if (s.inapp.isNotEmpty()) addProperty("inapp", s.inapp)
        if (s.emoji.isNotEmpty()) addProperty("emoji", s.emoji)
        // A rating survey wins over nps: only one of the two is sent.
        if (s.rating) addProperty("rating", true)
        if (s.nps && !s.rating) addProperty("nps", true)
        if (s.sticky) addProperty("sticky", true)
        if (s.required) addProperty("required", true)
    }.takeIf { it.size() > 0 }

    // ── JSON reading helpers (null-safe) ────────────────────────────────────

    internal fun JsonObject.readString(key: String): String = readString(this, key)
    internal fun JsonObject.readObject(key: String): JsonObject? = readObject(this, key)
    internal fun JsonObject.readLong(key: String): Long = readLong(this, key)

    /**
     * Missing and JSON null both give "".
     */
    private fun readString(obj: JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        if (el.isJsonNull) return ""
        return el.asString ?: ""
    }

    /**
     * Accepts a null design so callers can read optional blobs without checking first.
     */
    private fun readStringOrEmpty(obj: JsonObject?, key: String): String =
        if (obj == null) "" else readString(obj, key)

    /**
     * Missing, null or absent objects read as false; otherwise the element's own boolean value is
     * used.
     */
    private fun readFlag(obj: JsonObject?, key: String): Boolean {
        val el = obj?.get(key) ?: return false
        if (el.isJsonNull) return false
        return el.asBoolean
    }

    /**
     * Missing and JSON null both give 0.
     */
    private fun readLong(obj: JsonObject, key: String): Long {
        val el = obj.get(key) ?: return 0L
        if (el.isJsonNull) return 0L
        return el.asLong ?: 0L
    }

    /**
     * A null object, a missing key or JSON null all give 0.
     */
    private fun readIntOrZero(obj: JsonObject?, key: String): Int {
        val el = obj?.get(key) ?: return 0
        if (el.isJsonNull) return 0
        return el.asInt ?: 0
    }

    /**
     * Missing and JSON null both give 0.0.
     */
    private fun readRate(obj: JsonObject, key: String): Double {
        val el = obj.get(key) ?: return 0.0
        if (el.isJsonNull) return 0.0
        return el.asDouble ?: 0.0
    }

    /**
     * Same fallbacks as readRate, used for the send stats rates.
     */
    private fun readDouble(obj: JsonObject, key: String): Double {
        val el = obj.get(key) ?: return 0.0
        if (el.isJsonNull) return 0.0
        return el.asDouble ?: 0.0
    }

    /**
     * A null object, a missing key or JSON null all give 0.
     */
    private fun readIntValue(obj: JsonObject?, key: String): Int {
        val el = obj?.get(key) ?: return 0
        if (el.isJsonNull) return 0
        return el.asInt ?: 0
    }

    /**
     * Returns null when the value is not an object, so a string or array under the key is ignored
     * rather than throwing.
     */
    private fun readObject(obj: JsonObject, key: String): JsonObject? {
        val el = obj.get(key) ?: return null
        if (!el.isJsonObject) return null
        return el.asJsonObject
    }

    /**
     * A send without "ab" gets no AbTest, so a null ab means no A/B test.
     */
    private fun parseAbTest(v: JsonObject?): AbTest? {
        if (v == null) return null
        val variantObj = readObject(v, "variant")
        // metric falls back to "opened" when empty or missing. Without a "variant" object the four
        // variant fields are "".
        return AbTest(
            metric = readString(v, "metric").ifEmpty { "opened" },
            testPercent = readIntValue(v, "testPercent"),
            decideAt = readLong(v, "decideAt"),
            winner = readString(v, "winner"),
            rateA = readRate(v, "rateA"),
            rateB = readRate(v, "rateB"),
            variantTitle = variantObj?.let { readString(it, "title") } ?: "",
            variantBody = variantObj?.let { readString(it, "body") } ?: "",
            variantImageUrl = variantObj?.let { readString(it, "imageUrl") } ?: "",
            variantLink = variantObj?.let { readString(it, "link") } ?: "",
            statsB = parseStats(readObject(v, "statsB")),
            deliveryB = parseDelivery(readObject(v, "deliveryB")),
        )
    }

    /**
     * A null stats object or a missing array gives an empty list. Each element needs both "key"
     * and "n"; a missing one makes the call throw.
     */
    private fun readKeyCounts(stats: JsonObject?, field: String): List<KeyCount> =
        stats?.getAsJsonArray(field)?.map {
            val o = it.asJsonObject
            KeyCount(o.get("key").asString, o.get("n").asInt)
        } ?: emptyList()

    /**
     * A missing delivery object stays null rather than becoming all zeros.
     */
    private fun parseDelivery(o: JsonObject?): Delivery? {
        if (o == null) return null
        return Delivery(
            targeted = readIntOrZero(o, "targeted"),
            accepted = readIntOrZero(o, "accepted"),
            failed = readIntOrZero(o, "failed"),
            removed = readIntOrZero(o, "removed"),
            pending = readIntOrZero(o, "pending"),
            lastError = readString(o, "lastError"),
            capped = readIntOrZero(o, "capped"),
        )
    }

    /**
     * Returns null for a missing object, so callers can tell "no stats" apart from zero counts.
     */
    internal fun parseStats(s: JsonObject?): SendStats? =
        s?.let {
            SendStats(
                received = readIntValue(s, "received"),
                blocked = readIntValue(s, "blocked"),
                opened = readIntValue(s, "opened"),
                clicked = readIntValue(s, "clicked"),
                openRate = readDouble(s, "openRate"),
                clickRate = readDouble(s, "clickRate"),
                blockedRate = readDouble(s, "blockedRate"),
            )
        }

    /**
     * A missing "breakdown" gives empty country, android and button lists, because readKeyCounts
     * accepts null.
     */
    internal fun parseStatsReport(stats: JsonObject): StatsReport {
        val b = stats.getAsJsonObject("breakdown")
        // days falls back to 0, campaigns to 1, and totals to all-zero stats. Each series point
        // needs day, received, opened and clicked, or the call throws.
        return StatsReport(
            days = stats.get("days")?.asInt ?: 0,
            campaigns = stats.get("campaigns")?.asInt ?: 1,
            totals = parseStats(stats.getAsJsonObject("totals")) ?: SendStats(0, 0, 0, 0, 0.0, 0.0, 0.0),
            countries = readKeyCounts(b, "countries"),
            android = readKeyCounts(b, "android"),
            buttons = readKeyCounts(b, "buttons"),
            series = stats.getAsJsonArray("series")?.map {
                val p = it.asJsonObject
                DayPoint(
                    day = p.get("day").asString,
                    received = p.get("received").asInt,
                    opened = p.get("opened").asInt,
                    clicked = p.get("clicked").asInt,
                )
            } ?: emptyList(),
        )
    }

    /**
     * Every string falls back to "" and every time to 0. The nested stats, delivery and ab are
     * null when their objects are missing.
     */
    private fun pushSendFromJson(o: JsonObject) = PushSend(
        id = readString(o, "id"),
        packageName = readString(o, "packageName"),
        title = readString(o, "title"),
        body = readString(o, "body"),
        imageUrl = readString(o, "imageUrl"),
        link = readString(o, "link"),
        surface = readString(o, "surface"),
        status = readString(o, "status"),
        scheduledAt = readLong(o, "scheduledAt"),
        sentAt = readLong(o, "sentAt"),
        createdAt = readLong(o, "createdAt"),
        design = readObject(o, "design"),
        stats = parseStats(readObject(o, "stats")),
        failReason = readString(o, "failReason"),
        delivery = parseDelivery(readObject(o, "delivery")),
        audience = readObject(o, "audience"),
        audienceText = readString(o, "audienceText"),
        localTime = readString(o, "localTime"),
        localDate = readString(o, "localDate"),
        ab = parseAbTest(readObject(o, "ab")),
    )

    /**
     * trigger becomes an empty object when missing, since Automation requires one. enabled reads
     * as false when absent.
     */
    private fun automationFromJson(o: JsonObject) = Automation(
        id = readString(o, "id"),
        packageName = readString(o, "packageName"),
        name = readString(o, "name"),
        kind = readString(o, "kind"),
        trigger = readObject(o, "trigger") ?: JsonObject(),
        title = readString(o, "title"),
        body = readString(o, "body"),
        imageUrl = readString(o, "imageUrl"),
        link = readString(o, "link"),
        surface = readString(o, "surface"),
        design = readObject(o, "design"),
        audience = readObject(o, "audience"),
        enabled = readFlag(o, "enabled"),
        createdAt = readLong(o, "createdAt"),
        updatedAt = readLong(o, "updatedAt"),
        audienceText = readString(o, "audienceText"),
        stats = parseStats(readObject(o, "stats")),
        delivery = readObject(o, "delivery")?.let {
            AutoDelivery(
                sent = readIntValue(it, "sent"),
                accepted = readIntValue(it, "accepted"),
                failed = readIntValue(it, "failed"),
                removed = readIntValue(it, "removed"),
                capped = readIntValue(it, "capped"),
            )
        },
    )

    /**
     * trigger and frequency become empty objects when missing. answers is null when the campaign
     * has no "answers" object.
     */
    private fun inAppCampaignFromJson(o: JsonObject) = InAppCampaign(
        id = readString(o, "id"),
        packageName = readString(o, "packageName"),
        name = readString(o, "name"),
        enabled = readFlag(o, "enabled"),
        title = readString(o, "title"),
        body = readString(o, "body"),
        imageUrl = readString(o, "imageUrl"),
        link = readString(o, "link"),
        design = readObject(o, "design"),
        trigger = readObject(o, "trigger") ?: JsonObject(),
        audience = readObject(o, "audience"),
        audienceText = readString(o, "audienceText"),
        frequency = readObject(o, "frequency") ?: JsonObject(),
        startsAt = readLong(o, "startsAt"),
        endsAt = readLong(o, "endsAt"),
        priority = readIntValue(o, "priority"),
        createdAt = readLong(o, "createdAt"),
        updatedAt = readLong(o, "updatedAt"),
        shown = readIntValue(o, "shown"),
        clicked = readIntValue(o, "clicked"),
        dismissed = readIntValue(o, "dismissed"),
        clickRate = readRate(o, "clickRate"),
        template = readString(o, "template"),
        answers = Answers.fromJson(readObject(o, "answers")),
    )

}

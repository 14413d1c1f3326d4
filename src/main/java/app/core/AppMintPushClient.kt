package app.core

import android.content.Context
import android.net.Uri
import com.dorletec.generator.data.LocalStorageManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.core.du3
import app.core.mu3
import app.core.pu3

/**
 * Client for the AppMint Push service: apps, sends, automations and in-app campaigns.
 */
object AppMintPushClient {

    /** Push backend base URL. */
    fun getBaseUrl(): String = "https://push-api.example"

    class PushException(message: String) : Exception(message)

    /**
     * Message for a response whose body is not JSON. The raw body is collapsed to
     * one line and cut to 80 characters before it is shown.
     */
    private fun formatServiceError(code: Int, body: String): String {
        /**
         * Runs of whitespace, newlines included, collapse to one space before the 80-character
         * cut. For example, code 502 with the body "Bad\n   Gateway" gives "(HTTP 502, \"Bad
         * Gateway\")", and an empty body gives "(HTTP 502)".
         */
        val detail = body.trim()
            .replace(Regex("\\s+"), " ")
            .take(80)
        val detailSuffix = if (detail.isNotEmpty()) ", \"$detail\"" else ""
        return "AppMint Push service is unavailable right now (HTTP $code$detailSuffix). " +
            "This is on AppMint's side — please try again in a few minutes, and " +
            "contact support with this message if it keeps happening."
    }

    /** Account id sent as userId with every request. */
    fun getUserId(ctx: Context): String =
        LocalStorageManager(ctx).appMintUserId

    // ── HTTP plumbing ─────────────────────────────────────────────────────────

    private fun postJson(ctx: Context, path: String, body: mu3): mu3 {
        // Every POST body gets the account's userId before it is written, so callers never set it
        // themselves.
        body.q("userId", getUserId(ctx))
        val conn = (URL(getBaseUrl() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // POSTs allow 30 s to connect and 60 s to read; GETs below allow 20 s each.
            connectTimeout = 30000
            readTimeout = 60000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val ok = conn.responseCode in 200..299
            // The body comes from inputStream on 2xx and from errorStream otherwise. When no
            // stream is available the body reads as empty.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A reply that does not parse is reported as a service outage with its code, and this
            // applies to 2xx replies too.
            val json = try {
                pu3.c(text).f()
            } catch (e: Exception) {
                // Body is not JSON: report a service error instead of the raw text.
                throw PushException(formatServiceError(conn.responseCode, text))
            }
            // A parsed error reply is turned into a readable message; only 2xx replies with a
            // parsed body are returned.
            if (!ok) throw PushException(errorMessage(json, conn.responseCode))
            return json
        } finally {
            // The connection is released on every path, including the throws above.
            conn.disconnect()
        }
    }

    private fun getJson(ctx: Context, pathAndQuery: String): mu3 {
        // The userId goes after any query the caller already built. For example, "/api/push/apps"
        // gets "?userId=…" and "/api/push/sends?packageName=x" gets "&userId=…".
        val sep = if (pathAndQuery.contains('?')) "&" else "?"
        // The userId is URL-encoded here, so callers must not encode it themselves.
        val url = getBaseUrl() + pathAndQuery + "${sep}userId=" + URLEncoder.encode(getUserId(ctx), "UTF-8")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 20000
        }
        try {
            val ok = conn.responseCode in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try {
                pu3.c(text).f()
            } catch (e: Exception) {
                throw PushException(formatServiceError(conn.responseCode, text))
            }
            if (!ok) throw PushException(errorMessage(json, conn.responseCode))
            return json
        } finally {
            conn.disconnect()
        }
    }

    private fun errorMessage(json: mu3, code: Int): String {
        // A non-blank detail from the server wins over the error-code lookup below.
        val detail = json.s("detail")?.let { if (it.k()) null else it.i() }
        if (!detail.isNullOrBlank()) return detail
        return when (json.s("error")?.let { if (it.k()) null else it.i() }) {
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
         * This uses data-class equality against a fresh Audience(), so changing any single field,
         * even setting notifOn, makes the audience non-default.
         */
        val isDefault: Boolean get() = this == Audience()

        fun toJson(): mu3? {
            // A default audience gives null so that callers leave the audience key out of the
            // request entirely.
            if (isDefault) return null
            val o = mu3()
            fun strings(key: String, values: List<String>) {
                // Empty lists are left out rather than sent as empty arrays.
                if (values.isNotEmpty()) o.n(key, du3().also { arr -> values.forEach { arr.n(it) } })
            }
            strings("countries", countries)
            strings("languages", languages)
            strings("appVersions", appVersions)
            strings("users", users)
            sdkMin?.let { o.p("sdkMin", it) }
            sdkMax?.let { o.p("sdkMax", it) }
            activeDays?.let { o.p("activeDays", it) }
            inactiveDays?.let { o.p("inactiveDays", it) }
            if (tags.isNotEmpty()) {
                o.n("tags", du3().also { arr ->
                    tags.forEach { t ->
                        val rule = mu3()
                        rule.q("key", t.key)
                        rule.q("op", t.op)
                        // Only the "is" and "not" ops carry a value; for any other op the value
                        // field is not sent, even when it is non-empty.
                        if (t.op == "is" || t.op == "not") rule.q("value", t.value)
                        arr.o(rule)
                    }
                })
            }
            // The flags are written only when true; false and absent read back the same in
            // fromJson.
            if (notifOn) o.o("notifOn", true)
            if (notifOff) o.o("notifOff", true)
            return o
        }

        companion object {
            fun fromJson(json: mu3?): Audience {
                // A null input gives the default audience, which toJson turns back into null.
                if (json == null) return Audience()
                fun strings(key: String): List<String> {
                    val el = json.s(key)
                    if (el == null || !el.j()) return emptyList()
                    // Blank strings are dropped, so a list read from the server can be shorter
                    // than the one it holds.
                    return el.e()?.mapNotNull { it.let { v -> if (v.k()) null else v.i() } }?.filter { it.isNotBlank() } ?: emptyList()
                }
                fun int(key: String): Int? {
                    val el = json.s(key)
                    // A value that cannot be read as a number gives null, just like a missing one,
                    // rather than throwing.
                    return if (el == null || el.k()) null else runCatching { el.d() }.getOrNull()
                }
                fun tags(): List<TagRule> {
                    val el = json.s("tags")
                    if (el == null || !el.j()) return emptyList()
                    return el.e()?.mapNotNull { e ->
                        if (!e.l()) return@mapNotNull null
                        val o = e.f() ?: return@mapNotNull null
                        val key = o.s("key")?.let { if (it.k()) null else it.i() }.orEmpty()
                        // A tag rule with no key or an empty key is dropped; a missing op becomes
                        // "is" and a missing value becomes "".
                        if (key.isEmpty()) return@mapNotNull null
                        TagRule(
                            key = key,
                            op = o.s("op")?.let { if (it.k()) null else it.i() } ?: "is",
                            value = o.s("value")?.let { if (it.k()) null else it.i() }.orEmpty(),
                        )
                    } ?: emptyList()
                }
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
                    notifOn = json.s("notifOn")?.let { if (it.k()) null else it.a() } == true,
                    notifOff = json.s("notifOff")?.let { if (it.k()) null else it.a() } == true,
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

    data class AudienceCount(val phones: Int, val audienceText: String)

    data class Delivery(
        val targeted: Int,
        val accepted: Int,
        val failed: Int,
        val removed: Int,
        val pending: Int,
        val lastError: String,
        val capped: Int,
    )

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
        val design: mu3? = null,
        val stats: SendStats? = null,
        val failReason: String = "",
        val delivery: Delivery? = null,
        val audience: mu3? = null,
        val audienceText: String = "",
        val localTime: String = "",
        val localDate: String = "",
        // Set when this send is an A/B test: the variant's numbers + the auto-winner.
        val ab: AbTest? = null,
    )

    data class SendStats(
        val received: Int,
        val blocked: Int,
        val opened: Int,
        val clicked: Int,
        val openRate: Double,
        val clickRate: Double,
        val blockedRate: Double,
    )

    data class KeyCount(val key: String, val n: Int)

    data class DayPoint(val day: String, val received: Int, val opened: Int, val clicked: Int)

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
        // A reply with no apps list gives an empty list.
        val apps = getJson(ctx, "/api/push/apps").t("apps") ?: return@withContext emptyList()
        apps.map { el ->
            val a = el.f()
            PushApp(
                packageName = a.s("packageName").i(),
                appName = a.s("appName").i(),
                projectId = a.s("projectId").i(),
                hasCredentials = a.s("hasCredentials")?.a() == true,
                devices = a.u("devices")?.let {
                    Reach(
                        phones = it.s("phones")?.d() ?: 0,
                        notificationsOff = it.s("notificationsOff")?.d() ?: 0,
                        active30 = it.s("active30")?.d() ?: 0,
                    )
                } ?: Reach(0, 0, 0),
                capPerDay = a.s("capPerDay")?.d() ?: 0,
            )
        }
    }

    suspend fun registerApp(ctx: Context, packageName: String, appName: String, googleServicesJson: String): Boolean = withContext(Dispatchers.IO) {
        val body = mu3().apply {
            q("packageName", packageName)
            q("appName", appName)
            q("googleServicesJson", googleServicesJson)
        }
        val r = postJson(ctx, "/api/push/apps/register", body)
        val creds = r.s("credentials")
        // This is true only when the reply has a credentials value that is present, not k(), and
        // a() holds; a missing value gives false.
        creds != null && !creds.k() && creds.a()
    }

    /** Upload the Firebase service-account key picked at [uri]; returns its project id. */
    suspend fun uploadCredentials(ctx: Context, packageName: String, uri: Uri): String = withContext(Dispatchers.IO) {
        val serviceAccountJson = readUriText(ctx, uri)
            ?: throw PushException("Service-account key file was empty or unreadable.")
        val body = mu3().apply {
            q("packageName", packageName)
            q("serviceAccountJson", serviceAccountJson)
        }
        readString(postJson(ctx, "/api/push/apps/credentials", body), "projectId")
    }

    /** Read and check the google-services.json picked at [uri]; returns its text. */
    suspend fun readFirebaseFile(ctx: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val text = readUriText(ctx, uri) ?: throw PushException("Firebase setup file was empty or unreadable.")
        val json = pu3.c(text).f()
        // The project id is looked up under project_info, or at the top level when that key is
        // absent.
        val project = json.u("project_info") ?: json
        val projectId = project.s("project_id")?.let { if (it.k()) null else it.i() }.orEmpty()
        val hasClient = json.s("client")?.j() == true
        // The file is rejected unless it has a non-blank project id and a client entry for which
        // j() holds.
        if (projectId.isBlank() || !hasClient) {
            throw PushException("Use the google-services.json file from the Firebase project that owns this app.")
        }
        // The file's own text is returned, not the parsed form, so it can be sent on as uploaded.
        text
    }

    /**
     * A stream that cannot be opened and a file that is empty or only whitespace both give null,
     * and callers turn that into a PushException.
     */
    private fun readUriText(ctx: Context, uri: Uri): String? =
        ctx.contentResolver.openInputStream(uri)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?.takeIf { it.isNotBlank() }

    suspend fun listSends(ctx: Context, packageName: String? = null): List<PushSend> = withContext(Dispatchers.IO) {
        val path = if (packageName == null) "/api/push/sends"
        else "/api/push/sends?packageName=" + URLEncoder.encode(packageName, "UTF-8")
        // Without a packageName this lists sends for every app.
        getJson(ctx, path).t("sends")?.map { pushSendFromJson(it.f()) } ?: emptyList()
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
        design: mu3?,
        audience: mu3?,
        localTime: String,
        localDate: String,
        ab: mu3?,
    ): PushSend = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("packageName", packageName)
            q("title", title)
            q("body", body)
            q("imageUrl", imageUrl)
            q("link", link)
            q("surface", surface)
            p("scheduleAt", scheduleAt)
            // A null design, audience or ab leaves its key out of the request instead of sending
            // it empty.
            design?.let { n("design", it) }
            audience?.let { n("audience", it) }
            // Per-user delivery time ("HH:MM" in the user's own local time) and the last allowed date.
            if (localTime.isNotEmpty()) q("localTime", localTime)
            if (localDate.isNotEmpty()) q("localDate", localDate)
            ab?.let { n("ab", it) }
        }
        pushSendFromJson(postJson(ctx, "/api/push/sends", req).f())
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
        design: mu3?,
        audience: mu3?,
    ): Unit = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("id", sendId)
            q("title", title)
            q("body", body)
            q("imageUrl", imageUrl)
            q("link", link)
            q("surface", surface)
            // A null scheduleAt leaves the key out, so the schedule is not sent with the update.
            scheduleAt?.let { p("scheduleAt", it) }
            design?.let { n("design", it) }
            audience?.let { n("audience", it) }
        }
        postJson(ctx, "/api/push/sends/update", req)
    }

    suspend fun cancelSend(ctx: Context, sendId: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/sends/$sendId/cancel", mu3())
    }

    /** Stats for a single send. */
    suspend fun fetchSendStats(ctx: Context, sendId: String): StatsReport = withContext(Dispatchers.IO) {
        parseStatsReport(getJson(ctx, "/api/push/sends/$sendId/stats"))
    }

    /** Aggregate stats for an app over the last [days] days. */
    suspend fun fetchStatsReport(ctx: Context, packageName: String, days: Int): StatsReport =
        withContext(Dispatchers.IO) {
            parseStatsReport(getJson(ctx, "/api/push/stats?packageName=${packageName}&days=$days"))
        }

    suspend fun fetchAudienceCount(ctx: Context, packageName: String, audience: mu3?): AudienceCount = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("packageName", packageName)
            audience?.let { n("audience", it) }
        }
        val r = postJson(ctx, "/api/push/apps/audience-count", req)
        AudienceCount(
            phones = r.s("phones")?.d() ?: 0,
            audienceText = r.s("audienceText")?.let { if (it.k()) null else it.i() }.orEmpty(),
        )
    }

    suspend fun fetchAudienceOptions(ctx: Context, packageName: String): AudienceOptions = withContext(Dispatchers.IO) {
        val r = getJson(ctx, "/api/push/apps/audience-options?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
        AudienceOptions(
            countries = readKeyCounts(r, "countries"),
            languages = readKeyCounts(r, "languages"),
            appVersions = readKeyCounts(r, "appVersions"),
            tags = readKeyCounts(r, "tags"),
            withUserId = readIntValue(r, "withUserId"),
        )
    }

    suspend fun deleteSend(ctx: Context, sendId: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/sends/$sendId/delete", mu3())
    }

    suspend fun deleteApp(ctx: Context, packageName: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/apps/delete", mu3().apply { q("packageName", packageName) })
    }

    /** Set the app's daily notification cap; returns the cap the server stored. */
    suspend fun setDailyCap(ctx: Context, packageName: String, capPerDay: Int): Int = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("packageName", packageName)
            p("capPerDay", capPerDay)
        }
        // If the reply has no capPerDay, the requested cap is returned as if stored.
        postJson(ctx, "/api/push/apps/cap", req).s("capPerDay")?.d() ?: capPerDay
    }
    // ── Automations ───────────────────────────────────────────────────────────
    // A trigger-based send:

    data class Automation(
        val id: String,
        val packageName: String,
        val name: String,
        val kind: String,
        val trigger: mu3,
        val title: String,
        val body: String,
        val imageUrl: String,
        val link: String,
        val surface: String,
        val design: mu3?,
        val audience: mu3?,
        val enabled: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val audienceText: String,
        val stats: SendStats?,
        val delivery: AutoDelivery?,
    )

    data class AutoDelivery(val sent: Int, val accepted: Int, val failed: Int, val removed: Int, val capped: Int)

    suspend fun listAutomations(ctx: Context, packageName: String): List<Automation> = withContext(Dispatchers.IO) {
        getJson(ctx, "/api/push/automations?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
            .t("automations")?.map { automationFromJson(it.f()) } ?: emptyList()
    }

    /** Create or update an automation; returns its id. */
    suspend fun saveAutomation(
        ctx: Context,
        packageName: String,
        id: String,
        name: String,
        kind: String,
        trigger: mu3,
        message: mu3,
        audience: mu3?,
        enabled: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("packageName", packageName)
            // An empty id leaves the id key out, which creates a new automation; a non-empty id
            // updates that one.
            if (id.isNotEmpty()) q("id", id)
            q("name", name)
            q("kind", kind)
            n("trigger", trigger)
            n("message", message)
            audience?.let { n("audience", it) }
            o("enabled", enabled)
        }
        readString(postJson(ctx, "/api/push/automations", req), "id")
    }

    suspend fun setAutomationEnabled(ctx: Context, id: String, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("id", id)
            o("enabled", enabled)
        }
        postJson(ctx, "/api/push/automations/enabled", req)
    }

    suspend fun deleteAutomation(ctx: Context, id: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/automations/$id/delete", mu3())
    }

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
         * For example, stars with average 4.25 and count 1 gives "★ 4.3 average · 1 answer". NPS
         * with score 12 and count 3 gives "NPS +12 · 3 answers"; a score of 0 shows as "NPS 0" and
         * -5 as "NPS -5". The decimal separator follows the default locale.
         */
        val summaryText: String get() = when {
            // Zero answers show this text whatever the kind.
            count == 0 -> "No answers yet"
            kind == "stars" -> "★ ${"%.1f".format(average)} average · $count answer${if (count == 1) "" else "s"}"
            else -> "NPS ${if (score > 0) "+$score" else "$score"} · $count answer${if (count == 1) "" else "s"}"
        }

        companion object {
            /**
             * A null object gives null, not an empty Answers, so callers can tell "no survey" from
             * "no answers yet".
             */
            fun fromJson(j: mu3?): Answers? {
                if (j == null) return null
                // Keys that are not numbers are dropped.
                val dist = j.u("distribution")?.r()
                    ?.associate { (k, v) -> (k.toIntOrNull() ?: -1) to (if (v.k()) 0 else v.d()) }
                    ?.filterKeys { it >= 0 } ?: emptyMap()
                // Missing keys and keys for which k() holds count as 0.
                fun n(k: String) = j.s(k)?.let { if (it.k()) null else it.d() } ?: 0
                return Answers(
                    kind = j.s("kind")?.let { if (it.k()) null else it.i() } ?: "",
                    count = n("count"),
                    average = j.s("average")?.let { if (it.k()) null else it.b() } ?: 0.0,
                    score = n("score"),
                    promoters = n("promoters"),
                    passives = n("passives"),
                    detractors = n("detractors"),
                    distribution = dist,
                )
            }
        }
    }

    data class InAppCampaign(
        val id: String,
        val packageName: String,
        val name: String,
        val enabled: Boolean,
        val title: String,
        val body: String,
        val imageUrl: String,
        val link: String,
        val design: mu3?,
        val trigger: mu3,
        val audience: mu3?,
        val audienceText: String,
        val frequency: mu3,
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
         * The campaign is wrapped as an in-app send with status "sent" and zero schedule and send
         * times, so the same design reader serves push sends and in-app campaigns.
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

    data class InAppDay(val day: String, val shown: Int, val clicked: Int, val dismissed: Int, val answered: Int)

    suspend fun listInAppCampaigns(ctx: Context, packageName: String): List<InAppCampaign> = withContext(Dispatchers.IO) {
        getJson(ctx, "/api/push/inapp?packageName=" + URLEncoder.encode(packageName, "UTF-8"))
            .t("campaigns")?.map { inAppCampaignFromJson(it.f()) } ?: emptyList()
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
        design: mu3?,
        trigger: mu3,
        audience: mu3?,
        frequency: mu3,
        startsAt: Long,
        endsAt: Long,
        priority: Int,
        enabled: Boolean,
        template: String,
    ): String = withContext(Dispatchers.IO) {
        val req = mu3().apply {
            q("packageName", packageName)
            // An empty id creates a new campaign; a non-empty id updates the existing one.
            if (id.isNotEmpty()) q("id", id)
            q("name", name)
            q("title", title)
            q("body", body)
            q("imageUrl", imageUrl)
            q("link", link)
            design?.let { n("design", it) }
            n("trigger", trigger)
            audience?.let { n("audience", it) }
            n("frequency", frequency)
            p("startsAt", startsAt)
            p("endsAt", endsAt)
            p("priority", priority)
            o("enabled", enabled)
            q("template", template)
        }
        readString(postJson(ctx, "/api/push/inapp", req), "id")
    }

    suspend fun deleteInAppCampaign(ctx: Context, id: String): Unit = withContext(Dispatchers.IO) {
        postJson(ctx, "/api/push/inapp/$id/delete", mu3())
    }

    /** Per-day numbers of one in-app campaign over the last [days] days. */
    suspend fun fetchInAppDays(ctx: Context, id: String, days: Int): List<InAppDay> = withContext(Dispatchers.IO) {
        getJson(ctx, "/api/push/inapp/$id/days?days=$days").t("series")?.map {
            val d = it.f()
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
        val d = send.design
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
            buttons = d?.t("buttons")?.mapNotNull {
                val o = it.f()
                val label = o.s("label")?.i() ?: ""
                // A button with an empty label is dropped, so a design can hold fewer buttons than
                // it was saved with.
                if (label.isEmpty()) null
                else InAppButton(label = label, link = o.s("link")?.i() ?: "")
            } ?: emptyList(),
            sound = d?.s("sound")?.a() ?: true,
            quiet = readStringOrEmpty(d, "priority") == "quiet",
            timeoutSec = d?.s("timeoutSec")?.d() ?: 0,
            group = readStringOrEmpty(d, "group"),
            collapse = readStringOrEmpty(d, "collapse"),
            countdownAt = d?.s("countdownAt")?.h() ?: 0L,
            progress = d?.s("progress")?.d() ?: -1,
            lines = d?.t("lines")?.map { it.i() } ?: emptyList(),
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
    fun pushPayloadToJson(s: PushSpec): mu3? = mu3().apply {
        // Each key is written only when it differs from the default that toPushPayload assumes for
        // a missing key: sound is absent when true, progress when below 0, and timeoutSec and
        // countdownAt when 0 or less. The two functions must keep the same defaults, or a stored
        // design will not read back the same.
        if (s.template.isNotEmpty()) q("template", s.template)
        if (s.accent.isNotEmpty()) q("accent", s.accent)
        if (s.iconUrl.isNotEmpty()) q("iconUrl", s.iconUrl)
        if (s.buttons.isNotEmpty()) n("buttons", du3().also { arr ->
            s.buttons.forEach { b ->
                arr.o(mu3().apply {
                    q("label", b.label)
                    if (b.link.isNotEmpty()) q("link", b.link)
                })
            }
        })
        if (!s.sound) o("sound", false)
        if (s.quiet) q("priority", "quiet")
        if (s.timeoutSec > 0) p("timeoutSec", s.timeoutSec)
        if (s.group.isNotEmpty()) q("group", s.group)
        if (s.collapse.isNotEmpty()) q("collapse", s.collapse)
        if (s.countdownAt > 0L) p("countdownAt", s.countdownAt)
        if (s.progress >= 0) p("progress", s.progress)
        if (s.lines.isNotEmpty()) n("lines", du3().also { arr -> s.lines.forEach { arr.n(it) } })
        if (s.badge.isNotEmpty()) q("badge", s.badge)
        if (s.inapp.isNotEmpty()) q("inapp", s.inapp)
        if (s.emoji.isNotEmpty()) q("emoji", s.emoji)
        // A rating survey wins over nps: only one of the two is sent.
        if (s.rating) o("rating", true)
        // With both flags set, the payload carries rating alone.
        if (s.nps && !s.rating) o("nps", true)
        if (s.sticky) o("sticky", true)
        if (s.required) o("required", true)
    }.takeIf { it.size() > 0 }

    // ── JSON reading helpers (null-safe) ────────────────────────────────────

    private fun readString(obj: mu3, key: String): String {
        val el = obj.s(key) ?: return ""
        if (el.k()) return ""
        return el.i() ?: ""
    }

    private fun readStringOrEmpty(obj: mu3?, key: String): String =
        if (obj == null) "" else readString(obj, key)

    private fun readFlag(obj: mu3?, key: String): Boolean {
        val el = obj?.s(key) ?: return false
        if (el.k()) return false
        return el.a()
    }

    private fun readLong(obj: mu3, key: String): Long {
        val el = obj.s(key) ?: return 0L
        if (el.k()) return 0L
        return el.h() ?: 0L
    }

    private fun readIntOrZero(obj: mu3?, key: String): Int {
        val el = obj?.s(key) ?: return 0
        if (el.k()) return 0
        return el.d() ?: 0
    }

    private fun readRate(obj: mu3, key: String): Double {
        val el = obj.s(key) ?: return 0.0
        if (el.k()) return 0.0
        return el.b() ?: 0.0
    }

    private fun readDouble(obj: mu3, key: String): Double {
        val el = obj.s(key) ?: return 0.0
        if (el.k()) return 0.0
        return el.b() ?: 0.0
    }

    private fun readIntValue(obj: mu3?, key: String): Int {
        val el = obj?.s(key) ?: return 0
        if (el.k()) return 0
        return el.d() ?: 0
    }

    private fun readObject(obj: mu3, key: String): mu3? {
        val el = obj.s(key) ?: return null
        if (!el.l()) return null
        return el.f()
    }

    private fun parseAbTest(v: mu3?): AbTest? {
        if (v == null) return null
        // Without a variant object, all four variant text fields read as "".
        val variantObj = readObject(v, "variant")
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
     * A null source object or a missing field gives an empty list.
     */
    private fun readKeyCounts(stats: mu3?, field: String): List<KeyCount> =
        stats?.t(field)?.map {
            val o = it.f()
            KeyCount(o.s("key").i(), o.s("n").d())
        } ?: emptyList()

    private fun parseDelivery(o: mu3?): Delivery? {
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

    private fun parseStats(s: mu3?): SendStats? =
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

    private fun parseStatsReport(stats: mu3): StatsReport {
        val b = stats.u("breakdown")
        return StatsReport(
            days = stats.s("days")?.d() ?: 0,
            campaigns = stats.s("campaigns")?.d() ?: 1,
            totals = parseStats(stats.u("totals")) ?: SendStats(0, 0, 0, 0, 0.0, 0.0, 0.0),
            countries = readKeyCounts(b, "countries"),
            android = readKeyCounts(b, "android"),
            buttons = readKeyCounts(b, "buttons"),
            series = stats.t("series")?.map {
                val p = it.f()
                DayPoint(
                    day = p.s("day").i(),
                    received = p.s("received").d(),
                    opened = p.s("opened").d(),
                    clicked = p.s("clicked").d(),
                )
            } ?: emptyList(),
        )
    }

    /**
     * Missing strings read as "" and missing times read as 0, so a partial server record still
     * builds.
     */
    private fun pushSendFromJson(o: mu3) = PushSend(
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
        design = o.u("design"),
        stats = parseStats(readObject(o, "stats")),
        failReason = readString(o, "failReason"),
        delivery = parseDelivery(readObject(o, "delivery")),
        audience = readObject(o, "audience"),
        audienceText = readString(o, "audienceText"),
        localTime = readString(o, "localTime"),
        localDate = readString(o, "localDate"),
        ab = parseAbTest(readObject(o, "ab")),
    )

    private fun automationFromJson(o: mu3) = Automation(
        id = readString(o, "id"),
        packageName = readString(o, "packageName"),
        name = readString(o, "name"),
        kind = readString(o, "kind"),
        trigger = readObject(o, "trigger") ?: mu3(),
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

    private fun inAppCampaignFromJson(o: mu3) = InAppCampaign(
        id = readString(o, "id"),
        packageName = readString(o, "packageName"),
        name = readString(o, "name"),
        enabled = readFlag(o, "enabled"),
        title = readString(o, "title"),
        body = readString(o, "body"),
        imageUrl = readString(o, "imageUrl"),
        link = readString(o, "link"),
        design = readObject(o, "design"),
        trigger = readObject(o, "trigger") ?: mu3(),
        audience = readObject(o, "audience"),
        audienceText = readString(o, "audienceText"),
        frequency = readObject(o, "frequency") ?: mu3(),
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

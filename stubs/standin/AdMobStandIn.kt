/*
 * Stand-in for Google's servers behind the earnings screen and widgets: the AdMob API v1
 * (https://admob.googleapis.com/v1: GET accounts, GET accounts/{pub}/apps,
 * POST accounts/{pub}/networkReport:generate), Google's OAuth token and revocation endpoints
 * (https://oauth2.googleapis.com/token, /revoke) and the OpenID user-info endpoint
 * (https://openidconnect.googleapis.com/v1/userinfo). It holds one signed-in Google user, that
 * user's AdMob accounts and apps, and ad events (earnings, impressions, clicks and requests per
 * day, app, ad unit, format and country). Every report is computed from the held events, grouped
 * by the asked dimensions; access tokens are issued, checked and revoked here. Earnings are held
 * in the account's own currency (no conversion). Tests start and stop it themselves.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AdMobStandIn(val email: String = "owner@example.com") : StandInServer() {

    data class Account(val publisherId: String, val currency: String, val timeZone: String)

    /** An app of [publisherId]; a [packageName] means a store-linked app, none a manual one. */
    data class App(val publisherId: String, val appId: String, val name: String, val packageName: String? = null)

    data class Event(
        val date: LocalDate,
        val appId: String,
        val adUnitId: String,
        val adUnitName: String,
        val format: String,
        val country: String,
        val earningsMicros: Long,
        val impressions: Long,
        val clicks: Long = 0,
        val requests: Long = impressions,
        val matchedRequests: Long = impressions,
    )

    val accounts: MutableList<Account> = CopyOnWriteArrayList()
    val apps: MutableList<App> = CopyOnWriteArrayList()
    val events: MutableList<Event> = CopyOnWriteArrayList()

    /** Live access tokens and the scopes each grants. */
    private val tokens = ConcurrentHashMap<String, Set<String>>()

    override fun handle(call: Call): Reply = when {
        call.method == "POST" && call.path == "/token" -> token(call.form)
        call.method == "POST" && call.path == "/revoke" ->
            if (tokens.remove(call.query["token"]) != null) ok(JSONObject())
            else json(400, JSONObject().put("error", "invalid_token"))
        else -> {
            val scopes = tokens[call.headers["authorization"]?.removePrefix("Bearer ")]
            if (scopes == null) apiError(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
            else api(call, scopes)
        }
    }

    /** OAuth token endpoint: a token of the signed-in user for the asked scopes. */
    private fun token(form: Map<String, String>): Reply {
        val hint = form["login_hint"]
        if (hint != null && !hint.equals(email, ignoreCase = true)) {
            return json(400, JSONObject().put("error", "invalid_grant").put("error_description", "Unknown account"))
        }
        val scopes = form["scope"].orEmpty().split(' ').filter { it.isNotBlank() }.toSet()
        val token = "ya29.stand-in-" + UUID.randomUUID()
        tokens[token] = scopes
        return ok(JSONObject().put("access_token", token).put("token_type", "Bearer")
            .put("expires_in", 3599).put("scope", scopes.joinToString(" ")))
    }

    private fun api(call: Call, scopes: Set<String>): Reply {
        if (call.method == "GET" && call.path == "/v1/userinfo") {
            return if ("email" in scopes) ok(JSONObject().put("email", email).put("email_verified", true))
            else apiError(403, "Insufficient scope", "PERMISSION_DENIED")
        }
        if (ADMOB_SCOPE !in scopes) return apiError(403, "Request had insufficient authentication scopes.", "PERMISSION_DENIED")
        if (call.method == "GET" && call.path == "/v1/accounts") {
            val list = JSONArray()
            accounts.forEach { a ->
                list.put(JSONObject().put("name", "accounts/${a.publisherId}").put("publisherId", a.publisherId)
                    .put("reportingTimeZone", a.timeZone).put("currencyCode", a.currency))
            }
            // Google leaves the list out when there is no account.
            return ok(if (list.length() == 0) JSONObject() else JSONObject().put("account", list))
        }
        val match = Regex("^/v1/accounts/([^/]+)/(apps|networkReport:generate)$").find(call.path)
            ?: return apiError(404, "Requested entity was not found.", "NOT_FOUND")
        val account = accounts.firstOrNull { it.publisherId == match.groupValues[1] }
            ?: return apiError(403, "The caller does not have permission", "PERMISSION_DENIED")
        return when {
            match.groupValues[2] == "apps" && call.method == "GET" -> appsPage(account, call.query)
            match.groupValues[2] != "apps" && call.method == "POST" -> report(account, call.json)
            else -> apiError(405, "Method not allowed", "INVALID_ARGUMENT")
        }
    }

    /** The account's apps, pageSize at a time; the page token is the next offset. */
    private fun appsPage(account: Account, query: Map<String, String>): Reply {
        val all = apps.filter { it.publisherId == account.publisherId }
        val size = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 10_000) ?: 10_000
        val from = query["pageToken"]?.toIntOrNull() ?: 0
        val page = all.drop(from).take(size)
        val list = JSONArray()
        page.forEach { app ->
            val o = JSONObject().put("name", "accounts/${account.publisherId}/apps/${app.appId}")
                .put("appId", app.appId).put("platform", "ANDROID")
            if (app.packageName != null) {
                o.put("linkedAppInfo", JSONObject().put("appStoreId", app.packageName).put("displayName", app.name))
            } else {
                o.put("manualAppInfo", JSONObject().put("displayName", app.name))
            }
            list.put(o)
        }
        val out = JSONObject().put("apps", list)
        if (from + page.size < all.size) out.put("nextPageToken", (from + page.size).toString())
        return ok(out)
    }

    /**
     * networkReport:generate: the account's events inside the date range, grouped by the asked
     * dimensions and summed per asked metric; a header chunk, one chunk per row, a footer chunk.
     */
    private fun report(account: Account, body: JSONObject): Reply {
        val spec = body.optJSONObject("reportSpec") ?: return apiError(400, "reportSpec is required", "INVALID_ARGUMENT")
        val range = spec.optJSONObject("dateRange") ?: return apiError(400, "dateRange is required", "INVALID_ARGUMENT")
        val start = date(range.getJSONObject("startDate"))
        val end = date(range.getJSONObject("endDate"))
        val dims = strings(spec.optJSONArray("dimensions"))
        val metrics = strings(spec.optJSONArray("metrics"))
        dims.firstOrNull { it !in DIMENSIONS }?.let { return apiError(400, "Unsupported dimension: $it", "INVALID_ARGUMENT") }
        metrics.firstOrNull { it !in METRICS }?.let { return apiError(400, "Unsupported metric: $it", "INVALID_ARGUMENT") }

        val appsById = apps.filter { it.publisherId == account.publisherId }.associateBy { it.appId }
        val groups = LinkedHashMap<List<String>, MutableList<Event>>()
        events.filter { it.appId in appsById && !it.date.isBefore(start) && !it.date.isAfter(end) }
            .sortedBy { it.date }
            .forEach { e -> groups.getOrPut(dims.map { key(e, it) }) { ArrayList() } += e }

        val out = JSONArray()
        out.put(JSONObject().put("header", JSONObject().put("dateRange", range)
            .put("localizationSettings", JSONObject().put("currencyCode", account.currency))))
        for ((values, group) in groups) {
            val dimensionValues = JSONObject()
            dims.forEachIndexed { i, d ->
                val v = JSONObject().put("value", values[i])
                label(d, values[i], group.first(), appsById)?.let { v.put("displayLabel", it) }
                dimensionValues.put(d, v)
            }
            val metricValues = JSONObject()
            for (m in metrics) {
                val sum = group.sumOf { metric(it, m) }.toString()
                metricValues.put(m, JSONObject().put(if (m == "ESTIMATED_EARNINGS") "microsValue" else "integerValue", sum))
            }
            out.put(JSONObject().put("row", JSONObject().put("dimensionValues", dimensionValues).put("metricValues", metricValues)))
        }
        out.put(JSONObject().put("footer", JSONObject().put("matchingRowCount", groups.size.toString())))
        return Reply(200, out.toString())
    }

    private fun key(e: Event, dimension: String): String = when (dimension) {
        "DATE" -> e.date.format(DateTimeFormatter.BASIC_ISO_DATE)
        "APP" -> e.appId
        "AD_UNIT" -> e.adUnitId
        "FORMAT" -> e.format
        else -> e.country
    }

    private fun label(dimension: String, value: String, e: Event, appsById: Map<String, App>): String? = when (dimension) {
        "APP" -> appsById[value]?.name
        "AD_UNIT" -> e.adUnitName
        else -> null
    }

    private fun metric(e: Event, name: String): Long = when (name) {
        "ESTIMATED_EARNINGS" -> e.earningsMicros
        "IMPRESSIONS" -> e.impressions
        "CLICKS" -> e.clicks
        "AD_REQUESTS" -> e.requests
        else -> e.matchedRequests
    }

    private fun date(o: JSONObject): LocalDate = LocalDate.of(o.getInt("year"), o.getInt("month"), o.getInt("day"))

    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    /** Google's error body: `{"error": {"code", "message", "status"}}`. */
    private fun apiError(code: Int, message: String, status: String) =
        json(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)))

    companion object {
        const val ADMOB_SCOPE = "https://www.googleapis.com/auth/admob.report"
        private val DIMENSIONS = setOf("DATE", "APP", "AD_UNIT", "FORMAT", "COUNTRY")
        private val METRICS = setOf("ESTIMATED_EARNINGS", "IMPRESSIONS", "CLICKS", "AD_REQUESTS", "MATCHED_REQUESTS")
    }
}

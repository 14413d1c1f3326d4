/*
 * Stand-in for the AppMint Push service (AppMintPushClient and its extension files), reached
 * through ApiConfig.pushBaseUrl. Keeps in memory, per user id: registered apps with their phones,
 * sends (scheduled / sent / cancelled) with delivery and open/click stats, automations, in-app
 * campaigns with the shows, clicks, dismissals and answers phones report (per-day stats), and
 * uploaded images (served under /img/ at the address the upload returns). Serves the /api/push/... routes of the client and the /push/... routes of its
 * extension functions (which name the package "package" instead of "packageName").
 * "Sending" delivers to the app's phones that match the audience; tests record opens and clicks
 * the way phones would report them (open(), inApp()).
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class PushStandIn : StandInServer() {

    class Phone(val country: String = "US", val language: String = "en", val sdk: Int = 34,
                val appVersion: String = "1.0", val notificationsOn: Boolean = true, val userId: String = "")

    class App(val owner: String, val packageName: String, var appName: String, var projectId: String,
              var hasCredentials: Boolean = false, var capPerDay: Int = 0, val phones: MutableList<Phone> = mutableListOf())

    class Send(val id: String, val owner: String, val packageName: String, var title: String, var body: String,
               var imageUrl: String, var link: String, var surface: String, var status: String,
               var scheduledAt: Long, var sentAt: Long, val createdAt: Long, var design: JSONObject?,
               var audience: JSONObject?, var targeted: List<Phone> = emptyList(),
               var opened: Int = 0, var clicked: Int = 0, val buttons: MutableMap<String, Int> = LinkedHashMap())

    val apps = LinkedHashMap<String, App>()
    val sends = LinkedHashMap<String, Send>()
    val automations = LinkedHashMap<String, JSONObject>()
    val campaigns = LinkedHashMap<String, JSONObject>()
    /** Per in-app campaign: the time and kind (shown, clicked, dismissed, answered) of each report. */
    val inAppEvents = LinkedHashMap<String, MutableList<Pair<Long, String>>>()
    val images = LinkedHashMap<String, ByteArray>()
    private var seq = 0
    private fun nextId(prefix: String) = prefix + (++seq)

    /** Phones report that [n] of them opened send [id] (and [clicks] clicked button [button]). */
    @Synchronized fun open(id: String, n: Int, clicks: Int = 0, button: Int = 0) {
        val s = sends.getValue(id)
        s.opened += n; s.clicked += clicks
        if (clicks > 0) s.buttons.merge(button.toString(), clicks, Int::plus)
    }

    /** Phones report [n] events of [kind] (shown, clicked, dismissed, answered) for campaign [id] at [at]. */
    @Synchronized fun inApp(id: String, kind: String, n: Int = 1, at: Long = System.currentTimeMillis()) {
        campaigns.getValue(id)
        repeat(n) { inAppEvents.getOrPut(id) { mutableListOf() } += at to kind }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun pkgOf(o: JSONObject, q: Map<String, String> = emptyMap()) =
        o.optString("packageName").ifEmpty { o.optString("package") }
            .ifEmpty { q["packageName"].orEmpty() }.ifEmpty { q["package"].orEmpty() }

    private fun user(call: Call): String =
        if (call.method == "GET") call.query["userId"].orEmpty() else call.json.optString("userId")

    /** The caller's app, or the error reply the service gives. */
    private fun owned(pkg: String, userId: String): Pair<App?, Reply?> {
        val app = apps[pkg] ?: return null to error(404, "app_not_registered")
        return if (app.owner != userId) null to error(403, "not_your_app") else app to null
    }

    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    private fun matches(p: Phone, aud: JSONObject?): Boolean {
        if (aud == null) return true
        val countries = strings(aud.optJSONArray("countries"))
        val languages = strings(aud.optJSONArray("languages"))
        val versions = strings(aud.optJSONArray("appVersions"))
        val users = strings(aud.optJSONArray("users"))
        return (countries.isEmpty() || p.country in countries) &&
            (languages.isEmpty() || p.language in languages) &&
            (versions.isEmpty() || p.appVersion in versions) &&
            (users.isEmpty() || p.userId in users) &&
            (!aud.has("sdkMin") || p.sdk >= aud.getInt("sdkMin")) &&
            (!aud.has("sdkMax") || p.sdk <= aud.getInt("sdkMax")) &&
            (!aud.optBoolean("notifOn") || p.notificationsOn) &&
            (!aud.optBoolean("notifOff") || !p.notificationsOn)
    }

    private fun audienceText(aud: JSONObject?): String {
        if (aud == null || aud.length() == 0) return "Everyone"
        val parts = mutableListOf<String>()
        strings(aud.optJSONArray("countries")).takeIf { it.isNotEmpty() }?.let { parts += "Countries: " + it.joinToString() }
        strings(aud.optJSONArray("languages")).takeIf { it.isNotEmpty() }?.let { parts += "Languages: " + it.joinToString() }
        strings(aud.optJSONArray("appVersions")).takeIf { it.isNotEmpty() }?.let { parts += "Versions: " + it.joinToString() }
        if (aud.optBoolean("notifOn")) parts += "Notifications on"
        if (aud.optBoolean("notifOff")) parts += "Notifications off"
        return parts.joinToString(" · ").ifEmpty { "Everyone" }
    }

    private fun appJson(a: App) = JSONObject().put("packageName", a.packageName).put("package", a.packageName)
        .put("appName", a.appName).put("projectId", a.projectId).put("hasCredentials", a.hasCredentials)
        .put("capPerDay", a.capPerDay)
        .put("devices", JSONObject().put("phones", a.phones.size)
            .put("notificationsOff", a.phones.count { !it.notificationsOn })
            .put("active30", a.phones.size))

    private fun statsJson(list: List<Send>): JSONObject {
        val received = list.sumOf { s -> s.targeted.count { it.notificationsOn } }
        val blocked = list.sumOf { s -> s.targeted.count { !it.notificationsOn } }
        val opened = list.sumOf { it.opened }
        val clicked = list.sumOf { it.clicked }
        fun rate(n: Int) = if (received == 0) 0.0 else n * 100.0 / received
        return JSONObject().put("received", received).put("blocked", blocked).put("opened", opened)
            .put("clicked", clicked).put("openRate", rate(opened)).put("clickRate", rate(clicked))
            .put("blockedRate", if (received + blocked == 0) 0.0 else blocked * 100.0 / (received + blocked))
    }

    private fun sendJson(s: Send) = JSONObject().put("id", s.id).put("packageName", s.packageName)
        .put("package", s.packageName).put("title", s.title).put("body", s.body).put("imageUrl", s.imageUrl)
        .put("link", s.link).put("surface", s.surface).put("status", s.status).put("scheduledAt", s.scheduledAt)
        .put("sentAt", s.sentAt).put("createdAt", s.createdAt).put("audienceText", audienceText(s.audience))
        .apply {
            s.design?.let { put("design", it) }
            s.audience?.let { put("audience", it) }
            if (s.status == "sent") {
                put("stats", statsJson(listOf(s)))
                put("delivery", JSONObject().put("targeted", s.targeted.size).put("accepted", s.targeted.size)
                    .put("failed", 0).put("removed", 0).put("pending", 0).put("lastError", "").put("capped", 0))
            }
        }

    private fun counts(list: List<Send>, pick: (Phone) -> String) = JSONArray().apply {
        list.flatMap { it.targeted }.groupingBy(pick).eachCount().entries.sortedByDescending { it.value }
            .forEach { put(JSONObject().put("key", it.key).put("k", it.key).put("n", it.value)) }
    }

    private fun report(list: List<Send>, days: Int): JSONObject {
        val sent = list.filter { it.status == "sent" }
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        return JSONObject().put("days", days).put("campaigns", sent.size).put("totals", statsJson(sent))
            .put("breakdown", JSONObject().put("countries", counts(sent) { it.country })
                .put("android", counts(sent) { it.sdk.toString() })
                .put("buttons", JSONArray().apply {
                    sent.flatMap { it.buttons.entries }.groupBy({ it.key }, { it.value })
                        .forEach { (k, v) -> put(JSONObject().put("key", k).put("n", v.sum())) }
                }))
            .put("series", JSONArray().apply {
                sent.groupBy { day.format(java.util.Date(it.sentAt)) }.toSortedMap().forEach { (d, l) ->
                    val st = statsJson(l)
                    put(JSONObject().put("day", d).put("received", st.getInt("received"))
                        .put("opened", st.getInt("opened")).put("clicked", st.getInt("clicked")))
                }
            })
    }

    private fun deliver(s: Send, app: App) {
        s.targeted = app.phones.filter { matches(it, s.audience) }
        s.status = "sent"; s.sentAt = System.currentTimeMillis()
    }

    private fun createSend(b: JSONObject, userId: String): Reply {
        val (app, err) = owned(pkgOf(b), userId)
        if (app == null) return err!!
        if (!app.hasCredentials) return error(409, "no_credentials")
        if (b.optString("title").isBlank()) return error(400, "bad_request", "A notification needs a title.")
        val now = System.currentTimeMillis()
        if (app.capPerDay > 0 && sends.values.count { it.packageName == app.packageName && it.status == "sent" &&
                now - it.sentAt < 86_400_000L } >= app.capPerDay) return error(429, "daily_cap")
        val at = b.optLong("scheduleAt", 0L)
        val s = Send(nextId("s"), userId, app.packageName, b.optString("title"), b.optString("body"),
            b.optString("imageUrl"), b.optString("link"), b.optString("surface", "both"), "scheduled",
            at, 0L, now, b.optJSONObject("design"), b.optJSONObject("audience"))
        if (at <= now) deliver(s, app)
        sends[s.id] = s
        return ok(sendJson(s))
    }

    private fun ownedSend(id: String, userId: String): Pair<Send?, Reply?> {
        val s = sends[id] ?: return null to error(404, "not_found")
        return if (s.owner != userId) null to error(403, "not_your_app") else s to null
    }

    private fun saveAutomation(b: JSONObject, userId: String): Reply {
        val (app, err) = owned(pkgOf(b), userId)
        if (app == null) return err!!
        val id = b.optString("id").ifEmpty { nextId("a") }
        val prev = automations[id]
        if (prev != null && prev.getString("owner") != userId) return error(403, "not_your_app")
        val now = System.currentTimeMillis()
        val msg = b.optJSONObject("message") ?: JSONObject()
        automations[id] = JSONObject().put("id", id).put("owner", userId).put("packageName", app.packageName)
            .put("package", app.packageName).put("name", b.optString("name")).put("kind", b.optString("kind"))
            .put("trigger", b.optJSONObject("trigger") ?: JSONObject()).put("message", msg)
            .put("title", msg.optString("title")).put("body", msg.optString("body"))
            .put("imageUrl", msg.optString("imageUrl")).put("link", msg.optString("link"))
            .put("surface", msg.optString("surface", "both")).put("enabled", b.optBoolean("enabled"))
            .put("createdAt", prev?.optLong("createdAt") ?: now).put("updatedAt", now)
            .put("audienceText", audienceText(b.optJSONObject("audience")))
            .apply { b.optJSONObject("audience")?.let { put("audience", it) } }
        return ok(JSONObject().put("id", id))
    }

    private fun deleteOwned(map: MutableMap<String, JSONObject>, id: String, userId: String): Reply {
        val o = map[id] ?: return error(404, "not_found")
        if (o.getString("owner") != userId) return error(403, "not_your_app")
        map.remove(id)
        return ok(JSONObject().put("ok", true))
    }

    private fun list(map: Map<String, JSONObject>, pkg: String, userId: String) = JSONArray().apply {
        map.values.filter { it.getString("owner") == userId && (pkg.isEmpty() || it.getString("packageName") == pkg) }
            .forEach { put(JSONObject(it.toString()).apply { remove("owner") }) }
    }

    /** Campaign [id]'s reports of the last [days] days, one entry per day that has any. */
    private fun inAppDays(id: String, days: Int) = JSONArray().apply {
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val since = System.currentTimeMillis() - days * 86_400_000L
        inAppEvents[id].orEmpty().filter { it.first >= since }.groupBy { day.format(java.util.Date(it.first)) }
            .toSortedMap().forEach { (d, l) ->
                put(JSONObject().put("day", d).apply {
                    listOf("shown", "clicked", "dismissed", "answered").forEach { k -> put(k, l.count { it.second == k }) }
                })
            }
    }

    override fun handle(call: Call): Reply {
        if (call.method == "GET" && call.path.startsWith("/img/")) {
            val bytes = images[call.path.removePrefix("/img/")] ?: return error(404, "not_found")
            val type = java.net.URLConnection.guessContentTypeFromStream(bytes.inputStream()) ?: "application/octet-stream"
            return Reply(200, "", type, bytes)
        }
        val userId = user(call)
        if (userId.isEmpty()) return error(401, "unauthorized")
        val p = call.path
        val segs = p.trim('/').split('/')
        val m = call.method
        return when {
            // ── apps ──
            m == "GET" && p == "/api/push/apps" -> ok(JSONObject().put("apps",
                JSONArray().apply { apps.values.filter { it.owner == userId }.forEach { put(appJson(it)) } }))
            m == "POST" && p == "/api/push/apps/register" -> {
                val b = call.json
                val pkg = pkgOf(b)
                val gs = runCatching { JSONObject(b.optString("googleServicesJson")) }.getOrNull()
                    ?: return error(400, "firebase_required")
                val projectId = gs.optJSONObject("project_info")?.optString("project_id").orEmpty()
                val clients = gs.optJSONArray("client") ?: JSONArray()
                val ownsPkg = (0 until clients.length()).any {
                    clients.getJSONObject(it).optJSONObject("client_info")?.optJSONObject("android_client_info")
                        ?.optString("package_name") == pkg
                }
                val existing = apps[pkg]
                when {
                    existing != null && existing.owner != userId -> error(409, "package_taken")
                    projectId.isEmpty() || !ownsPkg -> error(400, "not_your_firebase")
                    else -> {
                        val app = existing ?: App(userId, pkg, b.optString("appName"), projectId)
                        app.appName = b.optString("appName").ifEmpty { app.appName }; app.projectId = projectId
                        apps[pkg] = app
                        ok(JSONObject().put("credentials", app.hasCredentials))
                    }
                }
            }
            m == "POST" && (p == "/api/push/apps/credentials" || p == "/push/credentials") -> {
                val b = call.json
                val (app, err) = owned(pkgOf(b), userId)
                if (app == null) return err!!
                val sa = b.optJSONObject("serviceAccount")
                    ?: runCatching { JSONObject(b.optString("serviceAccountJson")) }.getOrNull()
                if (sa == null || sa.optString("type") != "service_account" || sa.optString("private_key").isEmpty() ||
                    sa.optString("client_email").isEmpty()) return error(400, "invalid_key")
                if (sa.optString("project_id") != app.projectId) return error(400, "not_your_firebase")
                app.hasCredentials = true
                ok(JSONObject().put("projectId", app.projectId).put("clientEmail", sa.optString("client_email")))
            }
            m == "POST" && (p == "/api/push/apps/delete" || p == "/push/unregister") -> {
                val (app, err) = owned(pkgOf(call.json), userId)
                if (app == null) return err!!
                apps.remove(app.packageName)
                sends.values.removeIf { it.packageName == app.packageName }
                ok(JSONObject().put("ok", true))
            }
            m == "POST" && (p == "/api/push/apps/cap" || p == "/push/settings") -> {
                val b = call.json
                val (app, err) = owned(pkgOf(b), userId)
                if (app == null) return err!!
                app.capPerDay = b.optInt("capPerDay").coerceIn(0, 24)
                ok(JSONObject().put("capPerDay", app.capPerDay))
            }
            m == "POST" && (p == "/api/push/apps/audience-count" || p == "/push/audience/count") -> {
                val b = call.json
                val (app, err) = owned(pkgOf(b), userId)
                if (app == null) return err!!
                val aud = b.optJSONObject("audience")
                ok(JSONObject().put("phones", app.phones.count { matches(it, aud) }).put("audienceText", audienceText(aud)))
            }
            m == "GET" && (p == "/api/push/apps/audience-options" || p == "/push/audience/options") -> {
                val (app, err) = owned(pkgOf(JSONObject(), call.query), userId)
                if (app == null) return err!!
                val fake = listOf(Send("", userId, app.packageName, "", "", "", "", "", "sent", 0, 0, 0, null, null, app.phones))
                ok(JSONObject().put("countries", counts(fake) { it.country }).put("languages", counts(fake) { it.language })
                    .put("appVersions", counts(fake) { it.appVersion }).put("tags", JSONArray())
                    .put("withUserId", app.phones.count { it.userId.isNotEmpty() }))
            }
            // ── sends ──
            m == "GET" && (p == "/api/push/sends" || p == "/push/history") -> {
                val pkg = pkgOf(JSONObject(), call.query)
                ok(JSONObject().put("sends", JSONArray().apply {
                    sends.values.filter { it.owner == userId && (pkg.isEmpty() || it.packageName == pkg) }
                        .sortedByDescending { it.createdAt }.forEach { put(sendJson(it)) }
                }))
            }
            m == "POST" && (p == "/api/push/sends" || p == "/push/send") -> createSend(call.json, userId)
            m == "POST" && (p == "/api/push/sends/update" || p == "/push/update") -> {
                val b = call.json
                val (s, err) = ownedSend(b.optString("id"), userId)
                if (s == null) return err!!
                if (s.status != "scheduled") return error(409, "already_sent")
                s.title = b.optString("title"); s.body = b.optString("body")
                s.imageUrl = b.optString("imageUrl"); s.link = b.optString("link")
                if (b.has("surface")) s.surface = b.getString("surface")
                if (b.has("scheduleAt")) s.scheduledAt = b.getLong("scheduleAt")
                b.optJSONObject("design")?.let { s.design = it }
                b.optJSONObject("audience")?.let { s.audience = it }
                ok(sendJson(s))
            }
            m == "POST" && (segs.size == 5 && segs[2] == "sends" && segs[4] == "cancel" || p == "/push/cancel") -> {
                val (s, err) = ownedSend(if (p == "/push/cancel") call.json.optString("id") else segs[3], userId)
                if (s == null) return err!!
                if (s.status != "scheduled") return error(409, "already_sent", "Only a scheduled notification can be cancelled.")
                s.status = "cancelled"
                ok(JSONObject().put("ok", true))
            }
            m == "POST" && (segs.size == 5 && segs[2] == "sends" && segs[4] == "delete" || p == "/push/delete") -> {
                val (s, err) = ownedSend(if (p == "/push/delete") call.json.optString("id") else segs[3], userId)
                if (s == null) return err!!
                sends.remove(s.id)
                ok(JSONObject().put("ok", true))
            }
            m == "GET" && segs.size == 5 && segs[2] == "sends" && segs[4] == "stats" -> {
                val (s, err) = ownedSend(segs[3], userId)
                if (s == null) return err!!
                ok(report(listOf(s), 1))
            }
            m == "GET" && (p == "/api/push/stats" || p == "/push/stats") -> {
                val q = call.query
                val days = q["days"]?.toIntOrNull() ?: 30
                val since = System.currentTimeMillis() - days * 86_400_000L
                val pkg = pkgOf(JSONObject(), q)
                val list = sends.values.filter { it.owner == userId && (pkg.isEmpty() || it.packageName == pkg) &&
                    (q["sendId"] == null || it.id == q["sendId"]) && it.createdAt >= since }
                ok(report(list, days))
            }
            // ── automations ──
            m == "GET" && (p == "/api/push/automations" || p == "/push/automations") ->
                ok(JSONObject().put("automations", list(automations, pkgOf(JSONObject(), call.query), userId)))
            m == "POST" && (p == "/api/push/automations" || p == "/push/automations/save") -> saveAutomation(call.json, userId)
            m == "POST" && p == "/api/push/automations/enabled" -> {
                val a = automations[call.json.optString("id")]?.takeIf { it.getString("owner") == userId }
                    ?: return error(404, "not_found")
                a.put("enabled", call.json.optBoolean("enabled"))
                ok(JSONObject().put("ok", true))
            }
            m == "POST" && (segs.size == 5 && segs[2] == "automations" && segs[4] == "delete" || p == "/push/automations/delete") ->
                deleteOwned(automations, if (p.startsWith("/push/")) call.json.optString("id") else segs[3], userId)
            // ── in-app campaigns ──
            m == "GET" && (p == "/api/push/inapp" || p == "/push/inapp/list") ->
                ok(JSONObject().put("campaigns", list(campaigns, pkgOf(JSONObject(), call.query), userId)))
            m == "POST" && (p == "/api/push/inapp" || p == "/push/inapp/save") -> {
                val b = call.json
                val (app, err) = owned(pkgOf(b), userId)
                if (app == null) return err!!
                val id = b.optString("id").ifEmpty { nextId("c") }
                val now = System.currentTimeMillis()
                campaigns[id] = JSONObject(b.toString()).put("id", id).put("owner", userId)
                    .put("packageName", app.packageName).put("package", app.packageName)
                    .put("createdAt", campaigns[id]?.optLong("createdAt") ?: now).put("updatedAt", now)
                    .put("audienceText", audienceText(b.optJSONObject("audience")))
                    .apply { remove("userId") }
                ok(JSONObject().put("id", id))
            }
            m == "POST" && p == "/push/inapp/toggle" -> {
                val c = campaigns[call.json.optString("id")]?.takeIf { it.getString("owner") == userId }
                    ?: return error(404, "not_found")
                c.put("enabled", call.json.optBoolean("enabled"))
                ok(JSONObject().put("ok", true))
            }
            m == "POST" && (segs.size == 5 && segs[2] == "inapp" && segs[4] == "delete" || p == "/push/inapp/delete") -> {
                val id = if (p.startsWith("/push/")) call.json.optString("id") else segs[3]
                deleteOwned(campaigns, id, userId).also { if (it.code == 200) inAppEvents.remove(id) }
            }
            m == "GET" && (segs.size == 5 && segs[2] == "inapp" && segs[4] == "days" || p == "/push/inapp/stats") -> {
                val id = if (p == "/push/inapp/stats") call.query["id"].orEmpty() else segs[3]
                val c = campaigns[id] ?: return error(404, "not_found")
                if (c.getString("owner") != userId) return error(403, "not_your_app")
                ok(JSONObject().put("series", inAppDays(id, call.query["days"]?.toIntOrNull() ?: 30)))
            }
            m == "POST" && p == "/push/upload-image" -> {
                val data = runCatching { java.util.Base64.getDecoder().decode(call.json.optString("dataBase64")) }.getOrNull()
                if (data == null || data.isEmpty()) error(400, "bad_request")
                else nextId("i").let { name -> images[name] = data; ok(JSONObject().put("url", "$url/img/$name")) }
            }
            else -> error(404, "not_found")
        }
    }
}

/*
 * Stand-in for AppMint Cloud (the `/v1/...` routes CloudApi calls): a small HTTP server on
 * 127.0.0.1 (ephemeral port) that tests start and stop. It keeps accounts (made from the ID tokens
 * of GoogleSignInStandIn), sessions, wallets with their AI credit balances (a phone's own wallet
 * moves into the account's), linked devices, apps with their versions, blobs, AI chats and teams
 * in memory. Blob answers are binary, so it runs its own HttpServer.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant

class CloudStandIn : AutoCloseable {

    class Account(val id: String, val email: String, val name: String) {
        var plan = "free"
        val walletId = "w" + hex(sha("wallet", id)).take(32)
        val devices = LinkedHashMap<String, JSONObject>()
    }

    class Version(val id: Long, val files: Map<String, Pair<String, Long>>, val label: String?, val createdAt: Long, val settings: JSONObject?)

    class App(val id: String, val owner: String, val localId: String, val scope: String) {
        var name = ""
        var kind = ""
        var manifestSha: String? = null
        var files: Map<String, Pair<String, Long>> = emptyMap()
        var settings: JSONObject? = null
        var updatedAt = 0L
        var lastOpenedAt = 0L
        val versions = ArrayList<Version>()
    }

    class Chat(val id: String, var name: String, var sha256: String, var size: Long, var updatedAt: String, var deletedAt: String? = null)

    class Team(val id: String, var name: String, val owner: String) {
        val members = LinkedHashMap<String, String>() // user id -> role
        val invites = ArrayList<JSONObject>()        // id, email, role
        val shared = ArrayList<String>()             // app ids shared into the team
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every request received, in order ("METHOD /path"). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val accounts = LinkedHashMap<String, Account>()          // user id -> account
    val sessions = LinkedHashMap<String, String>()           // token -> user id
    val apps = LinkedHashMap<String, App>()                  // app id -> app
    val blobs = HashMap<String, ByteArray>()                 // sha256 -> bytes
    val chats = LinkedHashMap<String, LinkedHashMap<String, Chat>>() // user id -> chat id -> chat
    val chatBlobs = HashMap<String, ByteArray>()             // user|chat -> gzipped bytes
    val teams = LinkedHashMap<String, Team>()
    val balances = HashMap<String, Int>()                    // wallet id (a phone's own id or an account's) -> AI credits
    var storeEnabled = true
    private var nextVersion = 1L
    private var nextId = 1

    fun start(): CloudStandIn {
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    /** The account behind [email], if it signed in. */
    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email == email }

    /** Apps [userId] keeps (not team apps). */
    fun appsOf(userId: String): List<App> = apps.values.filter { it.owner == userId && it.scope == "/v1" }

    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json")

    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())
    private fun ok(o: JSONObject = JSONObject()) = json(200, o)
    private fun err(code: Int, c: String, message: String) = json(code, JSONObject().put("code", c).put("error", message))

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            log += "${ex.requestMethod} $path"
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { handle(ex.requestMethod, path, auth, body) }
        } catch (e: Exception) {
            err(500, "stand_in_failure", e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) } else ex.close()
    }

    private fun handle(method: String, path: String, token: String?, raw: ByteArray): Reply {
        val seg = path.trim('/').split('/')
        if (seg.firstOrNull() == "blobs" && method == "GET") {
            val bytes = blobs[seg.getOrNull(1)] ?: return err(404, "not_found", "No such file.")
            return Reply(200, bytes, "application/octet-stream")
        }
        if (path == "/v1/config") {
            return ok(JSONObject().put("enabled", storeEnabled).put("packBytes", 50L shl 20).put("plans", plansJson())
                .put("buy", JSONObject().put("android", JSONObject().put("starter", true).put("pro", true).put("studio", true))))
        }
        if (path == "/v1/auth/google" && method == "POST") {
            val b = JSONObject(String(raw))
            val claims = GoogleSignInStandIn.claimsOf(b.optString("idToken"))
                ?: return err(401, "bad_token", "Google sign-in could not be checked.")
            val id = hex(sha("user", claims.first)).take(32)
            val acct = accounts.getOrPut(id) { Account(id, claims.first, claims.second) }
            val tok = "t" + hex(sha("session", id, System.nanoTime()))
            sessions[tok] = id
            acct.devices[b.optString("deviceId")] = JSONObject().put("label", b.optString("label"))
            return ok(JSONObject().put("token", tok).put("user", userJson(acct)))
        }
        val userId = token?.let { sessions[it] } ?: return err(401, "unauthorized", "Please sign in again.")
        val acct = accounts.getValue(userId)
        // With the store turned off the cloud rests: everything past /me answers 410 with its notice.
        if (!storeEnabled && path != "/v1/me" && path != "/v1/link" && path != "/v1/wallet") {
            return err(410, "resting", "AppMint Cloud is resting. Your apps stay on this phone.")
        }
        val body = if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject())
        when {
            path == "/v1/me" -> return ok(meJson(acct))
            path == "/v1/link" && method == "POST" -> {
                acct.devices[body.optString("deviceId")] = body
                return ok(JSONObject().put("linked", true))
            }
            path == "/v1/wallet" -> return ok(JSONObject().put("walletId", acct.walletId))
            path == "/v1/wallet/move" -> {
                // The phone's own balance moves into the account's wallet.
                val moved = balances.put(body.optString("deviceId"), 0) ?: 0
                val balance = (balances[acct.walletId] ?: 0) + moved
                balances[acct.walletId] = balance
                return ok(JSONObject().put("walletId", acct.walletId).put("balance", balance).put("moved", moved))
            }
            path == "/v1/auth/signout" -> { sessions.remove(token); return ok() }
            path == "/v1/sessions" && method == "GET" -> return ok(JSONObject().put("sessions", JSONArray(sessions.filterValues { it == userId }.keys.map {
                JSONObject().put("id", it.take(12)).put("platform", "android").put("label", "Phone").put("current", it == token)
            })))
            path == "/v1/account" && method == "DELETE" -> {
                apps.values.removeAll { it.owner == userId }
                accounts.remove(userId); sessions.values.removeAll { it == userId }
                return ok()
            }
            path == "/v1/presence" || path == "/presence" -> return ok(JSONObject().put("inTeam", teams.values.any { userId in it.members }))
            seg.size >= 2 && seg[0] == "v1" && seg[1] == "ai-chats" -> return chatsRoute(method, seg, acct, raw, body)
            seg.size >= 2 && seg[0] == "v1" && seg[1] == "teams" -> return teamsRoute(method, seg.drop(2), acct, body)
        }
        // App routes, at "/v1" or "/v1/teams/<id>".
        val scope: String
        val rest: List<String>
        if (seg.size >= 3 && seg[1] == "teams") { scope = "/v1/teams/${seg[2]}"; rest = seg.drop(3) } else { scope = "/v1"; rest = seg.drop(1) }
        if (rest.firstOrNull() == "blobs" && method == "PUT") {
            val sha = rest.getOrNull(1).orEmpty()
            if (hex(MessageDigest.getInstance("SHA-256").digest(raw)) != sha) return err(400, "bad_blob", "The file does not match its hash.")
            blobs[sha] = raw
            return ok()
        }
        if (rest.firstOrNull() == "apps" && rest.size >= 2) {
            val key = rest[1]
            val sub = rest.drop(2)
            when {
                sub == listOf("prepare") && method == "POST" -> {
                    val files = body.optJSONObject("manifest")?.optJSONObject("files") ?: JSONObject()
                    val missing = JSONArray()
                    files.keys().forEach { p -> val sha = files.getJSONObject(p).getString("sha256"); if (sha !in blobs) missing.put(JSONObject().put("sha256", sha)) }
                    return ok(JSONObject().put("missing", missing))
                }
                sub == listOf("commit") && method == "POST" -> return commit(scope, key, acct, body)
                sub.isEmpty() && method == "GET" -> {
                    val app = apps[key] ?: return err(404, "not_found", "This app is not in your cloud.")
                    return ok(contentJson(app, app.files, app.settings))
                }
                sub.isEmpty() && method == "DELETE" -> {
                    if (apps[key]?.owner != userId) return err(404, "not_found", "This app is not in your cloud.")
                    apps.remove(key)
                    return ok()
                }
                sub == listOf("opened") -> { apps[key]?.lastOpenedAt = System.currentTimeMillis(); return ok() }
                sub == listOf("versions") -> {
                    val app = apps[key] ?: return err(404, "not_found", "This app is not in your cloud.")
                    return ok(JSONObject().put("versions", JSONArray(app.versions.reversed().map {
                        JSONObject().put("id", it.id).put("label", it.label ?: "").put("sizeBytes", it.files.values.sumOf { f -> f.second })
                            .put("createdAt", Instant.ofEpochMilli(it.createdAt).toString())
                    })))
                }
                sub.size == 3 && sub[0] == "versions" && sub[2] == "restore" -> {
                    val app = apps[key] ?: return err(404, "not_found", "This app is not in your cloud.")
                    val v = app.versions.firstOrNull { it.id == sub[1].toLong() } ?: return err(404, "not_found", "That version is gone.")
                    return ok(contentJson(app, v.files, v.settings))
                }
            }
        }
        return err(404, "not_found", "No such route: $method $path")
    }

    private fun commit(scope: String, localId: String, acct: Account, body: JSONObject): Reply {
        val files = body.optJSONObject("manifest")?.optJSONObject("files") ?: JSONObject()
        val map = LinkedHashMap<String, Pair<String, Long>>()
        files.keys().forEach { p -> val f = files.getJSONObject(p); map[p] = f.getString("sha256") to f.getLong("size") }
        if (map.values.any { it.first !in blobs }) return err(400, "missing_blobs", "Some files did not arrive.")
        val owner = if (scope == "/v1") acct.id else teams[scope.substringAfterLast('/')]?.owner ?: acct.id
        var app = apps.values.firstOrNull { it.owner == owner && it.localId == localId && it.scope == scope }
        val base = body.optString("baseSha", "")
        if (app != null && base.isNotEmpty() && app.manifestSha != null && base != app.manifestSha) {
            return json(409, JSONObject().put("code", "conflict").put("error", "The cloud copy changed on another phone.").put("manifestSha", app.manifestSha))
        }
        if (app == null) {
            if (scope == "/v1" && appsOf(owner).size >= (plansJson().getJSONObject(acct.plan).optInt("apps", 1))) {
                val holder = appsOf(owner).first()
                return json(402, JSONObject().put("code", "free_slot_taken").put("error", "Your plan keeps one app in the cloud.")
                    .put("app", JSONObject().put("name", holder.name)))
            }
            app = App(hex(sha("app", nextId++, localId)).take(32), owner, localId, scope)
            apps[app.id] = app
        }
        app.name = body.optString("name"); app.kind = body.optString("kind")
        app.files = map; app.settings = body.optJSONObject("settings")
        app.manifestSha = hex(sha("manifest", map.toSortedMap().toString()))
        app.updatedAt = System.currentTimeMillis()
        app.versions += Version(nextVersion++, map, body.optString("label", "").ifBlank { null }, app.updatedAt, app.settings)
        return ok(JSONObject().put("app", appJson(app)))
    }

    private fun chatsRoute(method: String, seg: List<String>, acct: Account, raw: ByteArray, body: JSONObject): Reply {
        val mine = chats.getOrPut(acct.id) { LinkedHashMap() }
        val id = seg.getOrNull(2)
        val blobPath = seg.getOrNull(3) == "blob"
        return when {
            id == null -> ok(JSONObject().put("chats", JSONArray(mine.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("sha256", it.sha256).put("size", it.size).put("updatedAt", it.updatedAt)
                    .apply { it.deletedAt?.let { d -> put("deletedAt", d) } }
            })))
            blobPath && method == "PUT" -> { chatBlobs["${acct.id}|$id"] = raw; ok() }
            method == "POST" -> {
                if (mine[id]?.deletedAt != null) return err(409, "chat_deleted", "This chat was deleted on another device.")
                if (body.optString("sha256") !in blobs) return err(400, "missing_blobs", "The chat did not arrive.")
                mine[id] = Chat(id, body.optString("name"), body.optString("sha256"), body.optLong("size"), body.optString("updatedAt"))
                ok(JSONObject().put("saved", true))
            }
            method == "GET" -> {
                val chat = mine[id]?.takeIf { it.deletedAt == null } ?: return err(404, "not_found", "No such chat.")
                val bytes = blobs[chat.sha256] ?: return err(404, "not_found", "No such chat.")
                Reply(200, bytes, "application/octet-stream")
            }
            method == "DELETE" -> {
                mine[id]?.deletedAt = Instant.now().toString()
                chatBlobs.remove("${acct.id}|$id")
                ok()
            }
            else -> err(404, "not_found", "No such route.")
        }
    }

    private fun teamsRoute(method: String, rest: List<String>, acct: Account, body: JSONObject): Reply {
        fun team(id: String) = teams[id]
        if (rest.isEmpty()) {
            if (method == "POST") {
                val t = Team(hex(sha("team", nextId++)).take(32), body.optString("name", "Team"), acct.id)
                t.members[acct.id] = "owner"
                teams[t.id] = t
                return ok(JSONObject().put("team", teamJson(t, acct.id)))
            }
            return ok(teamsPage(acct))
        }
        if (rest[0] == "invites" && rest.size == 3) {
            val t = teams.values.firstOrNull { tm -> tm.invites.any { it.getString("id") == rest[1] } } ?: return err(404, "not_found", "That invite is gone.")
            val inv = t.invites.first { it.getString("id") == rest[1] }
            t.invites.remove(inv)
            if (rest[2] == "accept") t.members[acct.id] = inv.optString("role", "editor")
            return ok()
        }
        val t = team(rest[0]) ?: return err(404, "not_found", "That team is gone.")
        val sub = rest.drop(1)
        when {
            sub.isEmpty() && method == "DELETE" -> { teams.remove(t.id); return ok() }
            sub.isEmpty() && method == "POST" -> { t.name = body.optString("name", t.name); return ok(JSONObject().put("team", teamJson(t, acct.id))) }
            sub == listOf("invites") && method == "POST" -> {
                val inv = JSONObject().put("id", hex(sha("invite", nextId++)).take(16)).put("email", body.optString("email"))
                    .put("role", body.optString("role", "editor")).put("teamId", t.id).put("teamName", t.name)
                    .put("from", JSONObject().put("name", acct.name).put("email", acct.email))
                t.invites += inv
                return ok(JSONObject().put("invite", inv))
            }
            sub.size == 2 && sub[0] == "invites" && method == "DELETE" -> { t.invites.removeAll { it.getString("id") == sub[1] }; return ok() }
            sub.size == 2 && sub[0] == "members" && method == "DELETE" -> { t.members.remove(sub[1]); return ok() }
            sub.size == 2 && sub[0] == "members" && method == "POST" -> { t.members[sub[1]] = body.optString("role"); return ok() }
            sub == listOf("share") && method == "POST" -> {
                val app = apps[body.optString("appId")] ?: return err(404, "not_found", "This app is not in your cloud.")
                t.shared += app.id
                return ok()
            }
            sub.size == 2 && sub[0] == "share" && method == "DELETE" -> { t.shared.remove(sub[1]); return ok() }
            sub.size == 2 && sub[0] == "apps" && method == "DELETE" -> { t.shared.remove(sub[1]); apps.remove(sub[1]); return ok() }
        }
        return err(404, "not_found", "No such team route.")
    }

    /** The teams page: my teams with members, invites and shared apps, and invites for me. */
    fun teamsPage(acct: Account): JSONObject {
        val mine = teams.values.filter { acct.id in it.members }
        val invites = teams.values.flatMap { t -> t.invites.filter { it.optString("email") == acct.email } }
        val limit = plansJson().getJSONObject(acct.plan).optInt("teams", 0)
        return JSONObject().put("teams", JSONArray(mine.map { teamJson(it, acct.id) })).put("invites", JSONArray(invites))
            .put("canCreate", mine.count { it.owner == acct.id } < limit)
            .put("limits", JSONObject().put("teams", limit).put("teamMembers", plansJson().getJSONObject(acct.plan).optInt("teamMembers", 0)))
    }

    private fun personJson(id: String, role: String) =
        JSONObject().put("userId", id).put("role", role).put("email", accounts[id]?.email ?: "").put("name", accounts[id]?.name ?: "")

    /** A team as [viewerId] sees it: their role, the owner apart, the other members. */
    private fun teamJson(t: Team, viewerId: String) = JSONObject().put("id", t.id).put("name", t.name)
        .put("role", t.members[viewerId] ?: "viewer").put("owner", personJson(t.owner, "owner")).put("active", true)
        .put("members", JSONArray(t.members.filterKeys { it != t.owner }.map { (id, role) -> personJson(id, role) }))
        .put("invites", JSONArray(t.invites))
        .put("apps", JSONArray(t.shared.mapNotNull { apps[it] }.map { appJson(it) }))

    private fun plansJson() = JSONObject()
        .put("free", JSONObject().put("label", "Free").put("apps", 1).put("bytes", 100L shl 20).put("historyDays", 7).put("removeAfterDays", 90).put("teams", 0).put("teamMembers", 0))
        .put("starter", JSONObject().put("label", "Starter").put("apps", 5).put("bytes", 1L shl 30).put("historyDays", 30).put("teams", 1).put("teamMembers", 3))
        .put("pro", JSONObject().put("label", "Pro").put("apps", 25).put("bytes", 5L shl 30).put("historyDays", 90).put("teams", 3).put("teamMembers", 10))
        .put("studio", JSONObject().put("label", "Studio").put("bytes", 20L shl 30).put("historyDays", 365).put("teams", 10).put("teamMembers", 50))

    private fun userJson(a: Account) = JSONObject().put("id", a.id).put("email", a.email).put("name", a.name)

    fun meJson(a: Account): JSONObject {
        val plan = plansJson().getJSONObject(a.plan)
        val mine = appsOf(a.id)
        return JSONObject().put("user", userJson(a)).put("plan", a.plan)
            .put("limits", JSONObject().put("apps", plan.opt("apps") ?: JSONObject.NULL).put("bytes", plan.getLong("bytes")).put("historyDays", plan.getInt("historyDays")).put("domains", 0))
            .put("usage", JSONObject().put("bytes", mine.sumOf { app -> app.files.values.sumOf { it.second } }).put("apps", mine.size).put("domains", 0))
            .put("apps", JSONArray(mine.map { appJson(it) }))
            .put("plans", plansJson())
    }

    private fun appJson(app: App) = JSONObject().put("id", app.id).put("localId", app.localId).put("name", app.name)
        .put("kind", app.kind).put("sizeBytes", app.files.values.sumOf { it.second })
        .put("updatedAt", Instant.ofEpochMilli(app.updatedAt).toString())
        .apply { if (app.lastOpenedAt > 0) put("lastOpenedAt", Instant.ofEpochMilli(app.lastOpenedAt).toString()) }
        .put("manifestSha", app.manifestSha ?: "")
        .apply { if (app.scope != "/v1") put("teamId", app.scope.substringAfterLast('/')) }

    private fun contentJson(app: App, files: Map<String, Pair<String, Long>>, settings: JSONObject?): JSONObject {
        val f = JSONObject()
        files.forEach { (p, v) -> f.put(p, JSONObject().put("sha256", v.first).put("size", v.second).put("url", "$url/blobs/${v.first}")) }
        return JSONObject().put("app", appJson(app)).put("files", f).put("settings", settings ?: JSONObject.NULL)
    }

    companion object {
        fun sha(vararg parts: Any): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\u0000").toByteArray())
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}

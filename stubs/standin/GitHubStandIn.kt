/*
 * Stand-in for GitHub: the REST calls GitHubSyncer makes (/user, /user/repos, /repos/{o}/{r}, and
 * the git data API: blobs, trees, commits, refs) and the OAuth device flow TokenLoginUi runs
 * (/login/device/code, /login/oauth/access_token). Keeps repos, objects and refs in memory; every
 * REST call needs the one token it knows (401 otherwise).
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

class GitHubStandIn(val login: String, private val token: String, private val clientId: String = "") : StandInServer() {

    class Repo(val name: String, val private: Boolean) {
        val blobs = HashMap<String, ByteArray>()
        val trees = HashMap<String, Map<String, String>>() // tree sha -> path -> blob sha
        val commits = HashMap<String, Pair<String, List<String>>>() // commit sha -> tree, parents
        val refs = HashMap<String, String>()
    }

    val repos = LinkedHashMap<String, Repo>()

    /** The device code a user approves on GitHub's page; null until the app asks for one. */
    @Volatile var approvedDeviceCode: String? = null
    private var issuedDeviceCode: String? = null

    /** The user approves the code the app showed (as on github.com/login/device). */
    fun approvePendingCode() { approvedDeviceCode = issuedDeviceCode }

    /** Files on `main` of [fullName]: path -> text. */
    fun filesOnMain(fullName: String): Map<String, String> {
        val repo = repos[fullName] ?: return emptyMap()
        val commit = repo.refs["refs/heads/main"] ?: return emptyMap()
        val tree = repo.trees[repo.commits[commit]!!.first]!!
        return tree.mapValues { String(repo.blobs[it.value]!!, Charsets.UTF_8) }
    }

    private fun sha(vararg parts: Any): String =
        MessageDigest.getInstance("SHA-1").digest(parts.joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }

    override fun handle(call: Call): Reply {
        val p = call.path
        if (p == "/login/device/code") {
            if (call.form["client_id"] != clientId || clientId.isBlank()) return error(400, "incorrect_client_credentials")
            issuedDeviceCode = sha("device", System.nanoTime()).take(20)
            // The user code is the same fixed string each time and no code ever expires here,
            // while GitHub issues a fresh user code and answers expired_token after expires_in.
            return ok(JSONObject().put("device_code", issuedDeviceCode).put("user_code", "WDJB-MJHT")
                .put("verification_uri", "$url/login/device").put("interval", 1).put("expires_in", 60))
        }
        if (p == "/login/oauth/access_token") {
            val code = call.form["device_code"]
            return when {
                code == null || code != issuedDeviceCode -> ok(JSONObject().put("error", "bad_verification_code"))
                approvedDeviceCode != code -> ok(JSONObject().put("error", "authorization_pending"))
                else -> ok(JSONObject().put("access_token", token).put("token_type", "bearer").put("scope", "repo"))
            }
        }
        // Only the Bearer scheme passes here; GitHub also accepts the token scheme.
        if (call.headers["authorization"] != "Bearer $token") {
            return json(401, JSONObject().put("message", "Bad credentials"))
        }
        if (p == "/user" && call.method == "GET") return ok(JSONObject().put("login", login))
        if (p == "/user/repos" && call.method == "POST") {
            val b = call.json
            val full = "$login/${b.getString("name")}"
            if (repos.containsKey(full)) return json(422, JSONObject().put("message", "name already exists on this account"))
            repos[full] = Repo(b.getString("name"), b.optBoolean("private", false))
            return json(201, JSONObject().put("full_name", full).put("private", b.optBoolean("private")))
        }
        val m = Regex("^/repos/([^/]+)/([^/]+)(/.*)?$").find(p) ?: return json(404, JSONObject().put("message", "Not Found"))
        val full = "${m.groupValues[1]}/${m.groupValues[2]}"
        val repo = repos[full] ?: return json(404, JSONObject().put("message", "Not Found"))
        val rest = m.groupValues[3]
        return when {
            rest.isEmpty() && call.method == "GET" -> ok(JSONObject().put("full_name", full).put("private", repo.private))
            rest == "/git/blobs" && call.method == "POST" -> {
                val b = call.json
                val bytes = if (b.optString("encoding") == "base64") Base64.getDecoder().decode(b.getString("content"))
                else b.getString("content").toByteArray()
                // Ids here are SHA-1 of "blob", a NUL and the content with no size header, so they
                // differ from the ids git gives the same bytes.
                val s = sha("blob", String(bytes, Charsets.ISO_8859_1))
                repo.blobs[s] = bytes
                json(201, JSONObject().put("sha", s))
            }
            // Each entry needs the sha of a blob already stored, and mode, type and base_tree are
            // ignored, so the tree holds only the listed paths, unlike GitHub, which builds on
            // base_tree.
            rest == "/git/trees" && call.method == "POST" -> {
                val entries = call.json.getJSONArray("tree")
                val tree = LinkedHashMap<String, String>()
                for (i in 0 until entries.length()) {
                    val e = entries.getJSONObject(i)
                    val blob = e.getString("sha")
                    if (!repo.blobs.containsKey(blob)) return json(422, JSONObject().put("message", "tree.sha $blob is not a valid blob"))
                    tree[e.getString("path")] = blob
                }
                val s = sha("tree", tree)
                repo.trees[s] = tree
                json(201, JSONObject().put("sha", s))
            }
            rest == "/git/commits" && call.method == "POST" -> {
                val b = call.json
                val tree = b.getString("tree")
                if (!repo.trees.containsKey(tree)) return json(422, JSONObject().put("message", "Tree not found"))
                val parents = b.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                val s = sha("commit", tree, parents, b.optString("message"), System.nanoTime())
                repo.commits[s] = tree to parents
                json(201, JSONObject().put("sha", s).put("html_url", "https://github.com/$full/commit/$s"))
            }
            rest == "/git/refs/heads/main" && call.method == "GET" ->
                repo.refs["refs/heads/main"]?.let { ok(JSONObject().put("ref", "refs/heads/main").put("object", JSONObject().put("sha", it))) }
                    ?: json(404, JSONObject().put("message", "Not Found"))
            // Any known commit is accepted, without GitHub's fast-forward check or its force flag.
            rest == "/git/refs/heads/main" && call.method == "PATCH" -> {
                if (!repo.refs.containsKey("refs/heads/main")) return json(422, JSONObject().put("message", "Reference does not exist"))
                val s = call.json.getString("sha")
                if (!repo.commits.containsKey(s)) return json(422, JSONObject().put("message", "Object does not exist"))
                repo.refs["refs/heads/main"] = s
                ok(JSONObject().put("ref", "refs/heads/main").put("object", JSONObject().put("sha", s)))
            }
            rest == "/git/refs" && call.method == "POST" -> {
                val b = call.json
                val ref = b.getString("ref")
                if (repo.refs.containsKey(ref)) return json(422, JSONObject().put("message", "Reference already exists"))
                if (!repo.commits.containsKey(b.getString("sha"))) return json(422, JSONObject().put("message", "Object does not exist"))
                repo.refs[ref] = b.getString("sha")
                json(201, JSONObject().put("ref", ref).put("object", JSONObject().put("sha", b.getString("sha"))))
            }
            else -> json(404, JSONObject().put("message", "Not Found"))
        }
    }
}

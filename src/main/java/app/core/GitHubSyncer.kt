package app.core

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Mirrors the on-device project to a GitHub repo.
 *
 * Uses the git data API — create a blob per file, build a tree, commit it, and
 * point `refs/heads/main` at the new commit. Because this is a *mirror* of the
 * device (not a collaborative checkout), **every sync force-updates the repo to
 * exactly the on-device files**, including deleting files removed on-device. That
 * force semantics is the whole point; a README warns users not to edit the repo.
 *
 * Stateless beyond settings in [AiKeyStore]: the GitHub token, the GitHub login
 * (cached after the first `/user` call) and the private-repo flag.
 */
class GitHubSyncer(private val context: Context) {

    private val settings = AiKeyStore.getInstance(context)

    /**
     * Only the login is read; a blank or missing login throws rather than caching an empty owner
     * name.
     */
    suspend fun fetchLogin(token: String): String = withContext(Dispatchers.IO) {
        val user = sendRequest("GET", "/user", token)
        JSONObject(user).optString("login").ifBlank {
            throw GitHubApiException("GitHub returned no login for this token.")
        }
    }

    /**
     * Pushes [files] (repo-relative path → text content) as the complete contents of
     * [existingRepo], or of a new repo named after [appName] when [existingRepo] is null.
     * Returns the repo and commit links.
     */
    suspend fun pushProject(
        appName: String,
        existingRepo: String?,
        files: Map<String, String>,
        message: String,
    ): SyncResult = withContext(Dispatchers.IO) {
        // The token and empty-project checks run before any network call, so a failed check never
        // creates a repo.
        val token = settings.githubToken
            ?: throw GitHubApiException("Connect GitHub in Settings first.")
        if (files.isEmpty()) throw GitHubApiException("This project has no files to sync yet.")

        // The login is cached after the first fetch, so later syncs skip the `/user` call.
        val login = settings.githubLogin ?: fetchLogin(token).also { settings.setGithubLogin(it) }
        val repoFullName = existingRepo ?: createRepo(token, login, appName)
        // existingRepo must have the form `owner/name`; anything after the first slash stays in
        // the repo part.
        val (owner, repo) = repoFullName.split("/", limit = 2)

        // 1. Blob per file → tree entries. Force-sync = a tree containing only these
        //    files, so anything on the repo but not on-device is dropped.
        val treeEntries = JSONArray()
        // One blob request per file, so a sync makes at least N + 5 calls. A leading slash is
        // stripped because tree paths are repo-relative.
        files.forEach { (path, content) ->
            val blobSha = createBlob(token, owner, repo, content)
            treeEntries.put(
                JSONObject()
                    .put("path", path.removePrefix("/"))
                    .put("mode", "100644")
                    .put("type", "blob")
                    .put("sha", blobSha),
            )
        }
        // Plus a generated README that sets expectations about the mirror model.
        val readmeSha = createBlob(token, owner, repo, buildReadme(appName, repoFullName))
        treeEntries.put(
            JSONObject().put("path", "README.md").put("mode", "100644").put("type", "blob").put("sha", readmeSha),
        )

        // No `base_tree` is sent, so the new tree holds only the entries listed above.
        val tree = JSONObject(
            sendRequest("POST", "/repos/$owner/$repo/git/trees", token, JSONObject().put("tree", treeEntries).toString()),
        )
        val treeSha = tree.getString("sha")

        // 2. Commit, parented on the current tip when the branch already exists.
        val parentSha = getHeadSha(token, owner, repo)
        // Without a tip, the commit has no parents and becomes a root commit.
        val commitBody = JSONObject().put("message", message).put("tree", treeSha).apply {
            if (parentSha != null) put("parents", JSONArray().put(parentSha))
        }
        val commit = JSONObject(sendRequest("POST", "/repos/$owner/$repo/git/commits", token, commitBody.toString()))
        val commitSha = commit.getString("sha")

        // 3. Force-update main to the new commit; if that fails (e.g. no branch yet), create the ref.
        val refBody = JSONObject().put("sha", commitSha).put("force", true)
        // Any API error from the PATCH falls through to creating the ref. If the POST also fails,
        // its error propagates.
        try {
            sendRequest("PATCH", "/repos/$owner/$repo/git/refs/heads/main", token, refBody.toString())
        } catch (_: GitHubApiException) {
            sendRequest(
                "POST", "/repos/$owner/$repo/git/refs", token,
                JSONObject().put("ref", "refs/heads/main").put("sha", commitSha).toString(),
            )
        }

        // commitUrl is an empty string when the response has no `html_url`.
        SyncResult(
            repoFullName = repoFullName,
            commitUrl = commit.optString("html_url"),
            htmlUrl = "https://github.com/$repoFullName",
        )
    }

    // ── API calls ───────────────────────────────────────────────────────────────

    private fun createBlob(token: String, owner: String, repo: String, content: String): String {
        // NO_WRAP keeps the Base64 free of line breaks inside the JSON string. Content is always
        // encoded as UTF-8.
        val body = JSONObject()
            .put("content", Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            .put("encoding", "base64")
        val resp = sendRequest("POST", "/repos/$owner/$repo/git/blobs", token, body.toString())
        return JSONObject(resp).getString("sha")
    }

    /** Current tip of `main`, or null when the ref can't be read (e.g. the branch doesn't exist yet). */
    private fun getHeadSha(token: String, owner: String, repo: String): String? = try {
        // Any API error, not only a 404, yields null, and the commit is then made without a
        // parent.
        val ref = JSONObject(sendRequest("GET", "/repos/$owner/$repo/git/refs/heads/main", token))
        ref.getJSONObject("object").getString("sha")
    } catch (_: GitHubApiException) {
        null
    }

    /** Creates the repo under the user's account and returns its full name (`login/name`). */
    private fun createRepo(token: String, login: String, appName: String): String {
        val base = RepoNames.toRepoSlug(appName).ifBlank { "appmint-app" }
        // Find a free name: base, base-2, base-3, … (gives up after 50 tries)
        var candidate = base
        // n starts at 1, so the first suffix tried is `-2`. At most 50 names are checked: base and
        // base-2 through base-50.
        var n = 1
        while (repoExists(token, login, candidate)) {
            n++
            candidate = "$base-$n"
            if (n > 50) throw GitHubApiException("Couldn't find a free repo name for '$appName'.")
        }
        val body = JSONObject()
            .put("name", candidate)
            .put("private", settings.isGithubReposPrivate)
            .put("description", "Built with AppMint — force-synced from the app.")
            .put("auto_init", false)
        sendRequest("POST", "/user/repos", token, body.toString())
        return "$login/$candidate"
    }

    /**
     * Every API error, including 401 and 403, counts as "doesn't exist".
     */
    private fun repoExists(token: String, owner: String, repo: String): Boolean = try {
        sendRequest("GET", "/repos/$owner/$repo", token)
        true
    } catch (_: GitHubApiException) {
        false
    }

    // ── HTTP ────────────────────────────────────────────────────────────────────

    /** Performs a GitHub API call and returns the response body, or throws [GitHubApiException]. */
    private fun sendRequest(method: String, path: String, token: String, body: String? = null): String {
        // The path is appended to a fixed host, so the token is only sent to api.github.com.
        val conn = (URL("${ApiConfig.githubApiUrl}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            setRequestProperty("User-Agent", "AppMint-Android")
            // Timeouts are in milliseconds: 20 s to connect and 30 s per read.
            connectTimeout = 20_000
            readTimeout = 30_000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null, and the body then reads as "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        // The body is read and the connection closed before throwing, so the GitHub message can go
        // into the error text.
        if (code !in 200..299) throw GitHubApiException(describeError(code, extractMessage(responseText)))
        return responseText
    }

    /**
     * Non-JSON bodies and blank messages both give null.
     */
    private fun extractMessage(json: String): String? = try {
        JSONObject(json).optString("message").ifBlank { null }
    } catch (_: Throwable) {
        null
    }

    private fun describeError(code: Int, ghMessage: String?) = when (code) {
        401 -> "GitHub rejected the token (401). Reconnect GitHub in Settings."
        // A 403 with no message is assumed to be a rate limit.
        403 -> "GitHub blocked the request (403)${ghMessage?.let { " — $it" } ?: " — likely a rate limit; try again shortly."}"
        404 -> "GitHub resource not found (404). The repo may have been deleted or the token lacks 'repo' scope."
        422 -> "GitHub rejected the data (422)${ghMessage?.let { " — $it" } ?: "."}"
        else -> "GitHub error $code${ghMessage?.let { " — $it" } ?: "."}"
    }

    private fun buildReadme(appName: String, repoFullName: String): String = """
        # $appName

        Built with **AppMint** and synced from the app.

        > ⚠️ This repository is a mirror. AppMint force-pushes the on-device project to `main`
        > on every sync, so **changes made here on GitHub will be overwritten**. Edit your app
        > in AppMint; this repo always reflects the device.

        `$repoFullName`
    """.trimIndent()

    // ── Types & helpers ─────────────────────────────────────────────────────────

    data class SyncResult(
        val repoFullName: String,
        val commitUrl: String,
        val htmlUrl: String,
    )

    /**
     * Fallbacks catch only this type. IOException (including timeouts) and JSONException
     * propagate.
     */
    class GitHubApiException(message: String) : Exception(message)

    companion object RepoNames {
        /** "My Cool App!" → "appmint-my-cool-app". Lowercase, a–z 0–9 and hyphens only. */
        fun toRepoSlug(name: String): String {
            // "My Cool App!" → "my-cool-app" → "appmint-my-cool-app". Non-ASCII letters become
            // hyphens. The slug is capped at 60 chars, giving at most 68 in total.
            val slug = name.trim().lowercase()
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
                .take(60)
            // A name with no a–z or 0–9 gives "appmint-app", so the result is never blank.
            return "appmint-" + slug.ifBlank { "app" }
        }
    }
}

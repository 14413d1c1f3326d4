/*
 * Talks to the hosting backend over JSON HTTP calls, either to buy a custom address or to publish
 * a project as a live site. Publishing runs in a fixed order: claim the slug, store the site host,
 * prepare the optional backend, collect the site's files, send a manifest of hashes and sizes,
 * upload only the paths the server reports missing, then commit. The same deviceId and appId go
 * with each request, and they tie the claim, upload and commit calls together on the server. Any
 * "error" field in a reply stops the flow with a HostingException. All network and file work runs
 * on the IO dispatcher.
 */
package app.core

import android.content.Context
import android.net.Uri
import com.dorletec.generator.AssetRewriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID

/** Client for the free site hosting service. */
class SiteHostingClient(private val context: Context) {

    /** Paid path: buys a custom address and maps it to the app. */
    suspend fun purchaseDomain(
        appId: String,
        hostname: String,
        term: String,
        cloudSession: String?,
    ): DomainPurchase = withContext(Dispatchers.IO) {
        // A "plan" purchase has to carry the cloud session, and isNullOrBlank rejects null, empty
        // and whitespace-only values alike.
        if (term == "plan" && (cloudSession.isNullOrBlank())) {
            throw IllegalArgumentException("a plan address needs the cloud session")
        }
        // Purchases go to callResolvedBase(), while every publish call uses apiBase.
        val url = "${callResolvedBase()}/publish/domain/purchase"
        val body = JSONObject()
            .put("deviceId", callDeviceId())
            .put("appId", appId)
            .put("hostname", hostname)
            .put("term", term)
        if (term == "plan") body.put("cloudSession", cloudSession)
        else body.put("orderId", UUID.randomUUID().toString().replace("-", ""))
        val resp = JSONObject(callHttpPostJson(url, body.toString()))
        resp.optNonBlank("error")?.let {
            throw HostingException(callDomainError(it, resp))
        }
        // Fields missing from the reply fall back to an empty hostname, expiresAt 0 and balance
        // -1.
        DomainPurchase(
            hostname = resp.optString("hostname"),
            cnameTarget = resp.optString("cnameTarget"),
            expiresAt = resp.optLong("expiresAt", 0),
            balance = resp.optInt("balance", -1),
        )
    }

    /**
     * Progress text is reported through onProgress as each stage starts. The result is the
     * committed URL and status, plus whatever the updater step returns.
     */
    suspend fun publishSite(
        onProgress: (String) -> Unit,
        slug: String,
        projectDir: File,
        appId: String,
        appName: String = "",
        prebuilt: Boolean = false,
        appUrl: String? = null,
    ): PublishResult = withContext(Dispatchers.IO) {
        onProgress("Reserving $slug.hosting.example…")
        val session = AiKeyStore.getInstance(context)
        // When this bundle is null, the claim carries no "backend" field and the publish guard
        // step below is skipped.
        val backendBundle = cloudBackendBundle(session)
        val claimBody = JSONObject()
            .put("deviceId", callDeviceId())
            .put("appId", appId)
            .put("slug", slug)
            .put("appName", appName)
        if (backendBundle != null) claimBody.put("backend", backendBundle)
        val claim = JSONObject(
            callHttpPostJson("$apiBase/publish/claim", claimBody.toString())
        )
        claim.optNonBlank("error")?.let {
            // The server's "suggestion" is handed to the exception along with the message.
            throw HostingException(callReserveSlugError(it, claim), claim.optNonBlank("suggestion"))
        }
        val liveUrl = claim.optString("url")
        // The claimed URL is stored at once, so a host is already saved even if a later step
        // throws.
        storeSiteHost(session, liveUrl)

        // Best effort: a failure here doesn't stop the publish.
        try {
            SupabaseDeployer(session).configureGoogleAuth()
        } catch (e: Exception) {
            e.message
        }

        // Install the publish guard on the connected backend.
        if (backendBundle != null) {
            onProgress("Setting up backend protection…")
            val guard = SupabaseDeployer(session).applySql(SupabaseDeployer(session).getPublishGuardSql(), "publish-guard")
            // A failed guard is only reported, and the publish carries on.
            if (!guard.ok) onProgress("Backend protection not installed (${guard.detail}) — continuing")
        }

        // The presence of package.json decides between running a build and serving the project's
        // own files as they are.
        val entryPaths = projectDir.callZipEntryPaths()
        val hasNodeProject = entryPaths.contains("package.json")
        val localFiles = LinkedHashMap<String, ByteArray>()
        // Paths whose hash and size are already known, so their bytes aren't read here.
        val digests = LinkedHashMap<String, Pair<String, Long>>()
        // Files the build returned on disk rather than in memory.
        val refFiles = LinkedHashMap<String, File>()
        if (hasNodeProject) {
            onProgress("Building your app…")
            val rewriter = AssetRewriter(context)
            // With prebuilt set, desktop extensions and on-device API are both off, and without it
            // both are on. The output is protected in both cases.
            val build = if (prebuilt) {
                rewriter.build(
                    projectDir = Uri.fromFile(projectDir), websiteUrl = "", extensionsDesktopMode = false,
                    apiOnDevice = false, protected = true,
                ) { onProgress(it) }
            } else {
                rewriter.build(
                    projectDir = Uri.fromFile(projectDir), websiteUrl = "", extensionsDesktopMode = true,
                    apiOnDevice = true, protected = true,
                ) { onProgress(it) }
            }
            localFiles.putAll(build.files)
            refFiles.putAll(build.fileRefs)
            // Only the in-memory files are checked, so a build that returns index.html only as a
            // file reference still fails here.
            if (localFiles["index.html"] == null) throw HostingException("Build produced no index.html")
        } else {
            onProgress("Preparing your site…")
            if ("index.html" !in entryPaths) {
                throw HostingException("This project has no index.html to serve.")
            }
            // Only hashes and sizes are recorded at this point. Bytes are read later, and only for
            // paths the server asks for.
            digests.putAll(projectDir.callZipEntryDigests())
        }

        // Add the generated default files that the site doesn't already provide.
        DefaultSiteFiles.generate(if (appName.isBlank()) slug else appName).forEach { (path, bytes) ->
            if (localFiles[path] == null && !digests.containsKey(path) && !refFiles.containsKey(path)) {
                localFiles[path] = bytes
            }
        }

        onProgress("Preparing upload…")
        // Each path maps to {"h": SHA-256 hex, "s": byte size}. Where a path appears in more than
        // one map, the later put wins, so refFiles override digests, and digests override
        // localFiles.
        val manifest = JSONObject()
        localFiles.forEach { (path, bytes) ->
            manifest.put(path, JSONObject().put("h", bytes.callSha256Hex()).put("s", bytes.size))
        }
        digests.forEach { (path, hs) ->
            manifest.put(path, JSONObject().put("h", hs.first).put("s", hs.second))
        }
        refFiles.forEach { (path, file) ->
            manifest.put(path, JSONObject().put("h", file.callSha256File()).put("s", file.length()))
        }
        val reserveResp = JSONObject(
            callHttpPostJson(
                "$apiBase/publish/upload",
                JSONObject().put("deviceId", callDeviceId()).put("appId", appId).put("manifest", manifest).toString(),
            )
        )
        reserveResp.optNonBlank("error")?.let {
            val message = callUploadErrorMessage(it, reserveResp)
            // Only an "over_quota" error carries the full reply, so the caller can read the quota
            // details.
            val quota = if (it == "over_quota") reserveResp else null
            throw HostingException(message, overQuota = quota)
        }

        // An absent "missing" array counts as empty, so nothing is uploaded and the flow goes
        // straight to commit.
        val missing = reserveResp.optJSONArray("missing") ?: JSONArray()
        for (index in 0 until missing.length()) {
            val relPath = missing.getString(index)
            // With three missing paths, for example, the messages run "Uploading 1/3: …" to
            // "Uploading 3/3: …".
            onProgress("Uploading ${index + 1}/${missing.length()}: $relPath")
            val bytes = localFiles[relPath]
            val refFile = refFiles[relPath]
            // Files over the single-upload cap are streamed to the blob store.
            val size = when {
                // The size is taken from bytes first, then the file reference, then the recorded
                // digest. A path found in none of these throws.
                bytes != null -> bytes.size.toLong()
                refFile != null -> refFile.length()
                else -> digests[relPath]?.second
                    ?: throw HostingException("Missing local file: $relPath")
            }
            // callUploadBlob receives a lambda that opens a stream, instead of the bytes
            // themselves, so a large file is never loaded whole into memory.
            if (size > maxBytes()) {
                callUploadBlob(appId, relPath) {
                    when {
                        bytes != null -> ByteArrayInputStream(bytes)
                        refFile != null -> FileInputStream(refFile)
                        else -> projectDir.callOpenZipEntry(relPath)
                    }
                }
            } else {
                // Small files are read in the same order, with in-memory bytes first, then the
                // file on disk, then the project entry.
                val data = bytes
                    ?: refFile?.readBytes()
                    ?: projectDir.callReadZipEntry(relPath)
                // Each query value is URL-encoded, so paths that contain slashes or spaces reach
                // the server intact.
                val putUrl = "$apiBase/publish/blob?deviceId=${callUrlEncode(callDeviceId())}&appId=${callUrlEncode(appId)}&path=${callUrlEncode(relPath)}"
                val putResp = JSONObject(callHttpPutBytes(putUrl, data))
                putResp.optNonBlank("error")?.let {
                    throw HostingException("Upload failed for $relPath: $it")
                }
            }
        }

        onProgress("Going live…")
        val commitResp = JSONObject(
            callHttpPostJson("$apiBase/publish/commit",
                JSONObject().put("deviceId", callDeviceId()).put("appId", appId).toString())
        )
        commitResp.optNonBlank("error")?.let { throw HostingException(callPublishError(it, commitResp)) }
        // If the commit reply has no "url", the URL from the claim is kept, and the stored host is
        // then updated to match it.
        val finalUrl = commitResp.optString("url", liveUrl)
        storeSiteHost(session, finalUrl)

        // The built files and appUrl, which may be null, are passed on, and the returned value
        // becomes remoteAppsUpdated.
        val remoteUpdates = installUpdaterOnInstalledApps(
            appUrl, session, projectDir, prebuilt, localFiles, refFiles, onProgress,
        )

        // When the commit reply leaves it out, status defaults to "active".
        PublishResult(
            url = finalUrl,
            status = commitResp.optString("status", "active"),
            review = commitResp.optNonBlank("review"),
            remoteAppsUpdated = remoteUpdates,
        )
    }

}

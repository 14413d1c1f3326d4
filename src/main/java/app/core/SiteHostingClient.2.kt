/*
 * Publishes a local build zip to a site-hosting service and manages published sites, custom
 * domains and the runtime errors that visitors report, all through JSON over HTTP. publishFromZip
 * sorts the zip into one of three build paths, hashes every resulting file and asks /publish/init
 * which ones the server lacks. It sends those through uploadBlob's init, part and complete
 * sequence, with manifest.json last, then calls /publish/complete. The other suspend methods each
 * make one request on Dispatchers.IO and map the reply into the nested data classes, turning an
 * "error" field into HostingException. Every request carries the id from deviceId(), and all of
 * them go through the three http helpers that share readResponseBody.
 */
package app.core

import android.content.Context
import com.dorletec.generator.StreamUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl only feeds publish init, complete and the domain endpoints; listing, status, unpublish
 * and blob uploads call sitesBaseUrl() directly. Since readOverrideBase returns null, the default
 * is always defaultBaseUrl(), which is that same sitesBaseUrl().
 */
class SiteHostingClient(
    private val context: Context,
    private val baseUrl: String = (SiteHostingClient.Companion.readOverrideBase(context)
        ?: SiteHostingClient.Companion.defaultBaseUrl())
) {

    /**
     * review is null when the server sent a blank value. remoteNote is the installed-apps outcome
     * from updateInstalledApps, or null when no remote update was tried.
     */
    data class PublishResult(val url: String, val status: String, val review: String?, val remoteNote: String?)

    /**
     * One entry of /publish/list; plan falls back to "free", and customHostname is null when blank
     * or missing.
     */
    data class SiteSummary(
        val appId: String, val host: String, val url: String, val slug: String,
        val appName: String, val status: String, val plan: String,
        val customHostname: String?, val customActive: Boolean, val expiresAt: Long
    )
    /**
     * The defaults are exactly what siteStatus returns for an unpublished site, where only
     * published=false is passed.
     */
    data class SiteStatus(
        val published: Boolean, val url: String = "", val host: String = "", val slug: String = "",
        val status: String = "", val plan: String = "free", val bundleBytes: Long = 0,
        val idleDays: Int = 0, val visits: Int = 0,
        val expiresAt: Long = 0L,
        val customHostname: String? = null,
        val customActive: Boolean = false,
        val runtimeFrozen: Boolean = false,
        val runtimeWarn: Boolean = false,
        val runtimePct: Int = 0
    )

    /**
     * suggestion carries the server's "suggestion" text when it is non-blank. overQuota is set
     * only for an over_quota init error and holds totalBytes, limitBytes and heaviest, so the
     * caller can show usage details.
     */
    class HostingException(message: String, val suggestion: String? = null, val overQuota: JSONObject? = null) : Exception(message)

    /**
     * Hosted-bundle cap of 8 MiB (8,388,608 bytes), checked against both the source zip and the
     * built output in publishFromZip.
     */
    private val maxBytes = 8L * 1024 * 1024

    /** Per-part upload size. */
    private val partSize = 8 * 1024 * 1024

    /**
     * Runs on Dispatchers.IO and throws HostingException on any rejected step. The steps run in
     * order: validate the zip, build the files, gate on size, hash, init, upload the needed blobs,
     * upload the manifest, complete, store the origin, then update installed apps.
     */
    suspend fun publishFromZip(
        zip: File,
        appId: String,
        slug: String,
        appName: String,
        foreignImport: Boolean = false,
        remotePackage: String? = null,
        onProgress: (String) -> Unit
    ): PublishResult = withContext(Dispatchers.IO) {
        // File.length() is 0 for a file that does not exist, so this one check covers both a
        // missing and an empty zip.
        if (zip.length() <= 0L) throw HostingException("Local build zip is missing or empty.")
        // Local cap, checked before anything is read into memory.
        if (zip.length() > HostingLimits.LOCAL_BUILD_MAX_BYTES) {
            throw HostingException(
                "Local build too large (${HostingLimits.formatBytes(zip.length())}). " +
                    "Local builds must stay under ${HostingLimits.formatBytes(HostingLimits.LOCAL_BUILD_MAX_BYTES)}."
            )
        }
        // foreign means HostingBundleScan did not recognise the zip as an app bundle; together
        // with foreignImport it picks one of the three branches below.
        val foreign = !HostingBundleScan.looksLikeAppBundle(zip)
        onProgress("Preparing upload…")
        val (raw, rawAssets) = when {
            // For a foreign zip with foreignImport set, the whole zip's bytes become the single
            // "index.html" entry. A manifest is then built from that one size, and there are no
            // asset files.
            foreign && foreignImport -> {
                // Classic HTML/CSS/JS: zip straight through, no build, with the manifest sent last below.
                if (zip.length() > maxBytes) throw HostingException("Web app is ${HostingLimits.formatBytes(zip.length())} (limit ${HostingLimits.formatBytes(maxBytes)}).")
                val classic = mapOf("index.html" to zip.readBytes())
                (classic + ("manifest.json" to HostingBundleScan.manifest(classic.mapValues { it.value.size.toLong() }, appId, appName, false))) to emptyMap<String, File>()
            }
            // Foreign zip without foreignImport: WebContainerBuilder yields in-memory files plus
            // asset files on disk.
            foreign -> {
                onProgress("Reading web project…")
                val b = WebContainerBuilder(context).build(zip)
                b.files to b.assets
            }
            else -> BundleBuilder(context).build(zip, appId, appName, localized = !foreignImport)
        }
        // Size gate on what will be hosted.
        val classicApp = foreign && foreignImport
        // In the classic case only the zip length is checked. Otherwise either the zip or the
        // built total can trip the gate. Example: a 5 MiB zip that builds to 6 MiB of files plus 3
        // MiB of assets totals 9 MiB, which is over 8 MiB, so it throws.
        var tooBig = false
        if (classicApp) {
            if (zip.length() > maxBytes) tooBig = true
        } else if (zip.length() > maxBytes) {
            tooBig = true
        } else if (raw.values.sumOf { it.size.toLong() } +
            rawAssets.values.sumOf { it.length() } > maxBytes
        ) {
            tooBig = true
        }
        if (tooBig) {
            throw HostingException("Web app is over ${HostingLimits.formatBytes(maxBytes)} bundle limit.")
        }
        // Maps each path to a (sha256 hex, size) pair. Asset entries come from `+` on the right,
        // so they replace in-memory entries with the same path.
        val digests = raw.mapValues { (_, bytes) ->
            sha256Hex(bytes) to bytes.size.toLong()
        } + rawAssets.mapValues { (_, f) ->
            sha256File(f) to f.length()
        }

        // --- 1. init: server decides which blobs are already there ---------
        onProgress("Checking changes…")
        // The blobs object lists every built path with its hash and size; the server answers with
        // the paths it does not already have.
        val initJson = JSONObject().apply {
            put("deviceId", deviceId())
            put("appId", appId)
            put("app", JSONObject().apply {
                put("slug", slug)
                put("appName", appName)
                put("size", zip.length())
            })
            put("blobs", JSONObject().apply {
                for ((path, d) in digests) put(path, JSONObject().apply { put("sha256", d.first); put("size", d.second) })
            })
        }
        val init = JSONObject(httpPostJson("$baseUrl/publish/init", initJson.toString()))
        if (init.has("error")) {
            val code = init.getString("error")
            // over_quota is the only code that attaches a structured overQuota payload. Missing
            // numbers default to 0 and a missing heaviest list to an empty array.
            if (code == "over_quota") {
                // Structured payload: current usage, plan limit and the heaviest files.
                throw HostingException(uploadErrorMessage(code, init),
                    overQuota = JSONObject().apply {
                        put("totalBytes", init.optLong("totalBytes", 0))
                        put("limitBytes", init.optLong("limitBytes", 0))
                        put("heaviest", init.optJSONArray("heaviest") ?: JSONArray())
                    })
            }
            throw HostingException(uploadErrorMessage(code, init), init.optString("suggestion").ifBlank { null })
        }
        // getString throws JSONException if a reply without an error also lacks jobId.
        val jobId = init.getString("jobId")
        // A missing "needed" array means nothing has to be uploaded except the manifest.
        val needSet = mutableSetOf<String>().apply {
            val arr = init.optJSONArray("needed") ?: JSONArray()
            for (i in 0 until arr.length()) add(arr.getString(i))
        }

        // --- 2. upload what changed (bundle files re-read from their source)
        var index = 0
        // The manifest is left out here because it is always uploaded after the loop, even when
        // the server did not list it. The counter runs over needSet.size, which still counts the
        // manifest. Example: with needed = [a.js, manifest.json], this prints "Uploading 1/2 —
        // a.js". Each path is read from the in-memory bytes first, then from the asset file, and
        // otherwise from the original zip entry.
        for (path in (needSet - "manifest.json")) {
            index++
            onProgress("Uploading $index/${needSet.size} — $path")
            when {
                raw.containsKey(path) -> uploadBlob(appId, path) { ByteArrayInputStream(raw.getValue(path)) }
                // The asset stream is opened here and handed to uploadBlob as the already-open
                // stream.
                rawAssets.containsKey(path) -> rawAssets[path]!!.inputStream().use {
                    uploadBlob(appId, path) { it }
                }
                else -> uploadBlob(appId, path) { readZipEntry(zip, path) }
            }
        }
        // Always send the manifest last.
        uploadBlob(appId, "manifest.json") { ByteArrayInputStream(raw.getValue("manifest.json")) }

        onProgress("Finishing publish…")
        // Completing the job needs the jobId from init; any error here is mapped by
        // publishErrorMessage.
        val completed = JSONObject(
            httpPostJson(
                "$baseUrl/publish/complete",
                JSONObject().put("deviceId", deviceId()).put("jobId", jobId).toString()
            )
        )
        if (completed.has("error")) {
            throw HostingException(
                publishErrorMessage(completed.optString("error"), completed),
                completed.optString("suggestion").ifBlank { null }
            )
        }
        // The origin is stored before the remote update runs. A blank url makes storeSiteHost
        // return without saving.
        storeSiteHost(AiKeyStore.getInstance(context), completed.optString("url"))
        // Returns a note or null. All failures inside its try become a note text, so the publish
        // result is still returned.
        val remoteNote = updateInstalledApps(remotePackage, AiKeyStore.getInstance(context), zip, foreignImport, raw, rawAssets, onProgress)
        // getString throws if complete succeeded but left out url or status.
        PublishResult(
            url = completed.getString("url"),
            status = completed.getString("status"),
            review = completed.optString("review").ifBlank { null },
            remoteNote = remoteNote
        )
    }

    /** User-facing message for a failed site name reservation. */
    private fun reserveSlugErrorMessage(code: String, j: JSONObject): String = when (code) {
        "invalid_slug" -> "Site names are 3–40 characters: lowercase letters, numbers and hyphens."
        "slug_reserved" -> "That name is reserved — try another."
        "slug_taken" -> "That name is already taken."
        "slug_blocked" -> j.optString("detail", "That name is not allowed.")
        "too_many_sites" -> "You've reached the limit of ${j.optInt("max", 10)} published sites. Unpublish one first."
        else -> "Could not reserve the site name ($code)."
    }

    /**
     * content_blocked includes the server detail; rate_limited shows the daily max, 20 when
     * absent. Any other code falls back to a generic text with that code.
     */
    private fun publishErrorMessage(code: String, j: JSONObject): String {
        return if (code == "content_blocked") {
            "Publishing was blocked: ${j.optString("detail", "content policy")}. " +
                "If you believe this is a mistake, contact support."
        } else if (code == "rate_limited") {
            val max = j.optInt("max", 20)
            "Publish limit reached for today ($max). Try again tomorrow."
        } else {
            "Publish failed ($code)."
        }
    }

    /**
     * planJson is filled only when a cloudSession is sent. Without a "plan" object in the reply,
     * it becomes a fixed JSON error string the caller can show. Price defaults are 15 per month
     * and 120 per year.
     */
    suspend fun detectDomain(appId: String, domain: String, cloudSession: String?): DomainDetect =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("deviceId", deviceId())
                .put("appId", appId)
                .put("domain", domain)
            if (cloudSession != null) body.put("cloudSession", cloudSession)
            val res = JSONObject(httpPostJson("$baseUrl/publish/domain/detect", body.toString()))
            val err = res.optStringOrNull("error")
            if (err != null) {
                // A server "detail" becomes the whole message; only without one does the error
                // code appear.
                throw HostingException(res.optString("detail", "Could not check that domain ($err)."))
            }
            val steps = res.optJSONArray("steps") ?: JSONArray()
            DomainDetect(
                hostname = res.optString("hostname"),
                enteredApex = res.optBoolean("isApex", false),
                apexSupported = res.optBoolean("apexSupported", false),
                registered = res.optBoolean("registered", false),
                provider = res.optStringOrNull("provider"),
                cnameTarget = res.optString("cnameTarget"),
                steps = (0 until steps.length()).map { steps.getString(it) },
                priceMonth = res.optInt("priceMonth", 15),
                priceYear = res.optInt("priceYear", 120),
                planJson = if (cloudSession != null) {
                    res.optJSONObject("plan")?.toString()
                        ?: "{\"error\":\"Your plan could not be checked right now. Please try again in a minute.\"}"
                } else {
                    null
                }
            )
        }

    /** User-facing message for a failed domain purchase or connect. */
    private fun domainErrorMessage(code: String, j: JSONObject): String = when (code) {
        "different_domain_connected" -> j.optString("detail", "Another domain is already connected.")
        "domain_taken" -> "That domain is already connected to another site."
        "invalid_domain" -> j.optString("detail", "That domain name doesn't look right.")
        "domain_setup_failed", "hosting_not_ready" ->
            "Domain setup failed: ${j.optString("detail", "service unavailable")}. Please try again in a moment."
        else -> j.optString("detail").ifBlank { "Domain purchase failed ($code)." }
    }

    /**
     * The hostname falls back to the requested one, and expiresAt and balance fall back to 0 when
     * missing.
     */
    suspend fun purchaseDomain(appId: String, hostname: String, term: String, cloudSession: String?): DomainPurchase =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("deviceId", deviceId())
                .put("appId", appId)
                .put("hostname", hostname)
                .put("term", term)
            if (cloudSession != null) body.put("cloudSession", cloudSession)
            val res = JSONObject(httpPostJson("$baseUrl/publish/domain/purchase", body.toString()))
            val err = res.optStringOrNull("error")
            if (err != null) throw HostingException(domainErrorMessage(err, res))
            DomainPurchase(
                hostname = res.optString("hostname", hostname),
                cnameTarget = res.optString("cnameTarget"),
                expiresAt = res.optLong("expiresAt", 0L),
                balance = res.optInt("balance", 0)
            )
        }

    /**
     * Gives no result on success; an "error" in the reply throws, with "detail" preferred over the
     * generic text.
     */
    suspend fun removeDomain(appId: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("deviceId", deviceId()).put("appId", appId).toString()
            val res = JSONObject(httpPostJson("$baseUrl/publish/domain/remove", body))
            val err = res.optStringOrNull("error")
            if (err != null) {
                throw HostingException(res.optString("detail", "Could not remove the domain ($err)."))
            }
        }
    }

    /**
     * When the domain is not connected, all other fields keep the DomainState defaults.
     */
    suspend fun domainStatus(appId: String): DomainState = withContext(Dispatchers.IO) {
        val res = JSONObject(
            httpGet("$baseUrl/publish/domain/status?deviceId=${enc(deviceId())}&appId=${enc(appId)}")
        )
        // optBoolean returns false when the key is absent, so a reply without "connected" counts
        // as not connected.
        if (!res.optBoolean("connected", false)) return@withContext DomainState(false)
        // org.json isNull is true for both a missing key and a JSON null, so dnsVisible stays null
        // (unknown) in either case.
        DomainState(
            connected = true,
            hostname = res.optString("hostname"),
            url = res.optString("url"),
            cnameName = res.optString("cnameName"),
            dnsVisible = if (res.isNull("dnsVisible")) null else res.optBoolean("dnsVisible"),
            sslStatus = res.optString("sslStatus"),
            active = res.optBoolean("active", false),
            expiresAt = res.optLong("expiresAt", 0L),
            viaPlan = res.optBoolean("viaPlan", false)
        )
    }

    /** Runtime errors reported by visitors of the hosted site, merged by signature. */
    suspend fun fetchFieldErrors(host: String): List<FieldError> = withContext(Dispatchers.IO) {
        // Uses ApiConfig.siteErrorsUrl, not baseUrl. Network and parse failures both give an empty
        // list rather than an exception.
        val body = try {
            httpGet("${ApiConfig.siteErrorsUrl}/__amt/errors?host=${enc(host)}&deviceId=${enc(deviceId())}")
        } catch (e: Exception) {
            return@withContext emptyList()
        }
        val errors = try {
            JSONObject(body).optJSONArray("errors")
        } catch (e: Exception) {
            null
        } ?: return@withContext emptyList()
        // Entries are merged by ErrorFingerprint signature in first-seen order. The first message
        // and path stick, the first non-blank stack wins, counts add (1 per item without a count),
        // and lastSeen takes the max. Example: counts 2 and missing with last 100 and 250 merge to
        // count 3, lastSeen 250.
        val merged = LinkedHashMap<String, FieldError>()
        for (i in 0 until errors.length()) {
            val item = errors.getJSONObject(i)
            val message = item.optString("")
            // Items without a message are skipped and never counted.
            if (message.isBlank()) continue
            val stack = item.optString("")
            val signature = ErrorFingerprint.signatureOf(message)
            val existing = merged[signature]
            // deviceFloor is recomputed from the current item each time, so for a merged signature
            // the last item seen decides it.
            merged[signature] = FieldError(
                signature = signature,
                message = existing?.message ?: message,
                stack = if (existing != null && existing.stack.isNotBlank()) existing.stack else stack,
                path = existing?.path ?: item.optString(""),
                count = (existing?.count ?: 0) + item.optInt("", 1),
                lastSeen = maxOf(existing?.lastSeen ?: 0L, item.optLong("last", 0L)),
                deviceFloor = ErrorFingerprint.isDeviceFloor("$message\n$stack")
            )
        }
        // sortedByDescending is stable, so equal counts keep their first-seen order.
        merged.values.sortedByDescending { it.count }
    }

    /** Prompt text describing up to three app-caused field errors, or null if there are none. */
    fun fieldErrorsPrompt(errors: List<FieldError>): String? {
        // Errors flagged deviceFloor are dropped, and the first three left are taken in list
        // order. The result therefore depends on the caller passing the count-sorted list from
        // fetchFieldErrors.
        val top = errors.filter { !it.deviceFloor }.take(3)
        if (top.isEmpty()) return null
        val sb = StringBuilder()
        sb.append("Real users of the PUBLISHED app hit these uncaught runtime errors. Fix the root cause of each:")
        sb.append('\n')
        for (err in top) {
            sb.append('\n')
            val route = err.path.ifBlank { "/" }
            sb.append("" + err.message + " (seen " + err.count + "×, route " + route + ")")
            sb.append('\n')
            if (err.stack.isNotBlank()) {
                // Only the first four stack lines are kept, to keep the prompt short.
                sb.append(err.stack.lineSequence().take(4).joinToString("\n"))
                sb.append('\n')
            }
        }
        // trim removes the final newline left by the loop.
        return sb.toString().trim()
    }

    /**
     * A reply without "sites" gives an empty list.
     */
    suspend fun listSites(): List<SiteSummary> = withContext(Dispatchers.IO) {
        val res = JSONObject(httpGet("${sitesBaseUrl()}/publish/list?deviceId=${enc(deviceId())}"))
        val sites = res.optJSONArray("sites") ?: JSONArray()
        (0 until sites.length()).map { i ->
            val item = sites.getJSONObject(i)
            SiteSummary(
                appId = item.optString("appId"),
                host = item.optString("host"),
                url = item.optString("url"),
                slug = item.optString("slug"),
                appName = item.optString("appName"),
                status = item.optString("status"),
                plan = item.optString("plan", "free"),
                customHostname = item.optStringOrNull("customHostname"),
                customActive = item.optBoolean("customActive", false),
                expiresAt = item.optLong("expiresAt", 0L)
            )
        }
    }

    suspend fun siteStatus(appId: String): SiteStatus = withContext(Dispatchers.IO) {
        val res = JSONObject(
            httpGet("${sitesBaseUrl()}/publish/status?deviceId=${enc(deviceId())}&appId=${enc(appId)}")
        )
        // A missing "published" flag reads as not published, giving the all-default SiteStatus.
        if (!res.optBoolean("published", false)) return@withContext SiteStatus(false)
        // runtime is optional; without it the frozen and warn flags are false and the percentage
        // is 0.
        val runtime = res.optJSONObject("runtime")
        SiteStatus(
            published = true,
            url = res.optString("url"),
            host = res.optString("host"),
            slug = res.optString("slug"),
            status = res.optString("status"),
            plan = res.optString("plan", "free"),
            bundleBytes = res.optLong("bundleBytes", 0L),
            idleDays = res.optInt("idleDays", 0),
            visits = res.optInt("visits", 0),
            expiresAt = res.optLong("expiresAt", 0L),
            customHostname = res.optStringOrNull("customHostname"),
            customActive = res.optBoolean("customActive", false),
            runtimeFrozen = runtime?.optBoolean("frozen", false) ?: false,
            runtimeWarn = runtime?.optBoolean("warn", false) ?: false,
            runtimePct = runtime?.optInt("", 0) ?: 0
        )
    }

    /**
     * Success depends on a boolean flag in the reply. When it is false, the server's error text is
     * used, or "Could not unpublish" when there is none.
     */
    suspend fun unpublishSite(appId: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("deviceId", deviceId()).put("appId", appId).toString()
            val res = JSONObject(httpPostJson("${sitesBaseUrl()}/publish/unpublish", body))
            if (!res.optBoolean("", false)) {
                throw HostingException(res.optStringOrNull("error") ?: "Could not unpublish")
            }
        }
    }

    /* ----------------------------- internals ----------------------------- */

    private fun uploadErrorMessage(code: String, j: JSONObject): String {
        // Sizes are shown in whole megabytes, truncated. Example: totalBytes 9,000,000 and
        // limitBytes 8,388,608 both show as 8 MB.
        if (code == "over_quota") {
            val mb = 1048576L
            val limitMb = j.optLong("limitBytes", 0L) / mb
            val totalMb = j.optLong("totalBytes", 0L) / mb
            val heaviest = j.optJSONArray("heaviest")?.let { arr ->
                (0 until arr.length()).joinToString("\n") { "" + arr.getString(it) }
            }
            return "Your site is $totalMb MB — over the $limitMb MB hosting space included. Largest files:\n" +
                (heaviest ?: "")
        }
        if (code == "suspended") {
            return "This site was suspended and can't be updated."
        }
        return "Upload could not start ($code)."
    }

    /**
     * Collapses a missing key, a JSON null and a blank string into null, so callers can use one
     * null check.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        if (isNull(name)) return null
        val value = optString(name)
        if (value.isBlank()) return null
        return value
    }

    /**
     * Form encoding, as used in query strings: spaces become '+', and UTF-8 bytes are
     * percent-escaped.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Multipart upload of one path. Init returns an uploadId, each part of up to partSize bytes is
     * PUT with numbers starting at 1 and its etag is collected, and complete sends the ordered
     * parts list. open() is called once and its stream is closed here.
     */
    private fun uploadBlob(appId: String, path: String, open: () -> InputStream) {
        val qs = "deviceId=${enc(deviceId())}&appId=${enc(appId)}&path=${enc(path)}"
        val init = JSONObject(httpPostJson("${sitesBaseUrl()}/publish/blob/init?$qs", "{}"))
        init.optStringOrNull("error")
            ?.let { throw HostingException("Upload init failed for $path: $it") }
        val uploadId = init.optString("uploadId").takeIf { it.isNotBlank() }
            ?: throw HostingException("Upload init failed for $path: no uploadId")
        val parts = JSONArray()
        open().use { input ->
            val chunk = ByteArray(partSize)
            var partNumber = 1
            while (true) {
                var filled = 0
                // read may return fewer bytes than asked for, so this loop keeps reading until the
                // buffer is full or the stream ends.
                while (filled < partSize) {
                    val n = input.read(chunk, filled, partSize - filled)
                    if (n < 0) break
                    filled += n
                }
                // Stops at end of stream. Example: a 16 MiB stream sends two full 8 MiB parts,
                // then the third read fills 0 bytes and the loop ends. An empty stream sends no
                // parts at all.
                if (filled == 0) break
                // A full buffer is sent as is, and httpPutBytes finishes before it is refilled. A
                // short last part is copied to exactly the bytes read, since the PUT length is the
                // array size.
                val body = if (filled == partSize) chunk else chunk.copyOf(filled)
                val s = JSONObject(
                    httpPutBytes(
                        "${sitesBaseUrl()}/publish/blob/part?$qs&uploadId=${enc(uploadId)}&part=$partNumber",
                        body
                    )
                )
                s.optStringOrNull("error")
                    ?.let { throw HostingException("Upload of $path failed at part $partNumber: $it") }
                // The etag from each part reply is kept with its part number for the final
                // complete call.
                parts.put(JSONObject().apply {
                    put("partNumber", partNumber)
                    put("etag", s.optString("etag"))
                })
                // A short part can only be the last one, so the loop ends without another read.
                // Example: 20 MiB goes out as parts 1, 2 and 3 of 8, 8 and 4 MiB.
                partNumber++
                if (filled < partSize) break
            }
        }
        val c = JSONObject(
            httpPostJson(
                "${sitesBaseUrl()}/publish/blob/complete",
                JSONObject().apply {
                    put("deviceId", deviceId())
                    put("appId", appId)
                    put("path", path)
                    put("uploadId", uploadId)
                    put("parts", parts)
                }.toString()
            )
        )
        c.optStringOrNull("error")
            ?.let { throw HostingException("Upload finalize failed for $path: $it") }
    }

    /**
     * Timeouts are in milliseconds. Non-2xx replies are returned as text, not thrown, so callers
     * look for an "error" field in the parsed JSON.
     */
    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        return readResponseBody(conn)
    }

    private fun httpPostJson(urlStr: String, json: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15_000
        // Longer read timeout than GET, since publish init and complete may take the server a
        // while.
        conn.readTimeout = 60_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        return readResponseBody(conn)
    }

    private fun httpPutBytes(urlStr: String, bytes: ByteArray): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.connectTimeout = 15_000
        // The longest read timeout, because each PUT carries up to a full 8 MiB part.
        conn.readTimeout = 120_000
        // Fixed-length streaming sends Content-Length and lets HttpURLConnection stream the body
        // instead of buffering it.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.setRequestProperty("Accept", "application/json")
        conn.outputStream.use { it.write(bytes) }
        return readResponseBody(conn)
    }

    /** Reads the status-appropriate stream; throws when the server sent no body stream. */
    private fun readResponseBody(conn: HttpURLConnection): String {
        // The elvis applies only to the error-stream branch: a non-2xx reply with no error stream
        // throws and shows the status code. Kotlin's bufferedReader decodes as UTF-8.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            ?: throw HostingException("Empty response from server (HTTP ${conn.responseCode})")
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * Paths are matched after turning backslashes into slashes and dropping one leading slash.
     * Closing the returned stream also closes the ZipFile, so the caller owns it and must close
     * it.
     */
    private fun readZipEntry(zip: File, path: String): InputStream {
        val zf = ZipFile(zip)
        val entry = zf.entries().asSequence().firstOrNull {
            !it.isDirectory && it.name.replace('\\', '/').removePrefix("/") == path
        }
        if (entry == null) {
            // The ZipFile is closed before throwing, because no stream will be handed out to close
            // it.
            zf.close()
            throw HostingException("Missing local file: $path")
        }
        // Closing the wrapper closes the ZipFile, which also closes the entry stream; any error
        // from that close is ignored.
        return object : FilterInputStream(zf.getInputStream(entry)) {
            override fun close() { try { zf.close() } catch (e: Exception) {} }
        }
    }

    /**
     * Uses the same path matching as readZipEntry but reads the whole entry into memory and closes
     * the ZipFile itself.
     */
    private fun readZipBytes(zip: File, path: String): ByteArray {
        return ZipFile(zip).use { z ->
            val entry = z.entries().asSequence().firstOrNull {
                !it.isDirectory && it.name.replace('\\', '/').removePrefix("/") == path
            } ?: throw HostingException("Missing local file: $path")
            z.getInputStream(entry).use { it.readBytes() }
        }
    }

    /** Normalized file paths in the zip, skipping directories and unsafe paths. */
    private fun zipEntryPaths(zip: File): Set<String> {
        // Any path with ".." anywhere in it is dropped, along with empty names. The LinkedHashSet
        // keeps zip order and drops duplicate normalized paths.
        return ZipFile(zip).use { z ->
            z.entries().asSequence().filterNot { it.isDirectory }
                .map { it.name.replace('\\', '/').removePrefix("/") }
                .filter { it.isNotEmpty() && !it.contains("..") }
                .toCollection(LinkedHashSet())
        }
    }

    /**
     * Hashes each entry in 64 KiB steps without loading it whole, and skips the same paths as
     * zipEntryPaths. If two entries normalize to the same path, the later one overwrites the
     * earlier.
     */
    private fun zipDigests(zip: File): Map<String, Pair<String, Long>> {
        val out = mutableMapOf<String, Pair<String, Long>>()
        ZipFile(zip).use { z ->
            z.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                val path = entry.name.replace('\\', '/').removePrefix("/")
                if (path.isEmpty() || path.contains("..")) return@forEach
                val md = MessageDigest.getInstance("SHA-256")
                var size = 0L
                z.getInputStream(entry).use {
                    val b = ByteArray(64 * 1024)
                    while (true) {
                        val n = it.read(b); if (n < 0) break
                        md.update(b, 0, n); size += n
                    }
                }
                out[path] = md.digest().joinToString("") { "".format(it) } to size
            }
        }
        return out
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * Streams the file through the digest with StreamUtils instead of reading it whole, unlike
     * sha256Hex.
     */
    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { StreamUtils.digestStream(md, it) }
        return md.digest().joinToString("") { "".format(it) }
    }

    /** Stores the site's public origin (scheme://host); never persists bearer tokens. */
    private fun storeSiteHost(keyStore: AiKeyStore, publicUrl: String?) {
        // Null or blank input returns without saving anything.
        val raw = publicUrl?.trim()?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            val uri = URI(raw)
            if (uri.scheme != null && uri.host != null) {
                keyStore.saveSiteOrigin(keyStore.getActiveSchema(), uri.scheme + "://" + uri.host)
            }
        }
    }

    /**
     * Pushes the same build to installed apps of remotePackage. It returns null when there is
     * nothing to do (no package, not connected, or no remote manifest) and a user-facing note
     * otherwise.
     */
    private fun updateInstalledApps(
        remotePackage: String?,
        keyStore: AiKeyStore,
        sourceZip: File,
        foreignStatic: Boolean,
        built: Map<String, ByteArray>,
        builtAssets: Map<String, File>,
        onProgress: (String) -> Unit
    ): String? {
        val pkg = remotePackage?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val remote = SupabaseRemote(keyStore)
            if (!remote.isConnected()) return null
            if (remote.fetchManifest(pkg) == null) return null
            // The slot is claimed before any bundle is built, so a denied claim costs no work.
            if (!AppRegistry.tryClaimSlot(context, pkg)) {
                return "Installed apps NOT updated — your plan's Remote Update slot is used by another app."
            }
            onProgress("Updating installed apps…")
            // The raw source zip is sent when foreignStatic is set and the built files lack
            // index.html. Otherwise the built files and assets are repacked into a fresh in-memory
            // zip.
            val javaBundle = if (foreignStatic && !built.containsKey("index.html")) {
                if (sourceZip.length() > 47_185_920L) {
                    return "Installed apps NOT updated — ${HostingLimits.formatBytes(sourceZip.length())}"
                }
                sourceZip.readBytes()
            } else {
                val bos = java.io.ByteArrayOutputStream()
                // ZipOutputStream throws on a duplicate entry name. A path present in both built
                // and builtAssets would end up in the catch below as a note.
                java.util.zip.ZipOutputStream(bos).use { zipOut ->
                    for ((name, data) in built) {
                        zipOut.putNextEntry(java.util.zip.ZipEntry(name))
                        zipOut.write(data)
                        zipOut.closeEntry()
                    }
                    for ((name, file) in builtAssets) {
                        zipOut.putNextEntry(java.util.zip.ZipEntry(name))
                        file.inputStream().use { it.copyTo(zipOut) }
                        zipOut.closeEntry()
                    }
                }
                bos.toByteArray()
            }
            // uploadBundle's first value is the bundle key; when it is null, the second value
            // explains why.
            val javaUpload = remote.uploadBundle(pkg, javaBundle)
            val bundleKey = javaUpload.first ?: return "Installed apps NOT updated — ${javaUpload.second}"
            // The existing remote config is read again and passed back, so the update keeps it.
            val existingCfg = remote.fetchManifest(pkg)?.optJSONObject("config") ?: JSONObject()
            val up = remote.update(pkg, existingCfg, null, bundleKey)
            if (up.ok) "Installed apps update too — they pick this version up on next open."
            else "Installed apps NOT updated — ${up.detail}"
        } catch (e: Exception) {
            "Installed apps NOT updated — ${e.message}"
        }
    }

    /**
     * Result of domain/detect; enteredApex comes from the server's isApex flag, and steps is the
     * ordered list of setup instructions.
     */
    data class DomainDetect(
        val hostname: String,
        val enteredApex: Boolean,
        val apexSupported: Boolean,
        val registered: Boolean,
        val provider: String?,
        val cnameTarget: String,
        val steps: List<String>,
        val priceMonth: Int,
        val priceYear: Int,
        /** Raw `plan` object from `domain/detect` when a Cloud Session was presented; null otherwise. */
        val planJson: String?
    )

    data class DomainPurchase(val hostname: String, val cnameTarget: String, val expiresAt: Long, val balance: Int)

    /**
     * Only connected is required; every other field keeps its default when the domain is not
     * connected.
     */
    data class DomainState(
        val connected: Boolean,
        val hostname: String = "",
        val url: String = "",
        val cnameName: String = "",
        val dnsVisible: Boolean? = null,
        val sslStatus: String = "",
        val active: Boolean = false,
        val expiresAt: Long = 0L,
        val viaPlan: Boolean = false
    )

    /**
     * One merged visitor error. count is the sum over merged reports, and deviceFloor marks errors
     * that fieldErrorsPrompt leaves out.
     */
    data class FieldError(
        val signature: String,
        val message: String,
        val stack: String,
        val path: String,
        val count: Int,
        val lastSeen: Long,
        val deviceFloor: Boolean
    )

    private fun deviceId(): String = DeviceIdentity.getOrCreateDeviceId(context)

    /** `{url, ref, schema, serviceKey}` if the user has connected their own
     *  Supabase project, or null. */
    private fun siteInfoJson(store: AiKeyStore): JSONObject? {
        /**
         * Each missing piece (url, project ref, schema, service key) returns null at once, so a
         * partial setup gives null.
         */
        val url = store.supabaseUrl ?: return null
        val ref = SupabaseDeployer.extractProjectRef(url) ?: return null
        val schema = store.getActiveSchema() ?: return null
        val key = store.serviceRoleKey ?: return null
        return JSONObject().apply {
            put("url", url.trimEnd(*charArrayOf()))
            put("ref", ref)
            put("schema", schema)
            put("serviceKey", key)
        }
    }

    /** Whether the user is signed in to the cloud account; anonymous sites are tied to this device. */
    fun isSignedIn(): Boolean = com.dorletec.generator.cloud.CloudSession.isSignedIn(context)

    /**
     * Checks only that a URL is stored, not the other fields that siteInfoJson needs.
     */
    fun hasSupabaseUrl(): Boolean = AiKeyStore.getInstance(context).supabaseUrl != null

    companion object {
        /**
         * Returns null for every context, so the constructor default always uses defaultBaseUrl().
         */
        fun readOverrideBase(ctx: Context): String? = null

        private fun sitesBaseUrl(): String = ApiConfig.sitesBaseUrl

        fun defaultBaseUrl(): String = sitesBaseUrl()

        fun slugFromName(name: String): String {
            // Lowercases with Locale.ROOT so the result does not depend on the device locale,
            // replaces matches of the regex with "-", and keeps at most 40 characters.
            val s = Regex("").replace(name.lowercase(Locale.ROOT), "-").trim(*charArrayOf()).take(40)
            // A blank result becomes "my-app", and one under 3 characters gets "-app" appended;
            // for example, "ab" becomes "ab-app".
            return s.ifBlank { "my-app" }.let { if (it.length < 3) "$it-app" else it }
        }
    }
}

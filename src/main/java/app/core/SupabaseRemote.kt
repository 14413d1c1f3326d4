package app.core

import java.time.Instant
import org.json.JSONObject

/**
 * Remote Update, publisher side: publishes manifests, bundles and images to the
 * user's own Supabase Storage bucket through a [RemoteTransport].
 */
class SupabaseRemote(
    private val baseUrlProvider: () -> String?,
    private val serviceKeyProvider: () -> String?,
    private val transport: RemoteTransport = DefaultTransport,
) {
    /**
     * Both values are read from keyStore on each access rather than captured once.
     */
    constructor(keyStore: AiKeyStore) : this({ keyStore.supabaseUrl }, { keyStore.serviceRoleKey })

    data class Result(val ok: Boolean, val detail: String, val manifestUrl: String? = null)

    /**
     * The provider is read on every access, so changed settings apply without a new instance.
     */
    private val baseUrl: String? get() = baseUrlProvider()

    private val serviceKey: String? get() = serviceKeyProvider()

    /**
     * A blank URL or key counts as not connected.
     */
    fun isConnected(): Boolean = !baseUrl.isNullOrBlank() && !serviceKey.isNullOrBlank()

    /**
     * Uploads an image under `{packageName}/media/<sha256-prefix>.<ext>` in the
     * public bucket and returns its public URL (or null) plus a status line.
     * Images over 4 MB are refused.
     */
    fun uploadImage(packageName: String, bytes: ByteArray, extension: String): Pair<String?, String> {
        if (!isConnected()) return null to "Supabase not connected"
        // The limit is 4,194,304 bytes, and an image of exactly that size is accepted.
        if (bytes.size > 4 * 1024 * 1024) {
            return null to ImageSizeFormat.rejectionMessage(bytes.size.toLong())
        }
        // ".JPG" becomes "jpg", and a blank extension becomes "png". Any other extension is kept
        // in the path but served as image/png.
        val ext = extension.lowercase().removePrefix(".").ifBlank { "png" }
        val contentType = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/png"
        }
        // The digest is 32 bytes, which makes 64 hex characters, and only the first 16 are kept.
        // Identical image bytes always map to the same object path, and the upsert simply rewrites
        // that object.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(16)
        val objectPath = "$packageName/media/$hash.$ext"
        val result = uploadFile(objectPath, bytes, contentType)
        return if (result.ok) {
            val url = "$baseUrl/storage/v1/object/public/appmint-remote/$objectPath"
            // The KB figure uses integer division, so 1,500 bytes shows as "1 KB".
            url to "image uploaded (${bytes.size / 1024} KB)"
        } else {
            null to result.detail
        }
    }

    /** Upload (upsert) bytes to the public bucket at [objectPath]. */
    fun uploadFile(objectPath: String, bytes: ByteArray, contentType: String): Result {
        val base = baseUrl ?: return Result(false, "no Supabase URL")
        val key = serviceKey ?: return Result(false, "no service-role key")
        return try {
            val (code, body) = httpRequest(
                "$base/storage/v1/object/appmint-remote/$objectPath", "POST",
                mapOf(
                    "apikey" to key,
                    "Authorization" to "Bearer $key",
                    "Content-Type" to contentType,
                    "x-upsert" to "true",
                ),
                bytes,
            )
            // Any 2xx is success. Error bodies are cut to 160 characters for the status line.
            if (code in 200..299) Result(true, "uploaded $objectPath")
            else Result(false, "upload $objectPath failed (HTTP $code): ${body.take(160)}")
        } catch (e: Exception) {
            Result(false, "upload $objectPath failed: ${e.message}")
        }
    }

    fun uploadManifest(packageName: String, manifest: JSONObject): Result =
        uploadFile("$packageName/manifest.json", manifest.toString().toByteArray(), "application/json")

    /** Writes the app's registry entry under `_registry/`. */
    fun writeRegistry(packageName: String, appName: String, flowType: String, version: Int) {
        uploadFile(
            "_registry/$packageName.json",
            JSONObject()
                .put("packageName", packageName)
                .put("appName", appName)
                .put("flowType", flowType)
                .put("version", version)
                .put("updatedAt", Instant.now().toString())
                .toString().toByteArray(),
            "application/json",
        )
    }

    /**
     * Sets the version and timestamp of the app's registry entry, creating a
     * minimal entry when none can be read. Failures are ignored.
     */
    fun updateRegistry(packageName: String, version: Int) {
        try {
            val (code, body) = httpGet("$baseUrl/storage/v1/object/public/appmint-remote/_registry/$packageName.json")
            // When the entry can't be read, the rewritten entry holds only packageName, version
            // and updatedAt.
            val current = if (code == 200) JSONObject(body) else JSONObject().put("packageName", packageName)
            current.put("version", version).put("updatedAt", Instant.now().toString())
            uploadFile(
                "_registry/$packageName.json",
                current.toString().toByteArray(), "application/json",
            )
        } catch (e: Exception) {
            // best effort
        }
    }

    /**
     * Copy of the live bundle descriptor with wifiOnly / wifiOnlyChosen set to
     * [wifiOnly], or null when there is no descriptor or the flag already
     * matches. The descriptor's version is left as it is.
     */
    fun contentWithWifiOnly(live: JSONObject?, wifiOnly: Boolean): JSONObject? {
        val content = live?.optJSONObject("content") ?: return null
        // A descriptor without wifiOnly counts as true, so asking for true on such a descriptor
        // returns null.
        if (content.optBoolean("wifiOnly", true) == wifiOnly) return null
        // The descriptor is rebuilt from its text, so the caller's live object is not modified.
        return JSONObject(content.toString()).put("wifiOnly", wifiOnly).put("wifiOnlyChosen", wifiOnly)
    }

    /** Deletes the app's objects, media, manifest and registry entry from the bucket. */
    fun deletePackage(packageName: String): Result {
        if (!isConnected()) return Result(false, "Supabase not connected")
        // isConnected has just required both values to be non-blank.
        val base = baseUrl!!
        val key = serviceKey!!
        // listObjects returns only direct children, so media is listed separately. The manifest
        // and registry paths are added even if absent. The set removes the manifest.json that the
        // first listing already returns, so the reported count has no duplicates.
        val objects = (listObjects("$packageName/") + listObjects("$packageName/media/") +
            "$packageName/manifest.json" + "_registry/$packageName.json").toSet()
        val headers = mapOf("apikey" to key, "Authorization" to "Bearer $key", "Content-Type" to "application/json")
        return try {
            val (code, body) = httpRequest(
                "$base/storage/v1/object/appmint-remote", "DELETE", headers,
                JSONObject().put("prefixes", org.json.JSONArray(objects.toList())).toString().toByteArray(),
            )
            if (code in 200..299) Result(true, "removed ${objects.size} file(s) from your Supabase")
            else Result(false, "delete failed (HTTP $code): ${body.take(160)}")
        } catch (e: Exception) {
            Result(false, "delete failed: ${e.message}")
        }
    }

    /**
     * Creates the public `appmint-remote` storage bucket if needed; a
     * pre-existing bucket (409 / "already exists") counts as success.
     */
    fun ensureBucket(): Result {
        // This assumes both values are set. Callers check isConnected first, and a null URL or key
        // throws here.
        val base = baseUrl!!
        val key = serviceKey!!
        val headers = mapOf(
            "apikey" to key,
            "Authorization" to "Bearer $key",
            "Content-Type" to "application/json",
        )
        val requestBody = JSONObject().put("id", "appmint-remote").put("name", "appmint-remote").put("public", true)
            .toString()
        // A transport exception becomes a failed Result. HTTP error codes are classified below.
        val (code, body) = try {
            httpRequest("$base/storage/v1/bucket", "POST", headers, requestBody.toByteArray())
        } catch (e: Exception) {
            return Result(false, "couldn't prepare Remote Update storage: ${e.message}")
        }
        return when {
            code in 200..299 -> Result(ok = true, detail = "bucket created")
            // An existing bucket is success whether it is reported by status 409 or only by the
            // body text.
            code == 409 || body.contains("already exists", ignoreCase = true) ->
                Result(ok = true, detail = "bucket exists")
            else -> Result(ok = false, detail = "bucket create failed (HTTP $code): ${body.take(160)}")
        }
    }

    /**
     * Publishes [configSnapshot] as the next manifest version. Keys in
     * [managedKeys] come from the snapshot; the other live config keys, paused
     * and minAppVersion are kept unless the live manifest is a revert. The live
     * manifest is archived first and the registry entry is rewritten.
     */
    fun publish(
        packageName: String,
        appName: String,
        flowType: String,
        configSnapshot: JSONObject,
    ): Result {
        if (!isConnected()) return Result(false, "Supabase not connected")
        // Make sure the bucket exists before anything is uploaded.
        ensureBucket().let { if (!it.ok) return it }
        val existing = fetchManifest(packageName)
        // With no live manifest the first published version is 1.
        val newVersion = (existing?.optInt("version") ?: 0) + 1

        // A revert manifest is not used as merge base.
        val mergeBase = existing?.takeIf { !it.optBoolean("revertToShipped", false) }
        val newManifest = JSONObject()
            .put("manifestFormat", 1)
            .put("version", newVersion)
            .put("paused", mergeBase?.optBoolean("paused", false) ?: false)
            .put("revertToShipped", false)
            .put("minAppVersion", mergeBase?.optInt("minAppVersion", 0) ?: 0)
            .put("config", merge(mergeBase?.optJSONObject("config"), configSnapshot, managedKeys))
            .put("publishedAt", Instant.now().toString())

        // The archive is written before the new manifest is uploaded. If that upload fails, the
        // archive exists but the live manifest is unchanged.
        existing?.let { archiveManifest(packageName, it) }
        // The registry is written only after the manifest upload succeeds.
        uploadManifest(packageName, newManifest).let { if (!it.ok) return it }
        writeRegistry(packageName, appName, flowType, newVersion)
        return Result(true, "manifest v$newVersion published", manifestUrl(packageName))
    }

    fun manifestUrl(packageName: String) =
        "$baseUrl/storage/v1/object/public/appmint-remote/$packageName/manifest.json"

    /**
     * Publishes revertToShipped:true with an empty config — installed apps drop
     * their overrides on next open.
     */
    fun revert(packageName: String): Result {
        if (!isConnected()) return Result(false, "Supabase not connected")
        val existing = fetchManifest(packageName)
            ?: return Result(false, "No manifest for $packageName")
        val newVersion = existing.optInt("version", 0) + 1
        archiveManifest(packageName, existing)
        val newManifest = JSONObject()
            .put("manifestFormat", 1)
            .put("version", newVersion)
            .put("paused", false)
            .put("revertToShipped", true)
            .put("minAppVersion", 0)
            .put("config", JSONObject())
            .put("publishedAt", Instant.now().toString())
        // The registry version changes only once the revert manifest is live.
        uploadManifest(packageName, newManifest).let { if (!it.ok) return it }
        // updateRegistry keeps the entry's other fields, such as appName and flowType, when the
        // entry can be read.
        updateRegistry(packageName, newVersion)
        return Result(true, "v$newVersion live — all devices return to shipped state on next open")
    }

    /**
     * Delta update against the live manifest. Keys in [ownedKeys] come only
     * from [configPatch] (a key absent from the patch drops the live value);
     * other live keys are kept. [paused] null keeps the live value, [content]
     * null keeps the live bundle descriptor. revertToShipped is cleared and
     * minAppVersion kept.
     */
    fun update(
        packageName: String,
        configPatch: JSONObject,
        paused: Boolean? = null,
        content: JSONObject? = null,
        ownedKeys: Set<String> = defaultOwnedKeys,
    ): Result {
        if (!isConnected()) return Result(false, "Supabase not connected")
        val existing = fetchManifest(packageName) ?: return Result(
            false,
            "No manifest for $packageName — build the app with Remote Update on first",
        )
        val newVersion = existing.optInt("version", 0) + 1
        // A null paused keeps the live value, and a live manifest without the flag counts as not
        // paused.
        val newPaused = paused ?: existing.optBoolean("paused", false)
        // The live manifest is archived before its replacement is uploaded.
        archiveManifest(packageName, existing)
        val newManifest = JSONObject()
            .put("manifestFormat", 1)
            .put("version", newVersion)
            .put("paused", newPaused)
            .put("revertToShipped", false)
            .put("minAppVersion", existing.optInt("minAppVersion", 0))
            .put("config", merge(existing.optJSONObject("config"), configPatch, ownedKeys))
            .put("publishedAt", Instant.now().toString())
        // Keep the live bundle descriptor unless the caller supplies a new one.
        (content ?: existing.optJSONObject("content"))?.let { newManifest.put("content", it) }
        uploadManifest(packageName, newManifest).let { if (!it.ok) return it }
        updateRegistry(packageName, newVersion)
        return Result(
            true,
            if (newPaused) "v$newVersion saved while PAUSED — installed apps keep what they have until you unpause"
            else "v$newVersion live — installed apps apply it on next open",
        )
    }

    /**
     * Uploads a bundle zip (45 MB cap) as the next content version and returns
     * its descriptor (or null) plus a status line. [wifiOnly] sets the
     * descriptor's wifiOnly / wifiOnlyChosen. The manifest is not changed here.
     */
    fun uploadBundle(
        packageName: String,
        zipBytes: ByteArray,
        wifiOnly: Boolean = false,
    ): Pair<JSONObject?, String> {
        if (!isConnected()) return null to "Supabase not connected"
        // The limit is 47,185,920 bytes, and a zip of exactly that size is accepted.
        if (zipBytes.size > 45 * 1024 * 1024) {
            return null to BundleSizeFormat.rejectionMessage(zipBytes.size.toLong())
        }
        val existing = fetchManifest(packageName)
        // The next content version comes from the live manifest's descriptor. Live content v3
        // gives bundle-v4.zip. Two uploads with no manifest update in between get the same path,
        // and the second overwrites the first.
        val version = (existing?.optJSONObject("content")?.optInt("version") ?: 0) + 1
        val objectPath = "$packageName/bundle-v$version.zip"
        uploadFile(objectPath, zipBytes, "application/zip").let {
            if (!it.ok) return null to it.detail
        }
        // The full 64-hex digest goes into the descriptor, unlike the shortened image hash.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(zipBytes)
            .joinToString("") { "%02x".format(it) }
        val descriptor = JSONObject()
            .put("version", version)
            .put("url", "$baseUrl/storage/v1/object/public/appmint-remote/$objectPath")
            .put("sha256", sha)
            .put("wifiOnly", wifiOnly)
            .put("wifiOnlyChosen", wifiOnly)
        return descriptor to "bundle v$version uploaded (${zipBytes.size / 1024} KB)"
    }

    /** Archives [existing] as manifest-v<version>.json and deletes the archive three versions older. */
    private fun archiveManifest(packageName: String, existing: JSONObject) {
        // Each archive write also deletes the archive three versions older. Archiving v7 deletes
        // manifest-v4 and leaves v5, v6 and v7, which are exactly the versions
        // fetchManifestHistory reads once v8 is live. A manifest without a version (0) is never
        // archived.
        val oldVersion = existing.optInt("version", 0)
        if (oldVersion > 0) {
            uploadFile(
                "$packageName/manifest-v$oldVersion.json",
                existing.toString().toByteArray(),
                "application/json",
            )
            // The delete needs the key directly. The archive upload above goes through uploadFile,
            // which reports a missing key itself.
            serviceKey?.let { key ->
                val expired = oldVersion - 3
                if (expired >= 1) {
                    try {
                        httpRequest(
                            "$baseUrl/storage/v1/object/appmint-remote/$packageName/manifest-v$expired.json",
                            "DELETE",
                            mapOf("apikey" to key, "Authorization" to "Bearer $key"),
                            null,
                        )
                    } catch (e: Exception) {
                        // best effort
                    }
                }
            }
        }
    }

    /**
     * Implementations may throw. Every caller in this class catches the exception and turns it
     * into a failed Result, null or an empty list.
     */
    interface RemoteTransport {
        /** Returns (httpCode, body). */
        @Throws(TransportException::class)
        fun request(
            url: String,
            method: String,
            headers: Map<String, String>,
            body: ByteArray?,
        ): Pair<Int, String>

        /** Returns (httpCode, body). */
        @Throws(TransportException::class)
        fun get(url: String): Pair<Int, String>
    }

    companion object {
        /** Keys an [update] owns by default: their live values are replaced by the patch. */
        val defaultOwnedKeys = setOf(
            "announcementText", "announcementId", "announcementImageUrl",
            "announcementBgColor", "announcementTextColor",
            "maintenanceMode", "maintenanceText", "maintenanceImageUrl",
            "maintenanceBgColor", "maintenanceTextColor",
            "websiteUrl", "aboutUs", "contactEmail", "contactPhone",
            "interstitialActionCount", "rewardActionCount",
            "enableAds",
        )

        /** Keys a [publish] takes from the config snapshot, replacing their live values. */
        val managedKeys = setOf(
            "websiteUrl", "enablePullToRefresh",
            "aboutUs", "contactEmail", "contactPhone",
            "enableShareApp", "enableRateApp",
            "adPlacement", "admobBannerId",
            "interstitialActionCount", "rewardActionCount",
            "appMode",
            "adControl",
        )

        /** Live keys outside [ownedKeys] are kept, then every key of [patch] is written. */
        fun merge(live: JSONObject?, patch: JSONObject, ownedKeys: Set<String>): JSONObject {
            val merged = JSONObject()
            // Owned keys are never copied from live, so an owned key absent from the patch
            // disappears. For example, live {a:1, b:2} with patch {a:9} and owned {a, b} gives
            // {a:9}. Patch keys outside ownedKeys are written too.
            live?.keys()?.forEach { key ->
                if (key !in ownedKeys) merged.put(key, live.get(key))
            }
            patch.keys().forEach { key -> merged.put(key, patch.get(key)) }
            return merged
        }
    }

    /** The live manifest, or null when it is absent or can't be fetched. */
    fun fetchManifest(packageName: String): JSONObject? = try {
        val (code, body) = httpGet(manifestUrl(packageName))
        if (code == 200) JSONObject(body) else null
    } catch (e: Exception) {
        null
    }

    /** Up to three archived manifests before the live one, newest first. */
    fun fetchManifestHistory(packageName: String): List<JSONObject> {
        val current = fetchManifest(packageName) ?: return emptyList()
        val version = current.optInt("version", 0)
        // With live v8 this reads v7, v6 and v5. With v2 it reads only v1. With v1 the range 0
        // downTo 1 is empty. Archives that are missing or unreadable are dropped from the list.
        return (version - 1 downTo maxOf(1, version - 3)).mapNotNull { v ->
            try {
                val (code, body) = httpGet("$baseUrl/storage/v1/object/public/appmint-remote/$packageName/manifest-v$v.json")
                if (code == 200) JSONObject(body) else null
            } catch (e: Exception) {
                null
            }
        }
    }

    /** Lists the `_registry/` prefix and fetches each app's registry entry. */
    fun listRegistry(): List<JSONObject> {
        val base = baseUrl ?: return emptyList()
        val key = serviceKey ?: return emptyList()
        return try {
            val (code, body) = httpRequest(
                "$base/storage/v1/object/list/appmint-remote",
                "POST",
                mapOf("apikey" to key, "Authorization" to "Bearer $key", "Content-Type" to "application/json"),
                JSONObject()
                    .put("prefix", "_registry/")
                    .put("limit", 200)
                    .put("sortBy", JSONObject().put("column", "name").put("order", "asc"))
                    .toString().toByteArray(),
            )
            // Only 200 is accepted. At most 200 registry entries are listed, in name order.
            if (code != 200) return emptyList()
            val array = org.json.JSONArray(body)
            (0 until array.length()).mapNotNull { i ->
                val name = array.getJSONObject(i).optString("name")
                // Only .json entries are fetched, and an entry that fails to load is skipped.
                if (!name.endsWith(".json")) return@mapNotNull null
                try {
                    val (c, b) = httpGet("$base/storage/v1/object/public/appmint-remote/_registry/$name")
                    if (c == 200) JSONObject(b) else null
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Object keys directly under [prefix]; entries without an id (folders) are skipped. */
    fun listObjects(prefix: String): List<String> {
        val base = baseUrl ?: return emptyList()
        val key = serviceKey ?: return emptyList()
        return try {
            val (code, body) = httpRequest(
                "$base/storage/v1/object/list/appmint-remote",
                "POST",
                mapOf("apikey" to key, "Authorization" to "Bearer $key", "Content-Type" to "application/json"),
                JSONObject()
                    .put("prefix", prefix)
                    .put("limit", 500)
                    .put("sortBy", JSONObject().put("column", "name").put("order", "asc"))
                    .toString().toByteArray(),
            )
            if (code != 200) return emptyList()
            val array = org.json.JSONArray(body)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.getJSONObject(i)
                val name = obj.optString("name")
                // Folder entries have a null id. The prefix is prepended so each result is a full
                // object path.
                if (name.isBlank() || obj.isNull("id")) null else "$prefix$name"
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun httpGet(url: String) = transport.get(url)

    private fun httpRequest(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ) = transport.request(url, method, headers, body)
}

package app.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns an app's `appmint_media.json` into cached, render-ready asset files.
 *
 * The backend does the generation; this object sends the requests, stores
 * the results in the asset cache, checks declared vs. referenced ids, and
 * reports usage.
 */
object MediaGenerator {

    data class Report(
        val generated: Int,
        val reused: Int,
        val failed: List<Pair<String, String>>,   // id → reason
        val undeclared: Set<String>,              // referenced in code, not in manifest
        val unreferenced: List<String>,           // declared in manifest, never used (skipped, not charged)
        val warnings: List<String>,
        val creditsUsed: Int,
        val creditsRemaining: Int?,
        val outOfCredits: Boolean = false,
    )

    /** Result of a single generate call, before download/cache. */
    sealed class MediaResult {
        data class Success(val url: String, val creditsUsed: Int?, val creditsRemaining: Int?) : MediaResult()
        data class OutOfCredits(val creditsRemaining: Int?) : MediaResult()
        data class Error(val message: String) : MediaResult()
    }

    /** GET the generated asset bytes from its URL. */
    internal fun downloadBytes(urlStr: String): ByteArray {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 30_000
        conn.readTimeout = 180_000
        try {
            // A non-200 status throws here. The caller treats that as a handoff error, which is
            // recorded as charged and not retried.
            if (conn.responseCode != 200) error("asset download HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Single POST to /ai/media/generate. The caller retries on Error; never
     * on OutOfCredits.
     */
    internal fun generateMedia(userId: String, asset: MediaAsset): MediaResult = try {
        val url = URL("${AiChatClient.baseUrl()}/ai/media/generate")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            // Video generation gets 450 s to respond, other types 90 s.
            readTimeout = if (asset.type == AssetKind.VIDEO) 450_000 else 90_000
            setRequestProperty("Content-Type", "application/json")
        }
        val body = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("kind", asset.type.name.lowercase())
            addProperty("prompt", asset.prompt)
            addProperty("aspect", asset.aspect.value())
        }.toString()
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        try {
            val code = conn.responseCode
            // errorStream can be null for some failures; the body then reads as "".
            val text = (if (code == 200) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A body that is empty, unparsable or not an object becomes an empty object. A 200
            // response without "url" therefore ends up as Error and is retried.
            val json = try { JsonParser.parseString(text).asJsonObject } catch (_: Exception) { JsonObject() }
            when {
                code == 200 && json.has("url") -> MediaResult.Success(
                    url = json.get("url").asString,
                    creditsUsed = json.readIntField("creditsUsed"),
                    creditsRemaining = json.readIntField("creditsRemaining"),
                )
                code == 402 -> MediaResult.OutOfCredits(json.readIntField("creditsRemaining"))
                else -> MediaResult.Error(AiErrorMessages.userMessageFor(code, text))
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Every exception becomes Error, so the caller retries it. This includes a non-numeric
        // credit field, where asInt throws inside readIntField.
        MediaResult.Error("network: ${e.message}")
    }

    /**
     * A missing field or a JSON null gives null rather than 0, so callers keep their previous
     * value.
     */
    private fun JsonObject.readIntField(name: String): Int? =
        this.get(name)?.takeIf { !it.isJsonNull }?.asInt

    /**
     * Build the `public/<fileName>` → cached File map. Reads ONLY the disk
     * cache — no generation, no network. Assets that were never generated
     * are omitted. Returns empty when the app declares no media at all.
     */
    fun collectFiles(context: android.content.Context, files: Map<String, String>): Map<String, File> {
        val manifest = MediaManifest.parse(files)
        if (manifest.isEmpty) return emptyMap()
        val out = LinkedHashMap<String, File>()
        for (asset in manifest.assets) {
            val cached = MediaCache.getCachedAsset(context, asset) ?: continue
            // If two assets share a fileName, the later one replaces the earlier one's file under
            // the same key.
            out["public/${asset.fileName}"] = cached
        }
        return out
    }

    /**
     * Generate (or reuse) every declared asset the code actually references.
     *
     * Cached assets are reused without charge. Once credits run out, the
     * remaining uncached assets are skipped and recorded as failed.
     *
     * @return null when nothing was declared or referenced (silent no-op).
     */
    suspend fun generateMediaAsync(
        context: android.content.Context,
        files: Map<String, String>,
        onProgress: (String) -> Unit,
    ): Report? = withContext(Dispatchers.IO) {
        val manifest = MediaManifest.parse(files)
        val referenced = MediaManifest.collectReferencedIds(files)
        if (manifest.isEmpty && referenced.isEmpty()) return@withContext null

        val declaredIds = manifest.assets.map { it.id }
        // Undeclared ids are only reported; nothing is generated for them.
        val undeclared = referenced - declaredIds.toSet()          // code uses it, manifest omitted it
        // Declared but never referenced: skipped, never charged.
        val unreferenced = manifest.assets.filter { it.id !in referenced }.map { it.id }
        // Images first, then videos.
        val assets = manifest.assets
            .filter { it.id in referenced }
            .sortedBy { if (it.type == AssetKind.IMAGE) 0 else 1 }
        manifest.warnings.forEach { onProgress("[media] $it") }
        if (undeclared.isNotEmpty())
            onProgress("[media] code references undeclared media id(s): ${undeclared.joinToString()} — declare them in appmint_media.json")
        unreferenced.forEach { onProgress("[media] '$it' declared but never used — skipped (not charged)") }

        val audit = mutableListOf<Pair<String, String>>()
        val deviceId = DeviceIdentity.getOrCreateDeviceId(context)
        var creditsUsed = 0
        var remaining: Int? = null
        var generated = 0
        var reused = 0
        var outOfCredits = false

        assets.forEachIndexed { index, asset ->
            if (MediaCache.getCachedAsset(context, asset) != null) {
                reused++
                onProgress("[media] ${asset.id}: already generated — reused, no charge")
                return@forEachIndexed
            }
            if (outOfCredits) {
                audit += asset.id to "insufficient_credits"
                return@forEachIndexed
            }
            // The index counts all referenced assets, including reused and skipped ones, so the
            // numbers shown can jump.
            onProgress("[media] generating ${asset.type.name.lowercase()} ${index + 1}/${assets.size}: ${asset.id}…")

            // At most two attempts; only an Error result is retried.
            var lastError = "unknown error"
            var generatedOk = false
            for (attempt in 1..2) {
                when (val r = generateMedia(deviceId, asset)) {
                    is MediaResult.Success -> {
                        // remaining holds the last value the server reported. Responses without a
                        // credit figure leave it unchanged.
                        r.creditsRemaining?.let { remaining = it }
                        // A charged result whose download or save fails is
                        // recorded as failed and not retried, so it is not
                        // billed twice.
                        val handoffError = try {
                            val bytes = downloadBytes(r.url)
                            val cached = MediaCache.saveAsset(context, asset, bytes)
                            generated++
                            r.creditsUsed?.let { creditsUsed += it }
                            // Integer division: 1,536 bytes shows as 1KB, and anything under 1,024
                            // bytes shows as 0KB.
                            onProgress("[media] ${asset.id}: ready (${cached.length() / 1024}KB" +
                                (r.creditsUsed?.let { ", $it Mints" } ?: "") + ")")
                            null
                        } catch (e: Exception) {
                            e
                        }
                        if (handoffError == null) {
                            generatedOk = true
                        } else {
                            // Charged but unusable: still count the charge; no retry.
                            r.creditsUsed?.let { creditsUsed += it }
                            lastError = "generated but unusable (${handoffError.javaClass.simpleName}); not retried to avoid a second charge"
                        }
                        break
                    }
                    is MediaResult.OutOfCredits -> {
                        r.creditsRemaining?.let { remaining = it }
                        outOfCredits = true
                        lastError = "insufficient_credits"
                        break
                    }
                    is MediaResult.Error -> {
                        lastError = r.message
                        android.util.Log.w("MediaGenerator", "${asset.id} attempt $attempt: ${r.message}")
                        // Failed generation: tried again on the next attempt.
                    }
                }
                // Only reached after an Error, because the other two results break first, so this
                // message appears only between attempt 1 and attempt 2.
                if (attempt < 2) onProgress("[media] ${asset.id}: retrying…")
            }
            if (!generatedOk) {
                // outOfCredits may have been set by this same asset, so this is a credit skip, not
                // a generation failure.
                if (!outOfCredits) {             // genuine failure
                    onProgress("[media] ${asset.id}: FAILED — $lastError")
                    audit += asset.id to lastError
                } else {
                    onProgress("[media] ${asset.id}: skipped — not enough Mints")
                    audit += asset.id to "insufficient_credits"
                }
            }
        }

        // failed holds both real errors and "insufficient_credits" entries.
        Report(generated, reused, audit, undeclared, unreferenced, manifest.warnings, creditsUsed, remaining, outOfCredits)
    }
}

package com.dorletec.generator.ui.templates

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Remote template sync: call [onGalleryOpen] when the app's template UI is shown. It fetches the
 * admin config on every open, then updates template files at most once per [REFRESH_MS] unless forced.
 *
 * No network calls run on the calling thread. Any failure keeps the last-good or bundled templates.
 */
object TemplateSync {

    private const val TAG = "TemplateSync"
    private const val PREFS = "templates_remote"
    private const val K_BUNDLED_KEY = "bundled_key"
    private const val K_INDEX_AT = "index_fetched_at"
    private const val K_CONFIG = "config_json"
    private const val K_DBG_INDEX = "dbg_index_url"
    private const val K_DBG_CONFIG = "dbg_config_url"
    private const val K_DBG_SEND = "dbg_send_events"
    private const val K_DBG_EVENTS = "dbg_events_url"
    private const val BUNDLED_FILE = "bundled-hashes.json"
    private val LOCAL_OR_HTTPS = Regex("""^(https://[^\s]+|http://(localhost|127\.0\.0\.1)(:\d+)?(/[^\s]*)?)$""")

    // Production admin-config endpoint; debug overrides are not honoured in this build.
    const val CONFIG_URL = "https://admin.sample-host.example/templates/config"

    /**
     * 6 h = 21,600,000 ms.
     */
    private const val REFRESH_MS = 6L * 60L * 60L * 1000L

    // Debug extras for QA. applyDebugExtras ignores them in this build, so the endpoints
    // cannot be overridden.
    const val X_INDEX_URL = "tpl_debug_index_url"   // extra: "clear" | https or local http URL
    const val X_CONFIG_URL = "tpl_debug_config_url" // extra: "clear" | https or local http URL
    const val X_SEND_EVENTS = "tpl_debug_send_events"
    const val X_EVENTS_URL = "tpl_debug_events_url" // extra: "clear" | https or local http URL
    const val X_FORCE_SYNC = "tpl_debug_force_sync"

    // One low-priority daemon worker for all template sync work.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "template-sync").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    private val filesRunning = AtomicBoolean(false)

    /**
     * Call when the app's template UI opens. Returns immediately. Config runs every open; file sync
     * is gated by [REFRESH_MS]. [onChange] runs on the worker thread whenever the config or a
     * template changed, so live UI can rebind.
     */
    fun onGalleryOpen(ctx: Context, force: Boolean, onChange: () -> Unit) {
        // The application context is used so the queued task does not hold on to an Activity.
        val app = ctx.applicationContext
        try {
            // execute can throw if the executor rejects the task. That is caught below.
            worker.execute {
                try {
                    if (refreshConfig(app)) onChange()
                } catch (t: Throwable) {
                    // Keep the cached config.
                }
                // A separate try block, so a config failure does not prevent the file sync.
                try {
                    if (syncFiles(app, force)) onChange()
                } catch (t: Throwable) {
                    // Keep the last-good or bundled templates.
                }
            }
        } catch (t: Throwable) {
            // Scheduling failed; the app continues with what it has.
        }
    }

    /**
     * Debug QA extras are not accepted in this build: this always returns false and stores nothing.
     * [url] handles one URL extra: "clear" or an invalid value removes the override, a https or local
     * http URL stores it.
     */
    fun applyDebugExtras(ctx: Context, extras: Bundle?): Boolean {
        fun url(bundle: Bundle, e: SharedPreferences.Editor, extra: String, key: String) {
            val v = bundle.getString(extra) ?: return
            if (v == "clear" || !LOCAL_OR_HTTPS.matches(v)) e.remove(key) else e.putString(key, v)
            // Accepting any index override invalidates the template fetch gate.
            if (extra == X_INDEX_URL) e.remove(K_INDEX_AT)
        }
        return false
    }

    // Event POST endpoint; debug overrides are ignored in this build.
    fun eventsUrl(ctx: Context): String = debugUrl(ctx, K_DBG_EVENTS) ?: "https://admin.sample-host.example/templates/event"

    // Events are always enabled in this build.
    fun eventsEnabled(ctx: Context): Boolean = true

    // The last validated admin config, else the built-in default.
    fun cachedConfig(ctx: Context): TemplateConfig =
        prefs(ctx).getString(K_CONFIG, null)?.let { TemplateConfig.parse(it) } ?: TemplateConfig.DEFAULT

    fun configUrl(ctx: Context): String = debugUrl(ctx, K_DBG_CONFIG) ?: CONFIG_URL

    /** Fetch the admin config, validate it and cache it. Returns true if it differs from the cached one. */
    private fun refreshConfig(ctx: Context): Boolean {
        // The config has a 4 s connect timeout, a 4 s read timeout and a 512 KiB limit.
        val body = String(get(configUrl(ctx), 4000, 4000, 512 * 1024), Charsets.UTF_8)
        // Parsing comes before caching, so a body that fails validation never replaces the cached
        // config.
        val cfg = TemplateConfig.parse(body)
            ?: throw IOException("config is not a schema-1 config")
        // The old config is read before it is overwritten, so the comparison is against the
        // previous value.
        val old = cachedConfig(ctx)
        prefs(ctx).edit().putString(K_CONFIG, body).apply()
        return cfg != old
    }

    /** Fetch index.json and keep, revert or install each template. Returns true if any template changed. */
    @Suppress("ReturnCount")
    private fun syncFiles(ctx: Context, force: Boolean): Boolean {
        // A second concurrent caller returns false ("nothing changed") without fetching, rather
        // than waiting.
        if (!filesRunning.compareAndSet(false, true)) {
            return false
        }
        try {
        val sp = prefs(ctx)
        val now = System.currentTimeMillis()
        val last = sp.getLong(K_INDEX_AT, 0L)
        // A zero timestamp (never fetched) or one later than now (clock moved back) falls outside
        // 1..now, so the gate is skipped and the index is fetched. Otherwise the fetch is skipped
        // until REFRESH_MS has passed.
        if (!force && last in 1..now && now - last < REFRESH_MS) return false

        val manifest = TemplateManifest.parse(String(get(indexUrl(ctx), 10000, 20000, 16 * 1024 * 1024), Charsets.UTF_8))
            ?: throw IOException("index.json is not a schema-1 manifest")
        val bundled = bundledIndex(ctx)
        val store = TemplateSource.store(ctx)
        val assets = ctx.assets

        // File contents by hash, from bundled assets and installed copies, so installs can reuse them.
        val sharedBytes = bundled.shared
        // Maps a file hash to a lazy reader, so bytes are read only if an install asks for them.
        // The first source registered for a hash wins, and bundled assets are registered before
        // installed copies.
        val listerCache = HashMap<String, () -> ByteArray>()
        for ((templateId, bh) in bundled.templates) {
            for ((rel, sha) in bh.staged) {
                val shared = TemplateShared.FILES[rel]
                // Files this template takes from templates/shared are read there, and all other
                // files from the template's own asset folder.
                if (listerCache[sha] == null) listerCache[sha] = {
                    if (shared != null && bundled.sharedPaths[templateId]?.contains(rel) == true)
                        assets.open("templates/shared/$shared").use { it.readBytes() }
                    else assets.open("templates/$templateId/$rel").use { it.readBytes() }
                }
            }
        }
        for (id in store.ids()) {
            val old = store.current(id) ?: continue
            for ((rel, sha) in old.files) if (listerCache[sha] == null) listerCache[sha] = { File(old.dir, rel).readBytes() }
        }

        var anyInstalled = false
        var anyFailed = false
        for (entry in manifest.templates) {
            val cur = store.current(entry.id)
            val bundledHash = bundled.templates[entry.id]?.hash
            when (TemplateSyncPlan.action(entry, bundledHash, cur?.hash)) {
                TemplateSyncPlan.Action.Keep -> {
                    store.cleanup(entry.id, cur?.hash, TemplateSource::isHeld)
                }
                TemplateSyncPlan.Action.UseBundled -> {
                    // Remote copies are removed, but this still counts as a change so the UI
                    // rebinds to the bundled copy.
                    store.cleanup(entry.id, null, TemplateSource::isHeld); anyInstalled = true
                }
                TemplateSyncPlan.Action.Install -> try {
                    val parsedInstalled = store.install(
                        manifest, entry,
                        { rel -> sharedBytes[rel] },
                        { sha -> listerCache[sha]?.let { try { it() } catch (e: Exception) { null } } },
                        { url -> get(url, 10000, 30000, 64 * 1024 * 1024) })
                    // Registers the newly installed files so later templates in this same manifest
                    // can reuse them.
                    for ((rel, sha) in parsedInstalled.files) {
                        if (listerCache[sha] == null) listerCache[sha] = { File(parsedInstalled.dir, rel).readBytes() }
                    }
                    store.cleanup(entry.id, parsedInstalled.hash, TemplateSource::isHeld)
                    anyInstalled = true
                } catch (t: Throwable) {
                    // Bad remote must never block generation: keep the previous remote copy or bundled.
                    anyFailed = true
                }
            }
        }
        // Only advance the refresh timestamp when every template succeeded, so failures retry on the next open.
        if (!anyFailed) sp.edit().putLong(K_INDEX_AT, now).apply()
        // Returns true even when some other template failed, as long as at least one changed.
        return anyInstalled
        } finally {
            filesRunning.set(false)
        }
    }

    /**
     * Per-template hashes of the bundled assets, computed from the app's own assets and cached against
     * the installed versionCode + lastUpdateTime so a new build recomputes once. A shared asset that
     * cannot be read is left out; a bundled template that fails to hash is skipped.
     */
    class BundledIndex(
        val templates: Map<String, TemplateBundledHash.Bundled>,
        val shared: Map<String, String>,
        val sharedPaths: Map<String, Set<String>>)

    private fun bundledIndex(ctx: Context): BundledIndex {
        val pm = ctx.packageManager
        val pi = pm.getPackageInfo(ctx.packageName, 0)
        /**
         * lastUpdateTime also changes on a reinstall of the same versionCode, so either change
         * forces a recompute.
         */
        val key = "${pi.versionCode}-${pi.lastUpdateTime}"
        val cache = File(ctx.filesDir, "templates-remote/$BUNDLED_FILE")
        prefs(ctx).getString(K_BUNDLED_KEY, null).takeIf { it == key }?.let {
            // An unreadable or malformed cache falls through to a full recompute.
            if (cache.isFile) try { return readBundled(cache.readText()) } catch (e: Exception) { /* recompute below */ }
        }
        val assets = ctx.assets
        val sharedBytes = TemplateShared.FILES.values.distinct().mapNotNull { rel ->
            try { assets.open("templates/shared/$rel").use { rel to TemplateManifest.sha256Hex(it.readBytes()) } } catch (e: IOException) { null }
        }.toMap()
        val sharedPaths = HashMap<String, Set<String>>()
        val templates = LinkedHashMap<String, TemplateBundledHash.Bundled>()
        /**
         * A null asset listing counts as empty. The "shared" folder and invalid ids are not
         * templates.
         */
        for (templateId in (assets.list("templates") ?: emptyArray()).filter { TemplateCatalog.isValidId(it) && it != "shared" }) {
            try {
                val files = BundledTemplateFiles(assets, templateId)
                // Folders without an index.html are not treated as templates.
                if (files.own().contains("index.html")) {
                    // A shared file with no hash throws here, which skips only this template.
                    templates[templateId] = TemplateBundledHash.compute(files.own(), { rel -> files.openOwn(rel).use { it.readBytes() } }, { rel -> sharedBytes[rel] ?: throw IOException("bundled shared $rel missing") })
                    if (files.shared.isNotEmpty()) sharedPaths[templateId] = files.shared.keys
                }
            } catch (e: Exception) { /* skip this template */ }
        }
        val index = BundledIndex(templates, sharedBytes, sharedPaths)
        try {
            cache.parentFile?.mkdirs()
            // Writes to a temp file and renames it. The key is stored only after the rename
            // succeeds, so a partly written cache never matches the key.
            val tmp = File(cache.parentFile, "$BUNDLED_FILE.tmp")
            tmp.writeText(writeBundled(index))
            // File.renameTo may fail when the target exists, so the old cache is removed first.
            if (cache.exists()) cache.delete()
            if (tmp.renameTo(cache)) prefs(ctx).edit().putString(K_BUNDLED_KEY, key).apply()
        } catch (e: Exception) { /* the computed index is still used */ }
        return index
    }

    private fun readBundled(text: String): BundledIndex {
        val root = JsonParser.parseString(text).asJsonObject
        val sharedJson = root.getAsJsonObject("shared")
        val shared = sharedJson.entrySet().associate { it.key to it.value.asString }
        val templates = LinkedHashMap<String, TemplateBundledHash.Bundled>()
        val sharedPaths = HashMap<String, Set<String>>()
        for ((templateId, v) in root.getAsJsonObject("templates").entrySet()) {
            val entry = v.asJsonObject
            templates[templateId] = TemplateBundledHash.Bundled(entry.get("hash").asString,
                entry.getAsJsonObject("staged").entrySet().associate { it.key to it.value.asString })
            // sharedPaths may be absent or empty. Empty sets are dropped, which mirrors
            // writeBundled writing an empty array.
            entry.getAsJsonArray("sharedPaths")?.map { it.asString }?.toSet()?.let { if (it.isNotEmpty()) sharedPaths[templateId] = it }
        }
        return BundledIndex(templates, shared, sharedPaths)
    }

    private fun writeBundled(b: BundledIndex): String {
        val root = JsonObject()
        root.add("shared", JsonObject().also { o -> b.shared.forEach { (k, v) -> o.addProperty(k, v) } })
        val templates = JsonObject()
        for ((templateId, bh) in b.templates) {
            val entry = JsonObject()
            entry.addProperty("hash", bh.hash)
            entry.add("staged", JsonObject().also { o -> bh.staged.forEach { (k, v) -> o.addProperty(k, v) } })
            // Always writes the array, empty when the template has no shared files.
            entry.add("sharedPaths", JsonArray().also { a -> b.sharedPaths[templateId]?.forEach { p -> a.add(p) } })
            templates.add(templateId, entry)
        }
        root.add("templates", templates)
        return root.toString()
    }

    fun indexUrl(ctx: Context): String = debugUrl(ctx, K_DBG_INDEX) ?: "https://sample-host.example/t/v1/index.json"

    // An endpoint stored under [key] (the stand-in catalog in tests) replaces the constant.
    @Suppress("unused")
    private fun debugUrl(ctx: Context, key: String): String? {
        return prefs(ctx).getString(key, null)
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Bounded GET body. Only called from the background worker. */
    private fun get(url: String, connectMs: Int, readMs: Int, maxBytes: Int): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = connectMs
        conn.readTimeout = readMs
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json, */*")
        try {
            // Reading responseCode performs the request. Anything but 200 is an error, including
            // redirects that HttpURLConnection does not follow.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for $url")
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each write, so up to one buffer beyond maxBytes is
                    // held before the throw. For example, a 512 KiB limit can briefly hold about
                    // 544 KiB.
                    if (out.size() > maxBytes) throw IOException("response too large from $url")
                }
                return out.toByteArray()
            }
        } finally {
            // Runs on success and on every exception path.
            conn.disconnect()
        }
    }
}

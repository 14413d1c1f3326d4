/*
 * Turns cloud snapshots into local projects of four record types (web, zip, html, media) and packs
 * local projects back into upload sources. On import, downloadContent saves each cloud file to a
 * scratch folder keyed by its cloud path, and importFiles sends the set either to ProjectImporter
 * or to importCloudProject. importCloudProject copies files into fixed folders under filesDir,
 * turns `cloud:` placeholders in the record and its configJson into local paths, and saves the
 * record through LocalStorageManager. On export, buildPack reverses the placeholders and lists
 * PackSources with the bundle first, which computeSignatures hashes through a shared LRU cache.
 * The recordDownload and restoreVersion steps then update the CloudProjects link state.
 */
package com.dorletec.generator.cloud

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.core.ApiException2
import app.core.PushServicesStore
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.MediaProject
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.data.WebProject
import com.dorletec.generator.data.ZipProject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import app.core.ApiException
import app.core.AppFiles
import app.core.CloudApp
import app.core.CloudAppContent
import app.core.ProjectImporter

/**
 * Imports one cloud copy into the local list, and packs a local
 * project into an upload request. Translates stored references between
 * absolute paths (on disk) and `cloud:` placeholders (in the portable
 * snapshot).
 */
object CloudProjectImporter {

    /**
     * One shared Gson instance turns stored project objects into JSON trees in buildPack and turns
     * the rewritten trees back into project classes in importCloudProject.
     */
    val gson = Gson()

    /**
     * One file of an upload, named by its relative cloud path; inside this object each instance is
     * built with exactly one of bytes (the bundle), file (on disk) or uri (a content URI).
     */
    class PackSource(
        val path: String,
        val file: File? = null,
        val uri: String? = null,
        val bytes: ByteArray? = null
    ) {
        // Sources are read in this order: in-memory bytes first, then the file, then the URI
        // through the content resolver.
        fun openStream(ctx: Context): InputStream {
            bytes?.let { return ByteArrayInputStream(it) }
            file?.let { return FileInputStream(it) }
            // A resolver that returns no stream is reported as FileNotFoundException carrying the
            // URI text.
            return ctx.contentResolver.openInputStream(Uri.parse(uri))
                ?: throw FileNotFoundException(uri)
        }
    }

    /**
     * Result of buildPack: sources always starts with the project.json bundle, missing lists
     * relative paths that the snapshot still references but whose files could not be found, and
     * kind is the type passed through normalizeRecordType.
     */
    data class Pack(
        val localId: String,
        val type: String,
        val kind: String,
        val name: String,
        val packageName: String,
        val sources: List<PackSource>,
        val missing: List<String>
    )

    // ---- import -------------------------------------------------------

    fun importCloudProject(
        ctx: Context,
        downloaded: Map<String, File>,
        cloudName: String?
    ): AppProjectIndex.RecordRef {
        /**
         * The bundle is required; without it, or with JSON that does not parse, the import stops
         * with a "bad_project" ApiException2 before any file is placed.
         */
        val bundleFile = downloaded["appmint/project.json"]
            ?: throw ApiException2(0, "bad_project", "This cloud copy has no project settings, so it cannot be opened.")
        val bundle = runCatching { JsonParser.parseString(bundleFile.readText()).asJsonObject }.getOrNull()
            ?: throw ApiException2(0, "bad_project", "This cloud copy's settings could not be read.")
        /**
         * A missing type becomes an empty string, which then fails the known-type check below.
         */
        val recordType = bundle.get("type")?.asString ?: ""
        val record = bundle.getAsJsonObject("record")
            ?: throw ApiException2(0, "bad_project", "This cloud copy's settings could not be read.")
        /**
         * A blank record id or a type outside the four known ones stops the import before anything
         * is copied or saved.
         */
        val oldId = record.get("")?.asString.orEmpty()
        if (oldId.isBlank() || recordType !in setOf("web", "zip", "html", "media")) {
            throw ApiException2(0, "bad_project", "This cloud copy's settings could not be read.")
        }
        val filesDir = ctx.filesDir
        /**
         * The package name keys both the stored push-services file and the kept-in-cloud entry
         * that is cleared at the end.
         */
        val packageName = record.get("packageName")?.asString.orEmpty()
        // Place downloaded files and build the cloud: -> absolute map.
        val resolved = HashMap<String, File>()
        /**
         * The bundle is skipped because it was already parsed, the push file is handed to
         * PushServicesStore, and every other path is placed by resolveLocalFile; paths it refuses
         * are dropped without error.
         */
        for ((relative, file) in downloaded) {
            when (relative) {
                "appmint/project.json" -> continue
                "push/google-services.json" -> PushServicesStore.saveGoogleServices(ctx, packageName, file.readText())
                else -> {
                    val target = resolveLocalFile(recordType, oldId, relative, filesDir) ?: continue
                    target.parentFile?.mkdirs()
                    // Comparing canonical paths avoids copying a file onto itself when the
                    // download already sits at its target.
                    if (file.canonicalPath != target.canonicalPath) {
                        file.copyTo(target, overwrite = true)
                    }
                    // Keys stay as relative paths without the `cloud:` prefix, the same form of
                    // token that resolveJson passes to the resolver.
                    resolved[relative] = target
                }
            }
        }
        /**
         * A missing configJson field or unparsable JSON throws inside runCatching and falls back
         * to an empty object.
         */
        val config: JsonElement = runCatching { JsonParser.parseString(record.get("configJson").asString) }.getOrNull() ?: JsonObject()
        // The displayed app name is written onto the imported record and its ApkConfig.
        applyAppName(record, config, cloudName)
        // Rewrite cloud: placeholders to absolute paths and URIs.
        val rewrittenConfig = resolveJson(config) { _, token -> resolved[token]?.let { toFileUri(it) } }
        /**
         * In the record, zipFilePath and htmlFilePath get plain absolute paths and every other key
         * gets a file URI; for example "cloud:source/app.zip" under zipFilePath in a zip record
         * becomes the absolute path of zip_projects/<safe id>.zip.
         */
        val rewrittenRecord = resolveJson(record) { kind, token ->
            resolved[token]?.let { file ->
                if (kind == "zipFilePath" || kind == "htmlFilePath") file.absolutePath
                else toFileUri(file)
            }
        }.asJsonObject
        // Put the rewritten ApkConfig back onto the record.
        rewrittenRecord.addProperty("configJson", rewrittenConfig.toString())
        /**
         * Import stamps the current time; buildPack removes updatedAt from the snapshot, so the
         * value never travels between devices.
         */
        rewrittenRecord.addProperty("updatedAt", System.currentTimeMillis())
        /**
         * Media records get a fresh mediaDir at the same folder resolveLocalFile uses for media/
         * paths, since buildPack blanks the device-specific value on export.
         */
        if (recordType == "media") {
            val mediaDir = File(filesDir, "media_projects/${sanitizeFileName(oldId)}")
            mediaDir.mkdirs()
            rewrittenRecord.addProperty("mediaDir", mediaDir.absolutePath)
        }
        val storage = LocalStorageManager(ctx)
        /**
         * The type check above limits this branch to the four saved kinds.
         */
        when (recordType) {
            "web" -> storage.saveWebProject(gson.fromJson(rewrittenRecord, WebProject::class.java))
            "zip" -> storage.saveZipProject(gson.fromJson(rewrittenRecord, ZipProject::class.java))
            "html" -> storage.saveSingleHtmlProject(gson.fromJson(rewrittenRecord, SingleHtmlProject::class.java))
            "media" -> storage.saveMediaProject(gson.fromJson(rewrittenRecord, MediaProject::class.java))
        }
        if (packageName.isNotBlank()) {
            // The package is removed from the kept-in-cloud list once a local copy of it exists
            // again.
            CloudProjects.removeKeptInCloud(ctx, packageName)
        }
        /**
         * The returned ref reuses the id stored in the bundle, so the project keeps the id it had
         * on the exporting device.
         */
        return AppProjectIndex.RecordRef(recordType, oldId)
    }

    /**
     * Public entry point; the root has no enclosing key, so top-level strings reach the resolver
     * with a null key.
     */
    fun resolveJson(el: JsonElement, resolve: (String?, String) -> String?): JsonElement =
        resolveJsonPlaceholders(resolve, el, null)

    // Walks the tree; string values starting with "cloud:" are replaced by the resolver's result,
    // which receives the nearest object key and the placeholder path.
    private fun resolveJsonPlaceholders(resolve: (String?, String) -> String?, el: JsonElement, key: String?): JsonElement {
        // Objects and arrays are copied into new containers, so the input tree is not changed;
        // only mutation of the inputs themselves, as in applyAppName, is visible to callers.
        if (el.isJsonObject) {
            val out = JsonObject()
            for ((childKey, child) in el.asJsonObject.entrySet()) {
                out.add(childKey, resolveJsonPlaceholders(resolve, child, childKey))
            }
            return out
        }
        if (el.isJsonArray) {
            val out = JsonArray()
            for (item in el.asJsonArray) {
                // Array items inherit the key of the field that holds the array, so every element
                // of a URI list reaches the resolver under that field's name.
                out.add(resolveJsonPlaceholders(resolve, item, key))
            }
            return out
        }
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString && el.asString.startsWith("cloud:")) {
            // When the resolver returns null, the original string is kept with its `cloud:`
            // prefix.
            resolve(key, el.asString.removePrefix("cloud:"))?.let { return JsonPrimitive(it) }
        }
        return el
    }

    /**
     * A null or blank name leaves both objects unchanged; the name is trimmed first, and a config
     * that is not an object only gets the record updated.
     */
    fun applyAppName(record: JsonObject, cfg: JsonElement, name: String?) {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return
        record.addProperty("appName", trimmed)
        if (cfg.isJsonObject) {
            cfg.asJsonObject.addProperty("appName", trimmed)
        }
    }

    /**
     * Maps a relative cloud path to where that file lives locally for the given record, or returns
     * null when the path is refused or belongs to no known folder.
     */
    fun resolveLocalFile(type: String, recordId: String, path: String, filesDir: File): File? {
        val safeId = sanitizeFileName(recordId)
        // A path is refused when any piece from the split is empty, "." or "..".
        if (path.split(*charArrayOf()).any { it.isEmpty() || it == "." || it == ".." }) return null
        // The bundle and push files are handled by the caller, never placed as project files.
        if (path == "appmint/project.json" || path.startsWith("push/")) return null
        return when {
            // For zip and html records every source/ path collapses to one file per record,
            // whatever its name; for web records source/ paths return null and are skipped. For
            // example media/photos/a.jpg maps to media_projects/<safe id>/photos/a.jpg.
            path.startsWith("source/") && type == "zip" -> File(filesDir, "zip_projects/$safeId.zip")
            path.startsWith("source/") && type == "html" -> File(filesDir, "html_projects/$safeId.html")
            path.startsWith("media/") -> File(File(filesDir, "media_projects/$safeId"), path.removePrefix("media/"))
            path.startsWith("assets/") -> File(File(filesDir, "cloud_assets/$safeId"), path.removePrefix("assets/"))
            else -> null
        }
    }

    /**
     * Keeps only the part after the last '/' or '\\', so "dir/sub\\x.zip" becomes "x.zip" before
     * replacement, trimming and the 120-character cap; a result that is empty, "." or ".." becomes
     * "file".
     */
    fun sanitizeFileName(raw: String?): String {
        val base = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        val safe = base.replace(Regex(""), "_").trim().take(120)
        return if (safe.isEmpty() || safe == "." || safe == "..") "file" else safe
    }

    // ---- export packing ----------------------------------------------

    fun buildPack(ctx: Context, ref: AppProjectIndex.RecordRef): Pack? {
        val storage = LocalStorageManager(ctx)
        // ref.key becomes Pack.localId and also feeds derivePinHash, so the PIN salt depends on
        // this key.
        val localId = ref.key
        val sources = mutableListOf<PackSource>()
        val missing = mutableListOf<String>()
        // Each known branch assigns record and config; any other type returns null before they are
        // read.
        var record: JsonObject
        var config: JsonObject
        var appName = ""
        var packageName = ""
        val type = ref.type
        when (type) {
            "web" -> {
                // A record that no longer exists in storage yields no pack, in this branch and in
                // the other three.
                val p = storage.getWebProjectById(ref.id) ?: return null
                record = gson.toJsonTree(p).asJsonObject
                config = parseJsonObject(p.configJson)
                appName = p.appName
                packageName = p.packageName
            }
            "zip" -> {
                val p = storage.getZipProjectById(ref.id) ?: return null
                record = gson.toJsonTree(p).asJsonObject
                config = parseJsonObject(p.configJson)
                appName = p.appName
                packageName = p.packageName
                // A name that already ends in .zip, in any letter case, is kept; otherwise .zip is
                // appended, so the cloud path always carries that extension.
                val safeName = sanitizeFileName(p.zipFileName ?: "app.zip")
                val rel = "source/" + (if (safeName.lowercase().endsWith(".zip")) safeName else "$safeName.zip")
                // The source location comes from the record or, failing that, from the config's
                // selectedZipUri, as AppProjectIndex.zipSourcePath decides.
                val source = AppProjectIndex.zipSourcePath(
                    p,
                    ApkConfig.fromJsonSafe(p.configJson)?.selectedZipUri
                )?.let { File(it) }
                // A missing archive is only listed in missing; the placeholders below are still
                // written, so import resolves them only if the file reaches the cloud by some
                // other upload.
                if (source?.isFile == true) sources += PackSource(rel, file = source) else missing += rel
                record.addProperty("zipFilePath", "cloud:$rel")
                config.addProperty("selectedZipUri", "cloud:$rel")
            }
            "html" -> {
                val p = storage.getSingleHtmlProjectById(ref.id) ?: return null
                record = gson.toJsonTree(p).asJsonObject
                config = parseJsonObject(p.configJson)
                appName = p.appName
                packageName = p.packageName
                val htmlName = sanitizeFileName(p.htmlFileName ?: "index.html")
                val rel = "source/$htmlName"
                val source = File(p.htmlFilePath)
                // A blank htmlFilePath or a path that is not a regular file counts as missing.
                if (p.htmlFilePath.isNotBlank() && source.isFile) sources += PackSource(rel, file = source) else missing += rel
                record.addProperty("htmlFilePath", "cloud:$rel")
            }
            "media" -> {
                val p = storage.getMediaProjectById(ref.id) ?: return null
                record = gson.toJsonTree(p).asJsonObject
                config = parseJsonObject(p.configJson)
                appName = p.appName
                packageName = p.packageName
                // With no mediaDir, no file can keep its subfolder, so every media file is named
                // from the counter.
                val mediaDir = p.mediaDir.takeIf { it.isNotBlank() }?.let { File(it) }
                // The counter is a one-element array so rewriteLocalPath can advance it across
                // calls; seen holds relative paths already added, so a repeated file is packed
                // once.
                val counter = intArrayOf(0)
                val seen = HashSet<String>()
                // The record's appMode wins; the config's value is used only when the record's is
                // blank.
                val appMode = p.appMode.ifBlank { config.get("appMode")?.asString.orEmpty() }
                // Only the list for the current mode is rewritten; lists for other modes and
                // unknown modes keep their local URIs.
                when (appMode) {
                    "gallery" -> rewriteUriArray(config, counter, mediaDir, ctx, seen, sources, missing, "selectedGalleryImageUris")
                    "audio" -> rewriteNestedUris(config, counter, mediaDir, ctx, seen, sources, missing, "selectedAudioUris")
                    "video" -> rewriteNestedUris(config, counter, mediaDir, ctx, seen, sources, missing, "selectedVideoUris")
                    "document" -> rewriteUriArray(config, counter, mediaDir, ctx, seen, sources, missing, "selectedDocumentUris")
                }
                // The absolute media folder only fits this device, so it is blanked;
                // importCloudProject sets a new one.
                record.addProperty("mediaDir", "")
            }
            else -> return null
        }
        // Common asset slots.
        customUriFolders.forEach { (field, folder) ->
            val uri = config.get(field)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: return@forEach
            // Slots that already hold a placeholder, or that point at a bundled asset, are left as
            // they are.
            if (uri.startsWith("cloud:") || AppProjectIndex.isBundledAssetUri(uri)) return@forEach
            val src = uriToFile(uri)
            // The file name comes from the local file when the URI maps to one, or else from the
            // content provider's display name.
            val rel = "assets/$folder/" + sanitizeFileName(src?.name ?: queryDisplayName(ctx, uri))
            when {
                src?.isFile == true -> sources += PackSource(rel, file = src)
                // A slot whose file is absent and whose URI cannot be opened keeps its original
                // value and, unlike media files, is not listed in missing.
                src == null && isUriReadable(ctx, uri) -> sources += PackSource(rel, uri = uri)
                else -> return@forEach
            }
            config.addProperty(field, "cloud:$rel")
        }
        // Store PIN locks as a salted hash, never the plaintext PIN.
        val pinCode = config.get("pinCode")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        // A PIN is hashed only when the lock is enabled, but the plain pinCode field is emptied in
        // both cases.
        if (pinCode.isNotEmpty()) {
            if (config.get("enablePinLock")?.asBoolean == true) {
                val (salt, hash) = derivePinHash(localId, pinCode)
                config.addProperty("pinSalt", salt)
                config.addProperty("pinCodeHash", hash)
            }
            config.addProperty("pinCode", "")
        }
        // Push-notification service file.
        PushServicesStore.googleServicesUri(ctx, packageName)?.path?.let { File(it).takeIf(File::isFile) }?.let {
            sources += PackSource("push/google-services.json", file = it)
        }
        // The record's configJson string is replaced with the rewritten config, so placeholders
        // and PIN changes reach the snapshot.
        record.addProperty("configJson", config.toString())
        // updatedAt is removed here; importCloudProject writes a fresh one.
        record.remove("updatedAt")
        // The bundle carries the "type" and "record" fields that importCloudProject reads back.
        val bundle = JsonObject().apply {
            addProperty("", 1)
            addProperty("type", type)
            add("record", record)
        }
        val bundleBytes = bundle.toString().toByteArray(Charsets.UTF_8)
        // Index 0 keeps the bundle ahead of every file source.
        sources.add(0, PackSource("appmint/project.json", bytes = bundleBytes))
        return Pack(
            localId = localId,
            type = type,
            kind = normalizeRecordType(type),
            name = appName.ifBlank { packageName },
            packageName = packageName,
            sources = sources,
            missing = missing
        )
    }

    /**
     * Null or unparsable text yields a new empty object, which buildPack then fills with
     * properties.
     */
    private fun parseJsonObject(text: String?): JsonObject =
        runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()

    /**
     * Edits, in place, lists of objects whose "uri" string is rewritten; it returns null when the
     * field is missing or not an array, and Unit otherwise, and skips elements that are not
     * objects or have no string uri.
     */
    private fun rewriteNestedUris(
        config: JsonObject, counter: IntArray, mediaDir: File?, ctx: Context,
        seen: HashSet<String>, sources: MutableList<PackSource>, missing: MutableList<String>,
        field: String
    ): Unit? {
        val arr = config.get(field)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        arr.forEach { el ->
            val obj = if (el.isJsonObject) el.asJsonObject else null
            val uriEl = obj?.get("uri")?.takeIf { u -> u.isJsonPrimitive }
            uriEl?.asString?.let { obj?.addProperty("uri", rewriteLocalPath(counter, mediaDir, ctx, seen, sources, missing, it)) }
        }
        return Unit
    }

    /**
     * Handles lists of plain URI strings by building a replacement array; non-primitive elements
     * are copied unchanged.
     */
    private fun rewriteUriArray(
        config: JsonObject, counter: IntArray, mediaDir: File?, ctx: Context,
        seen: HashSet<String>, sources: MutableList<PackSource>, missing: MutableList<String>,
        field: String
    ): Unit? {
        val arr = config.get(field)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val out = JsonArray()
        arr.forEach { el ->
            out.add(
                if (el.isJsonPrimitive) {
                    val rewritten = rewriteLocalPath(counter, mediaDir, ctx, seen, sources, missing, el.asString)
                    JsonPrimitive(rewritten)
                } else el
            )
        }
        config.add(field, out)
        return Unit
    }

    private fun rewriteLocalPath(
        counter: IntArray, mediaDir: File?, ctx: Context, seen: HashSet<String>,
        sources: MutableList<PackSource>, missing: MutableList<String>, path: String
    ): String {
        // The counter advances for every path, including repeats and files kept under their
        // subfolder, so numbers in generated names can skip values.
        counter[0]++
        val src = uriToFile(path)
        // A file inside mediaDir keeps its relative path with forward slashes; for example
        // media_projects/p1/img/a.jpg under mediaDir media_projects/p1 gives "img/a.jpg" before
        // each piece is sanitized.
        val rel0 = if (src != null && mediaDir != null) {
            val cp = src.canonicalPath
            val mp = mediaDir.canonicalPath + File.separator
            if (cp.startsWith(mp)) cp.removePrefix(mp).replace(File.separatorChar, '/') else null
        } else null
        val rel = rel0
            ?: String.format("", counter[0], sanitizeFileName(src?.name ?: queryDisplayName(ctx, path)))
        val fullRel = "media/" + rel.split(*charArrayOf()).joinToString("/") { sanitizeFileName(it) }
        // A repeated path returns the same placeholder without adding a second source or a missing
        // entry.
        if (!seen.add(fullRel)) return "cloud:$fullRel"
        when {
            // The source is an on-disk file, a readable content URI, or else it is listed in
            // missing; in every case the placeholder is returned.
            src?.isFile == true -> sources += PackSource(fullRel, file = src)
            src == null && isUriReadable(ctx, path) -> sources += PackSource(fullRel, uri = path)
            else -> missing += fullRel
        }
        return "cloud:$fullRel"
    }

    /**
     * Returns the stored package name for a record, or null when the record is gone, the type is
     * unknown or the name is blank.
     */
    fun packageNameFor(ctx: Context, ref: AppProjectIndex.RecordRef): String? {
        val storage = LocalStorageManager(ctx)
        val packageName = when (ref.type) {
            "web" -> storage.getWebProjectById(ref.id)?.packageName
            "zip" -> storage.getZipProjectById(ref.id)?.packageName
            "html" -> storage.getSingleHtmlProjectById(ref.id)?.packageName
            "media" -> storage.getMediaProjectById(ref.id)?.packageName
            else -> null
        }
        return if (packageName != null && packageName.isNotBlank()) packageName else null
    }

    // ---- local cleanup -------------------------------------------------

    /** Deletes the project's local source files (and, if asked, its record and cloud assets); returns the bytes freed. */
    fun deleteLocalFiles(ctx: Context, ref: AppProjectIndex.RecordRef, deleteRecord: Boolean): Long {
        val storage = LocalStorageManager(ctx)
        // The canonical files root is the boundary for every deletion below.
        val filesRoot = ctx.filesDir.canonicalFile
        var freedBytes = 0L
        // Only files inside the app's files dir are removed.
        fun deleteInsideFilesDir(target: File?) {
            if (target == null || !target.exists()) return
            val canonical = target.canonicalFile
            // Only paths strictly inside filesRoot are removed; the root itself and anything
            // outside it are left alone.
            if (!canonical.path.startsWith(filesRoot.path + File.separator)) return
            // Sizes are summed before deleting, so the count includes files even if the delete
            // later fails.
            freedBytes += if (canonical.isDirectory) {
                canonical.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            } else {
                canonical.length()
            }
            if (canonical.isDirectory) {
                canonical.deleteRecursively()
                return
            }
            canonical.delete()
        }
        // Web records have no source file handled here; they lose only their record, and only when
        // deleteRecord is set.
        when (ref.type) {
            "web" -> if (deleteRecord) storage.deleteWebProject(ref.id)
            "zip" -> {
                val p = storage.getZipProjectById(ref.id)
                if (p != null) {
                    val source = AppProjectIndex.zipSourcePath(p, ApkConfig.fromJsonSafe(p.configJson)?.selectedZipUri)
                    deleteInsideFilesDir(source?.let { File(it) })
                    if (deleteRecord) storage.deleteZipProject(p.id)
                }
            }
            "html" -> {
                val p = storage.getSingleHtmlProjectById(ref.id)
                if (p != null) {
                    deleteInsideFilesDir(p.htmlFilePath.takeIf { it.isNotBlank() }?.let { File(it) })
                    if (deleteRecord) storage.deleteSingleHtmlProject(p.id)
                }
            }
            "media" -> {
                val p = storage.getMediaProjectById(ref.id)
                if (p != null) {
                    deleteInsideFilesDir(p.mediaDir.takeIf { it.isNotBlank() }?.let { File(it) })
                    if (deleteRecord) storage.deleteMediaProject(p.id)
                }
            }
        }
        // The per-record cloud_assets folder is removed only together with the record.
        if (deleteRecord) {
            deleteInsideFilesDir(File(ctx.filesDir, "cloud_assets/" + sanitizeFileName(ref.id)))
        }
        return freedBytes
    }

    // ---- signatures ----------------------------------------------------

    val fileSignatureCache = object : LinkedHashMap<CacheKey, String>(64, 0.75f, true) {
        // Access-ordered map (the true flag), so the least recently used entry is evicted once
        // size exceeds 256; callers lock on the map because LinkedHashMap is not thread-safe.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<CacheKey, String>?) = size > 256
    }

    /**
     * Size and modification time are part of the key, so a file changed in place misses the cache
     * and is hashed again.
     */
    data class CacheKey(val path: String, val size: Long, val modified: Long)

    /**
     * Keyed by relative path; if two sources shared a path, the later one would win.
     */
    fun computeSignatures(ctx: Context, pack: Pack): Map<String, FileSig> =
        pack.sources.associate { it.path to fileSignature(ctx, it) }

    fun fileSignature(ctx: Context, source: PackSource): FileSig {
        // The in-memory bundle is hashed directly and never cached.
        source.bytes?.let { return FileSig(sha256Hex(it), it.size.toLong()) }
        source.file?.let { file ->
            val modifiedBefore = file.lastModified()
            val key = CacheKey(file.absolutePath, file.length(), modifiedBefore)
            // A cache hit returns the stored hash together with the size taken from the key.
            synchronized(fileSignatureCache) { fileSignatureCache[key] }?.let { return FileSig(it, key.size) }
            val signature = computeStreamSignature(FileInputStream(file))
            synchronized(fileSignatureCache) { fileSignatureCache[key] = signature.sha256 }
            return signature
        }
        // URI sources are streamed and hashed on every call, never cached.
        return computeStreamSignature(source.openStream(ctx))
    }

    /**
     * Reads in 64 KiB chunks and counts the size from the bytes actually read; use closes the
     * stream even when reading fails.
     */
    fun computeStreamSignature(input: InputStream): FileSig {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        input.use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val bytesRead = stream.read(buffer)
                if (bytesRead < 0) break
                digest.update(buffer, 0, bytesRead)
                size += bytesRead
            }
        }
        val sha256 = digest.digest().joinToString("") { "".format(it) }
        return FileSig(sha256, size)
    }

    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "".format(it) }

    /**
     * Deterministic: the salt is the first 32 hex characters of a hash over a fixed prefix, the
     * local id and the PIN, so the same id and PIN always give the same salt and hash.
     */
    fun derivePinHash(localId: String, pin: String): Pair<String, String> {
        val salt = sha256Hex("appmint-cloud-pin:$localId:$pin".toByteArray(Charsets.UTF_8)).take(32)
        return salt to sha256Hex("$salt:$pin".toByteArray(Charsets.UTF_8))
    }

    // ---- small helpers -------------------------------------------------

    fun normalizeRecordType(type: String): String = when (type) {
        "web" -> "web"
        "zip" -> "zip"
        "html" -> "html"
        "media" -> "media"
        else -> throw IllegalArgumentException("unknown record type $type")
    }

    /**
     * Always produces an absolute file: URI; backslashes become slashes and a leading slash is
     * added when missing.
     */
    fun toFileUri(file: File): String {
        // Builds file:///absolute/path with forward slashes.
        val encodedPath = file.absolutePath.replace('\\', '/')
        return Uri.Builder()
            .scheme("file")
            .authority("")
            .path(if (encodedPath.startsWith("/")) encodedPath else "/$encodedPath")
            .build()
            .toString()
    }

    /**
     * AppProjectIndex gets the first chance to map the URI; otherwise only file: URIs map to a
     * File, using the path or, when the path is empty, the decoded authority.
     */
    fun uriToFile(uri: String): File? {
        AppProjectIndex.localPathForUri(uri)?.let { return File(it) }
        if (!uri.startsWith("file:")) return null
        val parsed = Uri.parse(uri)
        val path = parsed.path?.takeIf { it.isNotEmpty() }
            ?: parsed.encodedAuthority?.let(Uri::decode)
        return path?.let(::File)
    }

    /**
     * The display-name lookup falls back to the URI's last path segment and then to "file" when
     * the query fails, throws or returns no row.
     */
    fun queryDisplayName(ctx: Context, uri: String): String {
        val displayName = try {
            ctx.contentResolver.query(Uri.parse(uri), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        return displayName ?: Uri.parse(uri).lastPathSegment ?: "file"
    }

    /**
     * Opens and closes a stream only to test access; a null stream or any exception counts as
     * unreadable.
     */
    fun isUriReadable(ctx: Context, uri: String): Boolean {
        try {
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { return true }
        } catch (e: Exception) {
            // An unreadable URI counts as not available.
        }
        return false
    }

    /**
     * Config field to assets/ subfolder; the linked map keeps a fixed order for the slot loop in
     * buildPack.
     */
    val customUriFolders = linkedMapOf(
        "customIconUri" to "icon",
        "customSplashImageUri" to "splash_image",
        "customSplashVideoUri" to "splash_video",
        "customBackgroundMusicUri" to "music",
        "customPushSoundUri" to "push_sound",
        "customErrorImageUri" to "error_image"
    )

    // ---- download (from CloudProjectImporter2.kt) ----------------------

    /** Downloads every file of [content] into a scratch folder and imports them as a local project. */
    fun downloadContent(ctx: Context, content: CloudAppContent, serverLocalId: String): AppProjectIndex.RecordRef {
        val api = CloudApi(ctx)
        // nanoTime gives each download its own scratch folder under cloud_download.
        val tmpDir = AppFiles.resolve(ctx.filesDir, "cloud_download/" + System.nanoTime())
        try {
            val got = HashMap<String, File>()
            content.files.forEachIndexed { index, file ->
                val dest = File(tmpDir, "%04d".format(index))
                // Each file is fetched with its expected SHA-256 passed along to downloadFile.
                api.downloadFile(file.url, file.sha256, dest)
                got[file.path] = dest
            }
            return importFiles(ctx, got, serverLocalId, content.manifest?.name)
        } finally {
            // The scratch folder is deleted after import, whether it succeeds or throws, so the
            // import must copy any file it keeps.
            tmpDir.deleteRecursively()
        }
    }

    fun downloadApp(ctx: Context, acct: CloudSession.Account, app: CloudApp): AppProjectIndex.RecordRef {
        // Fetch, download and import, then link state; a failure to mark the app opened is
        // ignored.
        val content = CloudApi(ctx).fetchApp(acct.token, app.id)
        val ref = downloadContent(ctx, content, app.localId)
        // Uses ref.key because the import may have given the project a new id.
        recordDownload(ctx, acct, ref.key, app.id, content)
        runCatching { CloudApi(ctx).markOpened(acct.token, app.id) }
        return ref
    }

    fun redownload(ctx: Context, acct: CloudSession.Account, localId: String): AppProjectIndex.RecordRef {
        val state = CloudProjects.getState(ctx, localId)
        val cloudId = state.cloudId
            ?: throw ApiException(404, "not_found", "This app is not in your cloud.")
        // The stored API base path is reused, so apps linked through another scope are fetched
        // from the same place.
        val content = CloudApi(ctx).fetchApp(acct.token, cloudId, state.getApiBasePath())
        val ref = downloadContent(ctx, content, state.resolveCloudLocalId())
        // The import may have given the project a new id, so the link goes to the imported one.
        recordDownload(ctx, acct, ref.key, cloudId, content, true)
        runCatching { CloudApi(ctx).markOpened(acct.token, cloudId, state.getApiBasePath()) }
        return ref
    }

    fun downloadTeamApp(
        ctx: Context,
        acct: CloudSession.Account,
        team: TeamsJsonMapper.Team,
        app: TeamsJsonMapper.TeamApp,
    ): AppProjectIndex.RecordRef {
        // Team apps are fetched through the team's API scope, and team details are stored after
        // the usual link state.
        val scope = "/v1/teams/" + team.id
        val content = CloudApi(ctx).fetchApp(acct.token, app.id, scope)
        val ref = downloadContent(ctx, content, app.localId)
        recordDownload(ctx, acct, ref.key, app.id, content)
        CloudProjects.updateState(ctx, ref.key) {
            it.copy(teamId = team.id, teamOwner = team.owner.userId, teamName = team.name)
        }
        runCatching { CloudApi(ctx).markOpened(acct.token, app.id, scope) }
        return ref
    }

    /** Stores the cloud link and the file signatures of a freshly downloaded project. */
    fun recordDownload(
        ctx: Context,
        acct: CloudSession.Account,
        localId: String,
        cloudId: String,
        content: CloudAppContent,
        keepLocation: Boolean = false,
    ) {
        // Signatures come from the manifest rather than from the local files, which treats the
        // fresh download as already saved.
        val sigs = content.files.associate { it.path to FileSig(it.sha256, it.size) }
        CloudProjects.updateState(ctx, localId) { state ->
            val location = if (keepLocation && state.location != CloudRules.Location.PHONE) {
                state.location
            } else {
                CloudRules.Location.PHONE_AND_CLOUD
            }
            state.copy(
                location = location,
                owner = acct.userId,
                cloudId = cloudId,
                lastSavedAt = content.manifest?.updatedAt?.takeIf { it > 0L } ?: System.currentTimeMillis(),
                lastSaved = sigs,
                lastError = null,
                lastErrorCode = null,
                conflictSha = null,
            )
        }
    }

    fun restoreVersion(
        ctx: Context,
        acct: CloudSession.Account,
        app: CloudApp,
        versionId: Long,
    ): AppProjectIndex.RecordRef {
        // The restored content is downloaded and imported like a normal download.
        val ref = downloadContent(ctx, CloudApi(ctx).restoreVersion(acct.token, app.id, versionId), app.localId)
        CloudProjects.updateState(ctx, ref.key) { state ->
            val location = if (state.location == CloudRules.Location.PHONE) {
                CloudRules.Location.PHONE_AND_CLOUD
            } else {
                state.location
            }
            state.copy(
                location = location,
                owner = acct.userId,
                cloudId = app.id,
                lastSaved = null,
                lastError = null,
                lastErrorCode = null,
                conflictSha = null,
            )
        }
        // Marking the project dirty hands the restored content to CloudSync, since lastSaved no
        // longer records it.
        CloudSync.markDirty(ctx, ref.key)
        return ref
    }

    fun importFiles(
        ctx: Context,
        got: Map<String, File>,
        serverLocalId: String,
        cloudName: String?,
    ): AppProjectIndex.RecordRef {
        // Hidden-layout snapshots go to ProjectImporter, reusing the local id already linked to
        // this server id; everything else goes through importCloudProject.
        val ref = if (ProjectImporter.isHiddenProjectLayout(got.keys)) {
            val existingDir = CloudProjects.resolveProjectId(ctx, serverLocalId)
                ?.let { AppProjectIndex.RecordRef.parse(it)?.id }
            ProjectImporter.saveProject(ctx, got, existingDir)
        } else {
            importCloudProject(ctx, got, cloudName)
        }
        // The import may have given the project a new id; remember which server id it came from.
        if (ref.key != serverLocalId) {
            CloudProjects.updateState(ctx, ref.key) { it.copy(cloudLocalId = serverLocalId) }
        }
        return ref
    }
}

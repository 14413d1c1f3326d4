package com.dorletec.generator.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import app.core.MediaItem
import com.dorletec.generator.ApkConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Persists a completed build into the typed project store.
 *
 * The four `save*` entry points write the project JSON, copy media/bundle files into the app's
 * private storage, and record the last produced APK path.
 */
object ProjectSaver {

    private val gson = Gson()

    /**
     * saveMediaProject only copies files for modes it has a branch for. A mode added here without
     * a branch keeps its config unchanged.
     */
    val MEDIA_MODES = setOf("document", "gallery", "audio", "video")

    private fun resolveMediaUri(
        ref: Ref.IntRef,
        dir: File,
        ctx: Context,
        uri: String
    ): String {
        // The counter is bumped before use and even when the file is kept, so the first item tries
        // slot 001; a slot directory that already exists is passed over for a new copy.
        ref.element++
        val srcPath = AppProjectIndex.pathFromUri(uri)
        // A source already inside this project's directory is kept as is, so a rebuild does not
        // copy it again into a new slot. The appended separator stops a sibling directory whose
        // name merely starts with the same text from matching.
        if (srcPath != null && File(srcPath).canonicalPath.startsWith(dir.canonicalPath + File.separator)) return uri
        // Each copy gets its own numbered sub-directory, so two sources with the same display name
        // cannot overwrite each other. For example, slot 7 gives "007"; past 999 the name simply
        // grows to four digits.
        var slotDir = File(dir, String.format("%03d", ref.element))
        while (slotDir.exists()) {
            ref.element++
            slotDir = File(dir, String.format("%03d", ref.element))
        }
        val dest = File(slotDir, fileNameFromUri(ctx, uri))
        dest.parentFile?.mkdirs()
        // If the copy fails, the original URI is stored unchanged.
        return copyUriToFile(ctx, uri, dest)?.let { Uri.fromFile(it).toString() } ?: uri
    }

    private fun copyUriToFile(ctx: Context, uri: String?, dest: File): File? {
        if (uri == null || uri.isBlank()) return null
        return try {
            val src = AppProjectIndex.pathFromUri(uri)?.let { File(it) }
            // Source and destination are the same file, as when a rebuild passes the already
            // stored copy, so nothing is copied.
            if (src != null && src.canonicalPath == dest.canonicalPath) return dest
            // Copy into a temporary ".part" file first, then move it into place.
            val part = File(dest.parentFile, dest.name + ".part")
            if (src != null && src.isFile) {
                FileInputStream(src).use { input ->
                    FileOutputStream(part).use { output -> input.copyTo(output) }
                }
            } else {
                // A null stream from the resolver counts as a failed copy.
                val stream = ctx.contentResolver.openInputStream(Uri.parse(uri)) ?: return null
                stream.use { input ->
                    FileOutputStream(part).use { output -> input.copyTo(output) }
                }
            }
            // An empty result counts as a failure. The previous dest is deleted only after this
            // check, so it survives a failed or empty copy.
            if (part.length() == 0L) {
                part.delete()
                return null
            }
            if (dest.exists()) dest.delete()
            // renameTo can return false, for example across file systems. Copying and then
            // deleting the part file gives the same end result.
            if (!part.renameTo(dest)) {
                part.copyTo(dest, overwrite = true)
                part.delete()
            }
            dest
        } catch (e: Exception) {
            e.message
            null
        }
    }

    private fun fileNameFromUri(ctx: Context, uri: String): String {
        val fromResolver = try {
            ctx.contentResolver.query(Uri.parse(uri), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (_: Exception) { null }
        // Display name first, then the last URI path segment, then the literal "file".
        val name = fromResolver ?: Uri.parse(uri).lastPathSegment ?: "file"
        // This strips any directory part so the name stays inside its slot directory. It replaces
        // control and reserved characters and caps the length at 120. For example, "x/a:b.pdf"
        // becomes "a_b.pdf".
        return name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\u0000-\\u001F:*?\"<>|]"), "_")
            .take(120)
            .ifBlank { "file" }
    }

    // ── Save HTML project ─────────────────────────────────────────────────────

    /**
     * Persists a build of the HTML Builder mode as its own SingleHtmlProject.
     *
     * @param id             Project to update, or null to create new.
     * @param newKey         True – a new signing key was used for this build; do not inherit the
     *                       existing signing SHA-256.
     * @param html           The HTML text to store.
     * @param htmlFile       A file to copy the source from; takes precedence over [html].
     *                       When null and [html] is null, the existing HTML file is reused.
     * @param htmlFileName   Original file name to preserve, when known.
     */
    fun saveHtmlProject(
        ctx: Context,
        lsm: LocalStorageManager,
        id: String?,
        config: ApkConfig,
        lastApk: String,
        html: String?,
        htmlFile: File?,
        newKey: Boolean,
        htmlFileName: String?
    ) {
        val existing = id?.let { lsm.getSingleHtmlProjectById(it) }
        // A caller-supplied id with no stored record is kept, so that record is recreated under
        // the same id rather than a fresh one.
        val projectId = existing?.id ?: id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val dir = File(ctx.filesDir, "html_projects")
        // An existing project keeps its stored HTML path. Only new projects get "<id>.html".
        val target = existing?.htmlFilePath?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?: File(dir, "$projectId.html")
        target.parentFile?.mkdirs()
        when {
            // The copy is skipped when the given file already is the target. When both inputs are
            // null, the stored file is left untouched.
            htmlFile != null -> if (htmlFile.canonicalPath != target.canonicalPath) htmlFile.copyTo(target, overwrite = true)
            html != null -> target.writeText(html)
        }

        val project = SingleHtmlProject(
            id = projectId,
            appName = config.appName,
            packageName = config.packageName,
            appVersion = config.appVersion,
            configJson = gson.toJson(config),
            htmlFilePath = target.absolutePath,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastApkPath = lastApk,
            buildCount = (existing?.buildCount ?: 0) + 1,
            signingSha256 = if (newKey) null else existing?.signingSha256,
            htmlInput = when {
                // A file wins over pasted text, matching the order in the when block above.
                htmlFile != null -> "file"
                html != null -> "paste"
                else -> existing?.htmlInput
            },
            htmlFileName = if (htmlFile != null) {
                htmlFileName?.takeIf { it.isNotBlank() } ?: htmlFile.name
            } else if (html == null) {
                existing?.htmlFileName
            } else {
                // Pasted HTML has no source file name, so any earlier name is cleared.
                null
            }
        )
        lsm.saveSingleHtmlProject(project)
    }

    // ── Save media project ────────────────────────────────────────────────────

    /**
     * Persists a build of a media mode (Gallery, Audio, Video, Document / PDF) as its own
     * MediaProject. Every byte source referenced by the config is copied into the project
     * directory:
     *   - gallery mode            → selectedGalleryImageUris
     *   - audio mode              → selectedAudioUris (uri + name + type)
     *   - video mode              → selectedVideoUris (uri + name + type)
     *   - document / PDF mode     → selectedDocumentUris
     */
    fun saveMediaProject(
        ctx: Context,
        lsm: LocalStorageManager,
        id: String?,
        config: ApkConfig,
        lastApk: String,
        newKey: Boolean
    ) {
        val existing = id?.let { lsm.getMediaProjectById(it) }
        val projectId = existing?.id ?: id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val dir = File(ctx.filesDir, "media_projects/$projectId")
        dir.mkdirs()

        // One counter shared by all copies, so each copied file lives in its own numbered
        // sub-directory (001, 002, …).
        val slot = Ref.IntRef()

        // Mode-specific selected-file resolution → copy + rewrite the mode-specific field.
        val configWithCopied: ApkConfig = when (config.appMode) {
            "document" -> config.copy(
                selectedDocumentUris = config.selectedDocumentUris.map { uri ->
                    resolveMediaUri(slot, dir, ctx, uri)
                }
            )
            "gallery" -> config.copy(
                selectedGalleryImageUris = config.selectedGalleryImageUris.map { uri ->
                    resolveMediaUri(slot, dir, ctx, uri)
                }
            )
            "audio" -> config.copy(
                selectedAudioUris = config.selectedAudioUris.map { item ->
                    MediaItem(resolveMediaUri(slot, dir, ctx, item.uri), item.title, item.caption, item.category)
                }
            )
            "video" -> config.copy(
                selectedVideoUris = config.selectedVideoUris.map { item ->
                    MediaItem(resolveMediaUri(slot, dir, ctx, item.uri), item.title, item.caption, item.category)
                }
            )
            else -> config
        }

        val project = MediaProject(
            id = projectId,
            appName = config.appName,
            packageName = config.packageName,
            appVersion = config.appVersion,
            appMode = config.appMode,
            configJson = gson.toJson(configWithCopied),
            mediaDir = dir.absolutePath,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastApkPath = lastApk,
            buildCount = (existing?.buildCount ?: 0) + 1,
            signingSha256 = if (newKey) null else existing?.signingSha256
        )
        lsm.saveMediaProject(project)
    }

    // ── Save web project ──────────────────────────────────────────────────────

    /**
     * Persists a build of a web mode (URL / Live Dev) as its own WebProject.
     * No file copies are needed — everything is stored in appConfig JSON + last APK path.
     */
    fun saveWebProject(
        lsm: LocalStorageManager,
        id: String?,
        config: ApkConfig,
        lastApk: String,
        newKey: Boolean
    ) {
        val existing = id?.let { lsm.getWebProjectById(it) }
        val projectId = existing?.id ?: id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val project = WebProject(
            id = projectId,
            appName = config.appName,
            packageName = config.packageName,
            appVersion = config.appVersion,
            websiteUrl = config.websiteUrl,
            configJson = gson.toJson(config),
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastApkPath = lastApk,
            buildCount = (existing?.buildCount ?: 0) + 1,
            signingSha256 = if (newKey) null else existing?.signingSha256
        )
        lsm.saveWebProject(project)
    }

    // ── Save zip project ──────────────────────────────────────────────────────

    /**
     * Persists a build of the Zip Converter mode as its own ZipProject.
     * The selected zip URI is copied into the app's zip_projects directory.
     */
    fun saveZipProject(
        ctx: Context,
        lsm: LocalStorageManager,
        id: String?,
        config: ApkConfig,
        lastApk: String,
        settings: BuilderSettings?,
        newKey: Boolean,
        sourceName: String?
    ) {
        val existing = id?.let { lsm.getZipProjectById(it) }
        val projectId = existing?.id ?: id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()

        val dir = File(ctx.filesDir, "zip_projects")
        // The path is fixed per project id, so each rebuild replaces the previous zip.
        val target = File(dir, "$projectId.zip")
        target.parentFile?.mkdirs()

        // This returns null for a blank or missing URI and for any failed copy. In that case the
        // config keeps its original URI and the path falls back to the previous one, or "".
        val copiedZip = copyUriToFile(ctx, config.selectedZipUri, target)

        val configWithCopiedZip = copiedZip
            ?.let { config.copy(selectedZipUri = Uri.fromFile(it).toString()) }
            ?: config

        val project = ZipProject(
            id = projectId,
            appName = config.appName,
            packageName = config.packageName,
            appVersion = config.appVersion,
            configJson = gson.toJson(configWithCopiedZip),
            zipFilePath = copiedZip?.absolutePath ?: existing?.zipFilePath ?: "",
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            lastApkPath = lastApk,
            buildCount = (existing?.buildCount ?: 0) + 1,
            signingSha256 = if (newKey) null else existing?.signingSha256,
            builder = settings ?: existing?.builder,
            zipFileName = sourceName?.takeIf { it.isNotBlank() } ?: existing?.zipFileName
        )
        lsm.saveZipProject(project)
    }

    // ── Identity resolution ───────────────────────────────────────────────────

    /** Returns the best matching project id for a type and package name, or null. */
    fun findProjectIdByPackage(lsm: LocalStorageManager, edit: AppProjectIndex.RecordRef?, type: String, pkg: String): String? {
        // First check the explicit edit binding
        if (edit != null && edit.type == type) return edit.id
        // Fallback: look up the matching project by package name
        return when (type) {
            "web"   -> lsm.findWebProjectByPackage(pkg)?.id
            "zip"   -> lsm.findZipProjectByPackage(pkg)?.id
            "html"  -> lsm.getSingleHtmlProjects().firstOrNull { it.packageName == pkg && it.htmlFilePath.isNotBlank() }?.id
            "media" -> lsm.findMediaProjectByPackage(pkg)?.id
            else    -> null
        }
    }

    /** Returns the typed project discriminator string given the current config and HTML context. */
    fun getProjectType(config: ApkConfig, htmlBuild: Boolean): String = when {
        // Order matters: url and livedev, then media modes, are resolved before htmlBuild is
        // consulted. So htmlBuild only decides between "html" and "zip".
        config.appMode == "url"              -> "web"
        config.appMode == "livedev"          -> "web"
        config.appMode in MEDIA_MODES        -> "media"
        htmlBuild                            -> "html"
        else                                 -> "zip"
    }
}

package com.dorletec.generator.data

import android.content.Context
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Brings a project back from one of its built APKs: finds or copies the APK to a local file,
 * compares its signing key with the stored record, and rebuilds a project record (web, zip,
 * HTML or media) with its files from what the APK carries.
 */
object ProjectRestore {

    /** The record was signed with [recordFingerprint] but the APK with [apkFingerprint]. */
    data class SigningConflict(val recordFingerprint: String, val apkFingerprint: String)

    /** A record rebuilt by [restore]; [notes] say what could not be brought back. */
    data class Restored(val ref: AppProjectIndex.RecordRef, val packageName: String, val appName: String, val notes: List<String>)

    /** Config fields of custom files and the APK entries the builder packs them as. */
    internal val ASSET_FIELDS = linkedMapOf(
        "customSplashImageUri" to "assets/splash_image.png",
        "customSplashVideoUri" to "assets/splash_video.mp4",
        "customBackgroundMusicUri" to "assets/background_music.mp3",
    )

    private const val SITE_DIR = "assets/www/"
    private val MEDIA_MODES = setOf("document", "gallery", "audio", "video")
    // ApkConfigSerializer writes these enums as lower-case names.
    private val LOWERCASED_ENUMS = setOf("adPlacement", "linkOpenMode", "screenOrientation", "appNamePosition")

    /** The first of [locations] that is, or can be copied to, a readable local APK; null if none. */
    fun findApk(ctx: Context, locations: List<AppProjectIndex.RecordRef>): File? {
        for (location in locations) {
            val local = AppProjectIndex.pathFromUri(location.path)?.let(::File)
            if (local != null && local.isFile && local.canRead()) return local
            if (local == null && isUriReadable(ctx, location.path)) extractApk(ctx, location.path)?.let { return it }
        }
        return null
    }

    /**
     * A local APK file for [uri]: the file itself for a local path, else a copy under
     * `filesDir/recovered_apks/`. Null when it cannot be read or is not a zip with a manifest.
     */
    fun extractApk(ctx: Context, uri: String): File? {
        AppProjectIndex.localPathForUri(uri)?.let { return File(it).takeIf(::isApkFile) }
        val name = (Uri.parse(uri).lastPathSegment ?: "picked").substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").removeSuffix(".apk").take(80)
        val dest = File(ctx.filesDir, "recovered_apks/$name.apk").apply { parentFile?.mkdirs() }
        val copied = try {
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
                dest.outputStream().use { input.copyTo(it) }
            } != null
        } catch (_: Exception) {
            false
        }
        if (copied && isApkFile(dest)) return dest
        dest.delete()
        return null
    }

    /** Whether [uri] (a path, `file:` or `content:` URI) can be opened for reading now. */
    fun isUriReadable(ctx: Context, uri: String): Boolean {
        AppProjectIndex.pathFromUri(uri)?.let { return File(it).let { f -> f.isFile && f.canRead() } }
        return try {
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { true } ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The signing conflict between record [ref] and [apk], or null when they match or either
     * fingerprint is unknown. The record's own fingerprint wins over the package's custom key.
     */
    fun checkConflict(ctx: Context, ref: AppProjectIndex.RecordRef, apk: File): SigningConflict? {
        val apkFingerprint = ApkProjectRecovery.readSigningFingerprint(apk) ?: return null
        val lsm = LocalStorageManager(ctx)
        val (packageName, stored) = when (ref.kind) {
            "web" -> lsm.getWebProjectById(ref.id)?.let { it.packageName to it.signingSha256 }
            "zip" -> lsm.getZipProjectById(ref.id)?.let { it.packageName to it.signingSha256 }
            "html" -> lsm.getSingleHtmlProjectById(ref.id)?.let { it.packageName to it.signingSha256 }
            "media" -> lsm.getMediaProjectById(ref.id)?.let { it.packageName to it.signingSha256 }
            else -> null
        } ?: return null
        val recordFingerprint = stored?.takeIf { it.isNotBlank() } ?: lsm.getCustomSigningFingerprint(packageName) ?: return null
        return if (sameFingerprint(recordFingerprint, apkFingerprint)) null
        else SigningConflict(recordFingerprint, apkFingerprint)
    }

    /**
     * Rebuilds a local project from [apk] and saves it, replacing a record of the same kind and
     * package. `url` apps become web projects, media modes media projects, and bundled sites
     * (`assets/www/`) an HTML project when the site is one `index.html`, else a zip project. The
     * record's last APK is [lastApkPath], or [apk] when that is blank. Throws
     * [ApkProjectRecovery.NotAnAppMintApk] for an APK this app did not build.
     */
    fun restore(ctx: Context, apk: File, lastApkPath: String): Restored {
        val read = ApkProjectRecovery.readApk(apk)
        val info = read.packageInfo()
        val runtime = read.config
        val config = recoveredConfig(runtime, info)
        val appName = config.text("appName") ?: info.packageName
        val appMode = config.text("appMode").orEmpty()
        val notes = mutableListOf<String>()
        val lsm = LocalStorageManager(ctx)
        val entries = ZipFile(apk).use { zip -> zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList() }
        val site = entries.filter { it.startsWith(SITE_DIR) }
        val kind = when {
            appMode == "url" || appMode == "livedev" -> "web"
            appMode in MEDIA_MODES -> "media"
            site == listOf(SITE_DIR + "index.html") -> "html"
            else -> "zip"
        }
        val existingId = when (kind) {
            "web" -> lsm.findWebProjectByPackage(info.packageName)?.id
            "media" -> lsm.findMediaProjectByPackage(info.packageName)?.id
            "html" -> lsm.getSingleHtmlProjects().filter { it.packageName == info.packageName }.maxByOrNull { it.updatedAt }?.id
            else -> lsm.findZipProjectByPackage(info.packageName)?.id
        }
        val id = existingId ?: UUID.randomUUID().toString()

        // Custom files: the launcher icon rendered into the APK, splash image/video and music.
        val filesDir = File(ctx.filesDir, "recovered/$id")
        read.manifest.iconPath()?.let { extract(apk, it, File(filesDir, "icon.png")) }?.let {
            config.addProperty("customIconUri", Uri.fromFile(it).toString())
            notes += "The icon is the launcher icon built into the APK, not the original picture."
        }
        for ((field, entry) in ASSET_FIELDS) {
            extract(apk, entry, File(filesDir, entry.substringAfterLast('/')))?.let {
                config.addProperty(field, Uri.fromFile(it).toString())
            }
        }

        val now = System.currentTimeMillis()
        val lastApk = lastApkPath.ifBlank { apk.absolutePath }
        val fingerprint = ApkProjectRecovery.readSigningFingerprint(apk)
        if (fingerprint == null) notes += "The APK is not signed, so its signing key is unknown."
        when (kind) {
            "web" -> lsm.saveWebProject(WebProject(id = id, appName = appName, packageName = info.packageName,
                appVersion = info.versionName, websiteUrl = config.text("websiteUrl").orEmpty(),
                configJson = config.toString(), createdAt = now, updatedAt = now, lastApkPath = lastApk,
                buildCount = 1, signingSha256 = fingerprint, recoveryNotes = notes))
            "html" -> {
                val html = extract(apk, SITE_DIR + "index.html", File(ctx.filesDir, "html_projects/$id.html"))
                lsm.saveSingleHtmlProject(SingleHtmlProject(id = id, appName = appName, packageName = info.packageName,
                    appVersion = info.versionName, configJson = config.toString(), htmlFilePath = html?.absolutePath.orEmpty(),
                    createdAt = now, updatedAt = now, lastApkPath = lastApk, buildCount = 1, signingSha256 = fingerprint,
                    recoveryNotes = notes, htmlInput = SingleHtmlProject.HTML_INPUT_FILE, htmlFileName = "index.html"))
            }
            "zip" -> {
                val zip = File(ctx.filesDir, "zip_projects/$id.zip")
                if (site.isEmpty()) notes += "The APK holds no site files, so the project has no zip."
                else zipSite(apk, site, zip)
                if (zip.isFile) config.addProperty("selectedZipUri", Uri.fromFile(zip).toString())
                lsm.saveZipProject(ZipProject(id = id, appName = appName, packageName = info.packageName,
                    appVersion = info.versionName, configJson = config.toString(),
                    zipFilePath = if (zip.isFile) zip.absolutePath else "", createdAt = now, updatedAt = now,
                    lastApkPath = lastApk, buildCount = 1, signingSha256 = fingerprint, recoveryNotes = notes,
                    zipFileName = "$appName.zip"))
            }
            else -> {
                val mediaDir = File(ctx.filesDir, "media_projects/$id")
                restoreMedia(apk, entries, runtime, config, appMode, mediaDir, notes)
                lsm.saveMediaProject(MediaProject(id = id, appName = appName, packageName = info.packageName,
                    appVersion = info.versionName, appMode = appMode, configJson = config.toString(),
                    mediaDir = mediaDir.absolutePath, createdAt = now, updatedAt = now, lastApkPath = lastApk,
                    buildCount = 1, signingSha256 = fingerprint, recoveryNotes = notes))
            }
        }
        return Restored(AppProjectIndex.RecordRef(kind, id), info.packageName, appName, notes)
    }

    /**
     * The project config rebuilt from the APK's runtime config: plain values kept (enum names
     * upper-cased again), the live-dev mode restored, package and version from the manifest.
     * Lists and objects are left out: their shape in the APK differs from the project's.
     */
    private fun recoveredConfig(runtime: JsonObject, info: ApkProjectRecovery.PackageInfo): JsonObject {
        val out = JsonObject()
        for ((key, value) in runtime.entrySet()) {
            when {
                !value.isJsonPrimitive -> Unit
                key in LOWERCASED_ENUMS -> out.addProperty(key, value.asString.uppercase(Locale.ROOT))
                else -> out.add(key, value)
            }
        }
        // Live dev ships as mode "url" with a liveDev flag.
        if (runtime.get("liveDev")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) out.addProperty("appMode", "livedev")
        out.addProperty("packageName", info.packageName)
        out.addProperty("appVersion", info.versionName.ifBlank { "1.0" })
        if (runtime.get("versionCodeManual")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
            out.addProperty("versionCodeOverride", info.versionCode)
        }
        return out
    }

    /**
     * Copies the media files the runtime config lists out of the APK into numbered folders of
     * [dir] and points the config's selected-file lists at them; files not found get a note.
     */
    private fun restoreMedia(
        apk: File, entries: List<String>, runtime: JsonObject, config: JsonObject, mode: String, dir: File,
        notes: MutableList<String>,
    ) {
        val (listKey, field) = when (mode) {
            "gallery" -> "galleryImages" to "selectedGalleryImageUris"
            "audio" -> "audioFiles" to "selectedAudioUris"
            "video" -> "videoFiles" to "selectedVideoUris"
            else -> "offlineFiles" to "selectedDocumentUris"
        }
        val out = JsonArray()
        runtime.getAsJsonArray(listKey)?.forEachIndexed { index, item ->
            // Audio and video items are objects with name, title and category; the others are names.
            val name = (if (item.isJsonObject) item.asJsonObject.get("name") else item)?.takeIf { it.isJsonPrimitive }?.asString
                ?: return@forEachIndexed
            val entry = entries.firstOrNull { it == "assets/$name" } ?: entries.firstOrNull { it.startsWith("assets/") && it.endsWith("/$name") }
            val file = entry?.let { extract(apk, it, File(dir, "%03d/%s".format(index + 1, name.substringAfterLast('/')))) }
            if (file == null) {
                notes += "$name was not found in the APK."
                return@forEachIndexed
            }
            val uri = Uri.fromFile(file).toString()
            out.add(if (item.isJsonObject) JsonObject().apply {
                addProperty("uri", uri)
                listOf("title", "category").forEach { key -> item.asJsonObject.get(key)?.takeUnless(JsonElement::isJsonNull)?.let { add(key, it) } }
            } else JsonPrimitive(uri))
        }
        config.add(field, out)
    }

    /** Writes the site entries of [apk] into [dest] as a zip with paths relative to the site root. */
    private fun zipSite(apk: File, site: List<String>, dest: File) {
        dest.parentFile?.mkdirs()
        ZipFile(apk).use { zip ->
            ZipOutputStream(dest.outputStream()).use { out ->
                for (name in site) {
                    out.putNextEntry(ZipEntry(name.removePrefix(SITE_DIR)))
                    zip.getInputStream(zip.getEntry(name)).use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }

    /** Copies entry [path] of [apk] to [dest]; null when the APK has no such entry. */
    internal fun extract(apk: File, path: String, dest: File): File? {
        val bytes = ApkProjectRecovery.readEntry(apk, path) ?: return null
        dest.parentFile?.mkdirs()
        dest.writeBytes(bytes)
        return dest
    }

    /** Same certificate, ignoring case and `:` separators; blanks never match. */
    internal fun sameFingerprint(a: String, b: String): Boolean {
        fun norm(s: String) = s.replace(":", "").trim().uppercase(Locale.ROOT)
        return norm(a).isNotEmpty() && norm(a) == norm(b)
    }

    private fun isApkFile(file: File): Boolean =
        file.isFile && runCatching { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)

    private fun JsonObject.text(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
}

/*
 * Turns a map of downloaded project files into a locally stored zip project. saveProject drives
 * the flow. It first parses the metadata JSON with parseMeta. It then packs the files under "app/"
 * and "bin/" into an archive through writeZip, which relies on collectZipEntries. Next it copies
 * an optional icon, and finally it saves a ZipProject record. An existing record keeps its config
 * and statistics. A new record gets a config built from the metadata with fallback defaults. The
 * only shared state is a Gson instance that serializes the config.
 */
package app.core

import android.content.Context
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.cloud.CloudProjectImporter
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ZipProject
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ProjectImporter {
    private val jsonWriter = Gson()

    /**
     * Returns null for a null root, a missing key, a non-primitive value, or a string that is
     * empty after trimming; for example "  Foo " gives "Foo" and "   " gives null.
     */
    fun readTrimmedString(root: JsonObject?, key: String): String? {
        val el = root?.get(key)
        val primitive = if (el != null && el.isJsonPrimitive) el else null
        return primitive?.asString?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * True only when the dot-prefixed metadata path is present and the undotted one is absent.
     */
    fun isHiddenProjectLayout(paths: Collection<String>): Boolean =
        ".appmint/project.json" in paths && "appmint/project.json" !in paths

    class ProjectMeta(
        val name: String,
        val packageName: String?,
        val versionName: String?,
        val versionCode: Int?,
        val color: String?,
    ) {
        /**
         * Equality compares all five fields; hashCode below combines the same fields, so the two
         * stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProjectMeta) return false
            if (name != other.name) return false
            if (packageName != other.packageName) return false
            if (versionName != other.versionName) return false
            if (versionCode != other.versionCode) return false
            if (color != other.color) return false
            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            // Each step multiplies by 31 and adds the next field's hash, with 0 for a null field.
            result = 31 * result + (packageName?.hashCode() ?: 0)
            result = 31 * result + (versionName?.hashCode() ?: 0)
            result = 31 * result + (versionCode?.hashCode() ?: 0)
            result = 31 * result + (color?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Meta(name=$name, packageName=$packageName, versionName=$versionName, versionCode=$versionCode, color=$color)"
        }

    }

    /**
     * Every field falls back instead of failing: name defaults to "My app" and invalid optional
     * fields become null.
     */
    fun parseMeta(json: String?): ProjectMeta {
        val root = CloudJsonParser.parseObject(json)
        // A "build" value that is not a JSON object counts as absent, so every build field becomes
        // null.
        val build = root?.get("build")?.takeIf { it.isJsonObject }?.asJsonObject
        val name = readTrimmedString(root, "name") ?: "My app"
        // The package name needs at least two dot-separated segments, each starting with a letter:
        // "com.example" is kept, while "example" and "1a.b" are dropped.
        val packageName = readTrimmedString(build, "packageName")
            ?.takeIf { Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$").matches(it) }
        val versionName = readTrimmedString(build, "versionName")
        // A non-numeric value fails inside runCatching and becomes null; a value of 0 or below is
        // also dropped.
        val versionCode = build?.get("versionCode")?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asInt }.getOrNull() }
            ?.takeIf { it > 0 }
        // Only "#" followed by six hex digits is accepted, so "#1A2b3C" is kept and "#FFF" is
        // dropped.
        val color = readTrimmedString(build, "color")
            ?.takeIf { Regex("^#[0-9a-fA-F]{6}$").matches(it) }
        return ProjectMeta(name, packageName, versionName, versionCode, color)
    }

    fun saveProject(ctx: Context, downloaded: Map<String, File>, existingRecordId: String?): AppProjectIndex.RecordRef {
        // If the metadata file was not downloaded, parseMeta receives null.
        val meta = parseMeta(downloaded[".appmint/project.json"]?.readText())
        val manager = LocalStorageManager(ctx)
        val existing = existingRecordId?.let { manager.getZipProjectById(it) }
        // The id is reused only when the record is found; an unknown id produces a new UUID, and
        // therefore a new record.
        val recordId = existing?.id ?: UUID.randomUUID().toString()
        // The archive path comes from the record id, so re-importing into the same record
        // overwrites the same zip.
        val zipFile = File(ctx.filesDir, "zip_projects/${CloudProjectImporter.sanitizeFileName(recordId)}.zip")
        // writeZip throws when there is nothing to pack, before the icon is copied or any record
        // is saved.
        writeZip(zipFile, downloaded)

        val iconSrc = downloaded[".appmint/icon.png"]
        // The icon is copied whenever present, but only a fresh config references it; an existing
        // record's config is reused as is.
        val iconDest = iconSrc?.let { src ->
            File(ctx.filesDir, "cloud_assets/${CloudProjectImporter.sanitizeFileName(recordId)}/icon/icon.png")
                .also { dest ->
                    dest.parentFile?.mkdirs()
                    src.copyTo(dest, overwrite = true)
                }
        }

        // If the existing config cannot be parsed, a fresh config is built. Its defaults are
        // version "1.0.0", version code 1 and a package name generated from the app name. The
        // splash color is set only when the metadata supplies one.
        val now = System.currentTimeMillis()
        // An existing record keeps its config and only points at the new archive.
        val config = existing?.let { ApkConfig.fromJsonSafe(it.configJson) }?.copy(
            selectedZipUri = CloudProjectImporter.toFileUri(zipFile),
        ) ?: ApkConfig(
            appName = meta.name,
            websiteUrl = "",
            appVersion = meta.versionName ?: "1.0.0",
            appMode = "offline",
            selectedZipUri = CloudProjectImporter.toFileUri(zipFile),
            packageName = meta.packageName ?: ApkConfig.generatePackageName(meta.name),
            versionCode = meta.versionCode ?: 1,
            customIconUri = iconDest?.let(CloudProjectImporter::toFileUri),
        ).let { fresh -> if (meta.color != null) fresh.copy(splashColor = meta.color) else fresh }

        // Creation time, last APK path, build count, signing hash, builder and zip file name are
        // carried over from an existing record; updatedAt is always set to now.
        manager.saveZipProject(
            ZipProject(
                id = recordId,
                appName = config.appName,
                packageName = config.packageName,
                appVersion = config.appVersion,
                configJson = jsonWriter.toJson(config),
                zipFilePath = zipFile.absolutePath,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
                lastApkPath = existing?.lastApkPath ?: "",
                buildCount = existing?.buildCount ?: 0,
                signingSha256 = existing?.signingSha256,
                builder = existing?.builder,
                zipFileName = existing?.zipFileName ?: "${CloudProjectImporter.sanitizeFileName(meta.name)}.zip",
            )
        )
        // Identifies the saved record as the "zip" kind with its id.
        return AppProjectIndex.RecordRef("zip", recordId)
    }

    fun writeZip(dest: File, downloaded: Map<String, File>) {
        val entries = collectZipEntries(downloaded.keys)
        if (entries.isEmpty()) {
            throw ApiException(0, "bad_project", "This app from the website has no files to bring to the phone.")
        }
        dest.parentFile?.mkdirs()
        // Written to a ".part" file first, then moved over the destination.
        val tmp = File(dest.parentFile, "${dest.name}.part")
        // Every entry gets the same fixed timestamp, so identical inputs produce identical archive
        // bytes.
        ZipOutputStream(tmp.outputStream().buffered()).use { zip ->
            for ((source, entryName) in entries) {
                // Fixed entry time: 1980-01-01 00:00 UTC
                zip.putNextEntry(ZipEntry(entryName).apply { time = 315_532_800_000L })
                // getValue cannot miss here, because each entry source was taken from the map's
                // own keys.
                downloaded.getValue(source).inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The old archive is deleted first, since renaming onto an existing file can fail.
        if (dest.exists()) dest.delete()
        // When the rename fails, the temp file is copied over the destination and then removed.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    // Pairs of (downloaded path, archive entry) for files under "app/" and "bin/";
    // directories and paths with ".." or empty segments are skipped, "app/" wins on duplicates.
    fun collectZipEntries(paths: Collection<String>): List<Pair<String, String>> {
        // Example: from "app/a.txt", "bin/a.txt", "app/x/../y" and "app/dir/", only ("app/a.txt",
        // "a.txt") survives. The "bin/" copy loses on the duplicate, ".." is rejected, and the
        // trailing slash marks a directory.
        val out = LinkedHashMap<String, String>()
        for (prefix in listOf("app/", "bin/")) {
            paths.filter { it.startsWith(prefix) }.sorted().forEach { source ->
                val entry = source.removePrefix(prefix)
                if (entry.isEmpty() || entry.endsWith("/")) return@forEach
                // For "app//b", the entry "/b" splits into an empty segment, so it is skipped.
                if (entry.split('/').any { it == ".." || it.isEmpty() }) return@forEach
                // Because "app/" is processed first, putIfAbsent lets its file win over a "bin/"
                // file with the same entry name.
                out.putIfAbsent(entry, source)
            }
        }
        // The pairs are flipped to (source, entry) and ordered by entry name, so the archive order
        // does not depend on the prefix.
        return out.map { (k, v) -> v to k }.sortedBy { it.second }
    }
}

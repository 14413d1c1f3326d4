package com.dorletec.generator.data

import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * The list of built apps the screens show (My Apps, Update App, cloud, add ads): one [Entry] per
 * stored project record, plus one per package that only has built APKs in the generated-files
 * history. Also resolves the local files behind stored URIs.
 */
object AppProjectIndex {

    /** The kind of app an entry was built as; drafts and APK-only entries have none. */
    enum class Mode { WEBSITE, LIVE_DEV, ZIP, AI_STUDIO, HTML, DOCUMENT, GALLERY, AUDIO, VIDEO }

    /**
     * READY: the record and its source are on the phone. SOURCE_MISSING: the record is there but
     * its zip, HTML file or media folder is gone. APK_ONLY: no record, only built APKs.
     */
    enum class Status { READY, SOURCE_MISSING, APK_ONLY }

    /**
     * A stored thing by kind and id: a project record (kind "web", "zip", "html" or "media", id =
     * the project id) or an APK location (kind "apk", id = its file path or URI). [key] is the
     * `kind:id` form used as the local id by the cloud code; [parse] reads it back.
     */
    data class RecordRef(val kind: String, val id: String) {
        val key: String get() = "$kind:$id"

        // Other names the callers use for the same values.
        val type: String get() = kind
        fun id(): String = id
        val path: String get() = id
        fun path(): String = id
        val projectId: String get() = key

        companion object {
            private val KINDS = setOf("web", "zip", "html", "media")

            /** Reads a `kind:id` local id; null for anything else, e.g. "zip:" or "apk:/x.apk". */
            fun parse(localId: String?): RecordRef? {
                val kind = localId?.substringBefore(':', "") ?: return null
                val id = localId.substringAfter(':')
                return if (kind in KINDS && id.isNotBlank()) RecordRef(kind, id) else null
            }
        }
    }

    /** One built app in the list. [apkLocations] are where its built APKs may be, best first. */
    data class Entry(
        val packageName: String,
        val name: String,
        val version: String,
        val updatedAt: Long,
        val mode: Mode?,
        val status: Status,
        val recordRef: RecordRef?,
        private val apks: List<RecordRef>,
        private val icon: String?,
        private val fromApk: Boolean,
    ) {
        fun apkLocations(): List<RecordRef> = apks
        /** The project's custom icon URI, or null. */
        fun iconUri(): String? = icon
        /** True for records rebuilt from an APK and for APK-only entries: their files live in the APK. */
        fun isFromApk(): Boolean = fromApk
    }

    /**
     * Entries for every record in [snapshot], newest first, then one APK-only entry per package of
     * the history that has no record. A zip or HTML project whose package is in [aiPackages] (the
     * AI sessions' packages) or that the AI builder made is listed as [Mode.AI_STUDIO].
     */
    fun buildEntries(snapshot: LocalStorageManager.ProjectSnapshot, aiPackages: Set<String>): List<Entry> {
        // History entries that are APKs (not AABs, keys or certificates), by package.
        val apksByPackage = snapshot.generatedApps
            .filter { it.fileName.endsWith(".apk") || it.filePath.endsWith(".apk") }
            .groupBy { it.packageName }
        // The record's last APK first, then the history's newest first: each file path, then its URI.
        fun apks(pkg: String, lastApk: String): List<RecordRef> =
            (listOf(lastApk) + apksByPackage[pkg].orEmpty().sortedByDescending { it.createdAt }
                .flatMap { listOf(it.filePath, it.contentUri) })
                .filter { it.isNotBlank() }.distinct().map { RecordRef("apk", it) }

        fun entry(ref: RecordRef, pkg: String, name: String, version: String, updatedAt: Long, mode: Mode,
                  sourcePresent: Boolean, config: JsonObject, lastApk: String, notes: List<String>?) = Entry(
            pkg, name.ifBlank { pkg }, version, updatedAt, mode,
            if (sourcePresent) Status.READY else Status.SOURCE_MISSING, ref, apks(pkg, lastApk),
            config.string("customIconUri"), notes != null,
        )

        val records = snapshot.web.map {
            val cfg = parseConfig(it.configJson)
            val mode = if (cfg.string("appMode") == "livedev") Mode.LIVE_DEV else Mode.WEBSITE
            entry(RecordRef("web", it.id), it.packageName, it.appName, it.appVersion, it.updatedAt, mode, true,
                cfg, it.lastApkPath, it.recoveryNotes)
        } + snapshot.zip.map {
            val cfg = parseConfig(it.configJson)
            val ai = it.packageName in aiPackages || it.builder?.isAiFlow == true || it.builder?.isAiStudioImport == true
            entry(RecordRef("zip", it.id), it.packageName, it.appName, it.appVersion, it.updatedAt,
                if (ai) Mode.AI_STUDIO else Mode.ZIP, zipSourcePath(it, cfg.string("selectedZipUri")) != null,
                cfg, it.lastApkPath, it.recoveryNotes)
        } + snapshot.html.map {
            val ai = it.packageName in aiPackages || it.lane == SingleHtmlProject.LANE_JSX
            entry(RecordRef("html", it.id), it.packageName, it.appName, it.appVersion, it.updatedAt,
                if (ai) Mode.AI_STUDIO else Mode.HTML, it.htmlFilePath.isNotBlank() && File(it.htmlFilePath).isFile,
                parseConfig(it.configJson), it.lastApkPath, it.recoveryNotes)
        } + snapshot.media.map {
            val mode = when (it.appMode) {
                "gallery" -> Mode.GALLERY
                "audio" -> Mode.AUDIO
                "video" -> Mode.VIDEO
                else -> Mode.DOCUMENT
            }
            entry(RecordRef("media", it.id), it.packageName, it.appName, it.appVersion, it.updatedAt, mode,
                it.mediaDir.isNotBlank() && File(it.mediaDir).isDirectory, parseConfig(it.configJson),
                it.lastApkPath, it.recoveryNotes)
        }
        val withRecord = records.map { it.packageName }.toSet()
        val apkOnly = apksByPackage.filterKeys { it.isNotBlank() && it !in withRecord }.map { (pkg, apps) ->
            val newest = apps.maxBy { it.createdAt }
            Entry(pkg, newest.appName.ifBlank { pkg }, "", newest.createdAt, null, Status.APK_ONLY, null,
                apks(pkg, ""), null, true)
        }.filter { it.apkLocations().isNotEmpty() }
        return records.sortedByDescending { it.updatedAt } + apkOnly.sortedByDescending { it.updatedAt }
    }

    /** The file path behind a `file:` URI or an absolute path; null for other URIs and blanks. */
    fun pathFromUri(uri: String?): String? = when {
        uri.isNullOrBlank() -> null
        uri.startsWith("/") -> uri
        uri.startsWith("file:") -> Uri.parse(uri).path?.takeIf { it.isNotEmpty() }
        else -> null
    }

    /** Like [pathFromUri], but only when that file exists. */
    fun localPathForUri(uri: String?): String? = pathFromUri(uri)?.takeIf { File(it).isFile }

    /**
     * The zip a project builds from: its stored copy, else the local file behind the config's
     * [selectedZipUri]; null when neither exists.
     */
    fun zipSourcePath(project: ZipProject, selectedZipUri: String?): String? =
        project.zipFilePath.takeIf { it.isNotBlank() && File(it).isFile } ?: localPathForUri(selectedZipUri)

    /** URIs of files shipped inside an app (assets, resources); they are never copied or uploaded. */
    fun isBundledAssetUri(uri: String): Boolean =
        uri.startsWith("file:///android_asset/") || uri.startsWith("android.resource://")

    // An unreadable or blank config reads as an empty object.
    private fun parseConfig(json: String): JsonObject =
        runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: JsonObject()

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
}

package com.dorletec.generator.data

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Local backups of a project's source file, stored per package under
 * `filesDir/project_backups/<packageName>/<timestamp>/` together with a
 * `meta.json` describing the copy.
 */
object ProjectBackups {

    data class Backup(
        val id: String,          // opaque key = the timestamped folder name
        val packageName: String,
        val label: String,
        val at: Long,            // epoch millis
        val sourcePath: String,  // where the live file lives (restore target)
        val file: File,          // the backed-up copy
        val bytes: Long,
    )

    fun createBackup(
        context: Context,
        packageName: String,
        label: String,
        source: File,
        sourcePath: String = source.absolutePath,
    ): Backup = writeBackup(getBackupRoot(context), packageName, label, source, sourcePath)

    // Root-based variants take the backup root directly; the Context
    // overloads resolve the root and delegate.
    fun writeBackup(
        root: File, packageName: String, label: String, source: File, sourcePath: String,
    ): Backup {
        val at = System.currentTimeMillis()
        /**
         * The folder is named by the millisecond timestamp, e.g. at = 1234 gives
         * <packageName>/1234; two backups of one package in the same millisecond share a folder
         * and the later one replaces the earlier.
         */
        val dir = File(root, "$packageName/$at").apply { mkdirs() }
        val stored = File(dir, source.name)
        source.copyTo(stored, overwrite = true)
        /**
         * meta.json is written only after the copy succeeds, so a folder left without it is
         * skipped by listBackupsInRoot.
         */
        File(dir, "meta.json").writeText(
            JsonObject().apply {
                addProperty("label", label)
                addProperty("at", at)
                addProperty("sourcePath", sourcePath)
                addProperty("file", source.name)
            }.toString()
        )
        /**
         * id must stay the folder name, because deleteBackupInRoot rebuilds the path from
         * packageName and id.
         */
        return Backup(
            id = "$at",
            packageName = packageName,
            label = label,
            at = at,
            sourcePath = sourcePath,
            file = stored,
            bytes = stored.length(),
        )
    }

    fun deleteBackup(context: Context, b: Backup): Boolean =
        deleteBackupInRoot(getBackupRoot(context), b)

    fun deleteBackupInRoot(root: File, b: Backup): Boolean {
        return File(root, "${b.packageName}/${b.id}").deleteRecursively()
    }

    fun listBackups(context: Context, packageName: String): List<Backup> =
        listBackupsInRoot(getBackupRoot(context), packageName)

    fun listBackupsInRoot(root: File, packageName: String): List<Backup> {
        val pkgDir = File(root, packageName)
        // A missing package folder makes listFiles return null, which gives an empty list.
        return pkgDir.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir ->
                // Unreadable or incomplete backup folders are skipped.
                try {
                    val meta = JsonParser.parseString(
                        File(dir, "meta.json").readText()
                    ).asJsonObject
                    val stored = File(dir, meta.get("file").asString)
                    if (!stored.exists()) return@mapNotNull null
                    Backup(
                        id = dir.name,
                        packageName = packageName,
                        label = meta.get("label")?.asString.orEmpty(),
                        at = meta.get("at")?.asLong ?: 0L,
                        sourcePath = meta.get("sourcePath")?.asString.orEmpty(),
                        file = stored,
                        bytes = stored.length(),
                    )
                } catch (_: Exception) {
                    null
                }
            }
            ?.sortedByDescending { it.at }
            ?: emptyList()
    }

    /**
     * Copy the backed-up file back over the live source. Returns false when
     * the live source's directory can't be created. The stored copy is left
     * in place.
     */
    fun restoreBackup(b: Backup): Boolean {
        val target = File(b.sourcePath)
        val dir = target.parentFile ?: return false
        if (!dir.exists() && !dir.mkdirs()) return false
        // A missing stored copy or a failed write throws here instead of returning false.
        b.file.copyTo(target, overwrite = true)
        return true
    }

    fun getBackupRoot(context: Context): File =
        File(context.filesDir, "project_backups")
}

package com.dorletec.generator

import android.net.Uri
import com.dorletec.generator.data.AppProjectIndex
import java.io.File

// The three loading steps of [recoverProjectRecord] (ProjectRecordRestore.kt): the stored record,
// its config, its source files. Each returns null when its step fails.

/** A project record as stored: its kind and id, config JSON, signing fingerprint and source (URL, ZIP, HTML file or media folder). */
class StoredRecord(val ref: AppProjectIndex.RecordRef, val configJson: String, val signingSha256: String?, val source: String)

/** A stored record with its config read. */
class ResolvedRecord(val record: StoredRecord, val config: ApkConfig)

/** A record ready for the builder: its config pointed at the record's source, and the fingerprint stored with it. */
data class RecordState(val ref: AppProjectIndex.RecordRef, val config: ApkConfig, val signingFingerprint: String?)

/** The record [ref] names in local storage, or null when there is none. */
internal fun MainActivity.readRecordState(ref: AppProjectIndex.RecordRef): StoredRecord? {
    val lsm = localStorageManager
    return when (ref.kind) {
        "web" -> lsm.getWebProjectById(ref.id)?.let { StoredRecord(ref, it.configJson, it.signingSha256, it.websiteUrl) }
        "zip" -> lsm.getZipProjectById(ref.id)?.let {
            val selected = ApkConfig.fromJsonSafe(it.configJson)?.selectedZipUri
            StoredRecord(ref, it.configJson, it.signingSha256, AppProjectIndex.zipSourcePath(it, selected).orEmpty())
        }
        "html" -> lsm.getSingleHtmlProjectById(ref.id)?.let { StoredRecord(ref, it.configJson, it.signingSha256, it.htmlFilePath) }
        "media" -> lsm.getMediaProjectById(ref.id)?.let { StoredRecord(ref, it.configJson, it.signingSha256, it.mediaDir) }
        else -> null
    }
}

/** The record's config; null when it can't be read. */
internal fun MainActivity.resolveRecordBundle(record: StoredRecord): ResolvedRecord? =
    ApkConfig.fromJsonSafe(record.configJson)?.let { ResolvedRecord(record, it) }

/** The config pointed at the record's own source; null when a ZIP, HTML file or media folder is gone. */
internal fun MainActivity.resolveRecordFiles(resolved: ResolvedRecord): RecordState? {
    val record = resolved.record
    val config = when (record.ref.kind) {
        "web" -> resolved.config.copy(websiteUrl = record.source.ifBlank { resolved.config.websiteUrl })
        "media" -> resolved.config.takeIf { File(record.source).isDirectory } ?: return null
        else -> resolved.config.copy(selectedZipUri = File(record.source).takeIf { it.isFile }?.let { Uri.fromFile(it).toString() } ?: return null)
    }
    return RecordState(record.ref, config, record.signingSha256)
}

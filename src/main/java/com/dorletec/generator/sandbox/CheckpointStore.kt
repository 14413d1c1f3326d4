/*
 * Stores and reloads run state as one JSON object per runId. saveSnapshot serializes every
 * Snapshot field and writes it through a temporary file. loadLatestSnapshot reads back whichever
 * snapshot file across all runIds was modified most recently. Both resolve the directory through
 * checkpointDir, which creates it on demand.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Persists sandbox run state as JSON snapshots in
 * `<filesDir>/sandbox/checkpoints/<runId>.json`; each runId has one snapshot file.
 */
class CheckpointStore(val context: Context) {

    /**
     * Each field maps one-to-one onto a JSON key, so renaming a key in saveSnapshot needs the same
     * change in loadLatestSnapshot.
     */
    data class Snapshot(
        val runId: String,
        val savedAt: Long,
        val projectId: String,
        val iteration: Int,
        val status: String,
        val transcript: List<String>,
        val changedPaths: List<String>,
    )

    fun checkpointDir(): File {
        val dir = File(context.filesDir, "sandbox/checkpoints")
        dir.mkdirs()
        return dir
    }

    fun loadLatestSnapshot(): Snapshot? {
        val dir = checkpointDir()
        // The .json suffix filter excludes the .json.tmp files that saveSnapshot writes; an
        // unreadable directory makes listFiles return null, and so does this method.
        val files = dir.listFiles { f -> f.name.endsWith(".json") } ?: return null
        val newest = files.maxByOrNull { it.lastModified() } ?: return null
        return try {
            val obj = JSONObject(newest.readText())
            Snapshot(
                runId = obj.getString("runId"),
                savedAt = obj.getLong("savedAt"),
                projectId = obj.getString("projectId"),
                iteration = obj.getInt("iteration"),
                status = obj.getString("status"),
                transcript = obj.getJSONArray("transcript").let { arr ->
                    List(arr.length()) { arr.getString(it) }
                },
                changedPaths = obj.getJSONArray("changedPaths").let { arr ->
                    List(arr.length()) { arr.getString(it) }
                },
            )
        } catch (_: Throwable) {
            // A missing key, wrong type or malformed JSON yields null rather than a partial
            // snapshot.
            null
        }
    }

    fun saveSnapshot(snap: Snapshot) {
        val obj = JSONObject().apply {
            put("runId", snap.runId)
            put("savedAt", snap.savedAt)
            put("projectId", snap.projectId)
            put("iteration", snap.iteration)
            put("status", snap.status)
            put("transcript", org.json.JSONArray(snap.transcript))
            put("changedPaths", org.json.JSONArray(snap.changedPaths))
        }
        val target = File(checkpointDir(), "${snap.runId}.json")
        // Writing the temporary file first means the target is replaced only after the full text
        // is on disk; when renaming fails, the target is overwritten by a copy and the temporary
        // file is removed.
        val tmp = File(checkpointDir(), "${snap.runId}.json.tmp")
        try {
            tmp.writeText(obj.toString())
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
        } catch (_: Exception) {
            // Write failures are ignored.
        }
    }
}

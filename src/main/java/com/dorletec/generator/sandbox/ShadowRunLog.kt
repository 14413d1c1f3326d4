/*
 * Stores one JSON object per shadow run as a line in a file, reads the lines back, and reduces
 * them to a one-line text summary. appendRun writes, readRuns parses and summarize works on the
 * parsed runs. All three reach the file through runFile, and nothing is cached in memory, so each
 * summary rereads the whole log.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
Append-only JSON-lines log of shadow runs. Each line is one run's
summary — status, counts, wall-clock timing — written to
`filesDir/sandbox/shadow_runs.jsonl`.
 */
class ShadowRunLog(private val context: Context) {

    /**
     * Creates the sandbox folder on every access, so appendRun can write without checking whether
     * it exists.
     */
    val runFile: File
        get() = File(context.filesDir, "sandbox/shadow_runs.jsonl").also { it.parentFile?.mkdirs() }

    /**
     * Status is stored as the enum's name, and summarize compares against that string, so renaming
     * the enum constant changes the counts.
     */
    fun appendRun(record: RunRecord) {
        val obj = JSONObject().apply {
            put("at", record.at)
            put("runId", record.runId)
            put("strategy", record.strategy)
            put("projectId", record.projectId)
            put("status", record.status.name)
            put("iterations", record.iterations)
            put("startingDiagnostics", record.startingDiagnostics)
            put("remainingDiagnostics", record.remainingDiagnostics)
            put("changedPaths", JSONArray(record.changedPaths))
            put("totalDurationMs", record.totalDurationMs)
            put("transcript", JSONArray(record.transcript))
        }
        // If the append throws, the record is not written and the caller is not told.
        try {
            // The compact toString() output escapes newlines inside values, so each run occupies
            // exactly one line.
            runFile.appendText(obj.toString() + "\n")
        } catch (e: Exception) {
            e.message
        }
    }

    fun readRuns(): List<JSONObject> {
        if (!runFile.exists()) return emptyList()
        // A line that does not parse as JSON, such as a partly written one, is dropped rather than
        // failing the whole read.
        return runFile.readLines().mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }
    }

    fun summarize(): String {
        val runs = readRuns()
        if (runs.isEmpty()) return "no shadow runs recorded yet."
        val statusCounts = runs.groupBy { it.optString("status") }.mapValues { it.value.size }
        val converged = runs.filter { it.optString("status") == "CONVERGED_GREEN" }
        // Example: 4 runs with 3 CONVERGED_GREEN at 2, 3 and 4 iterations give a rate of 75.0 and
        // avgIters of 3.0.
        val convergedRate = converged.size * 100.0 / runs.size
        val avgIterations = if (converged.isEmpty()) 0.0 else converged.sumOf { it.optInt("iterations") }.toDouble() / converged.size
        // This is Long division, so 1000 + 1001 ms over 2 runs gives 1000.
        val avgDurationMs = if (converged.isEmpty()) 0L else converged.sumOf { it.optLong("totalDurationMs") } / converged.size
        return buildString {
            append("total=${runs.size} ")
            statusCounts.forEach { (status, count) -> append("$status=$count ") }
            append("| convergedRate=${"%.1f".format(convergedRate)}% avgIters=${"%.1f".format(avgIterations)} avgMs=$avgDurationMs")
        }
    }

    data class RunRecord(
        val at: Long,
        val runId: String,
        val strategy: String,
        val projectId: String,
        val status: FixLoop.LoopStatus,
        val iterations: Int,
        val startingDiagnostics: Int,
        val remainingDiagnostics: Int,
        val changedPaths: List<String>,
        val totalDurationMs: Long,
        val transcript: List<String>,
    )
}

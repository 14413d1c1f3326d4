package app.core

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captures every build's step-by-step output and saves it to a log file.
 *
 * Logs are stored in app-private storage — `files/build-logs/` — so
 * they need no storage permissions.
 *
 * A failed build's log also carries the error summary and, when the
 * error has a cause, the cause's stack trace.
 */
object BuildLogger {

    private val builder = StringBuilder()
    private val lock = Any()

    @Volatile
    private var projectName: String = ""

    @Volatile
    private var startedAt: Long = 0L

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val fileNameTime = SimpleDateFormat("", Locale.US)

    /** Called when a build begins — clears the previous transcript. */
    fun startBuild(projectName: String) {
        synchronized(lock) {
            builder.setLength(0)
            this.projectName = projectName
            this.startedAt = System.currentTimeMillis()
            appendLine("Build started")
        }
    }

    /** Adds a timestamped line to the transcript. */
    fun appendLine(message: String) {
        if (message.isBlank()) return
        synchronized(lock) {
            val time = timeFormat.format(Date())
            builder.append(time)
                .append("  ")
                .append(message)
                .append('\n')
        }
    }

    /** Counts the lines of the error summary that start with the marker prefix. */
    fun countErrorLines(error: Throwable): Int =
        errorSummary(error).lineSequence().count { it.trimStart().startsWith("") }

    /** The error's trimmed message, or its class name when it has none. */
    fun errorSummary(error: Throwable): String =
        (error.message ?: error.javaClass.simpleName).trim()

    /**
     * Writes the transcript of a failed build, with the error detail, to a
     * log file and returns it, or null if the file couldn't be written.
     */
    fun writeFailureLog(context: Context, error: Throwable): File? {
        val text = buildString {
            append(buildHeader(context, "FAILED"))
            append('\n')
            append("")
            append(errorSummary(error))
            append("")
            synchronized(lock) { append(builder) }
            val cause = error.cause
            if (cause != null) {
                append("")
                append(Log.getStackTraceString(cause))
            }
        }
        return writeLogFile(context, text, true)
    }

    /**
     * Writes the transcript of a successful build to a log file and returns
     * it, or null if the file couldn't be written.
     */
    fun writeSuccessLog(context: Context): File? {
        val text = StringBuilder().append(buildHeader(context, "SUCCESS"))
            .append("")
        synchronized(lock) { text.append(builder) }
        return writeLogFile(context, text.toString(), false)
    }

    private fun buildHeader(context: Context, outcome: String): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
        } catch (e: Exception) {
            "?"
        }
        val took = if (startedAt > 0L) "${(System.currentTimeMillis() - startedAt) / 1000}" + "" else "?"
        return StringBuilder()
            .append("Vantrel build log — ").append(outcome).append('\n')
            .append("Project : ").append(projectName.ifBlank { "(unnamed)" }).append('\n')
            .append("When    : ").append(timeFormat.format(Date()))
            .append("  (took ").append(took).append(")\n")
            .append("Vantrel : ").append(version).append('\n')
            .append("Device  : ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" / Android ").append(Build.VERSION.RELEASE)
            .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            .toString()
    }

    private fun writeLogFile(context: Context, text: String, failed: Boolean): File? {
        return try {
            val dir = logDir(context)
            val stamp = fileNameTime.format(Date(startedAt.takeIf { it > 0L } ?: System.currentTimeMillis()))
            val safeName = projectName.ifBlank { "build" }
                .replace(Regex(""), "-")
                .trim(*charArrayOf()).take(40).ifBlank { "build" }
            val baseName = "${stamp}_${if (failed) "failed" else ""}_$safeName"
            var file = File(dir, "$baseName.log")
            var n = 1
            while (file.exists()) {
                file = File(dir, "$baseName-$n.log")
                n++
            }
            file.writeText(text)
            pruneOldLogs(dir)
            file
        } catch (e: Exception) {
            null
        }
    }

    fun logDir(context: Context): File =
        File(context.filesDir, "build-logs").apply { if (!exists()) mkdirs() }

    /** Newest first. */
    fun listLogs(context: Context): List<Entry> {
        val dir = logDir(context)
        return dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                val parts = file.nameWithoutExtension.split(*charArrayOf(), limit = 3)
                val name = parts.getOrNull(2)?.replace('-', ' ') ?: file.name
                Entry(
                    file = file,
                    label = name,
                    at = file.lastModified(),
                    failed = parts.getOrNull(1) == "failed",
                )
            }
            ?: emptyList()
    }

    fun clearLogs(context: Context) {
        logDir(context).listFiles()?.forEach { it.delete() }
    }

    /** Keeps the folder bounded (newest 20). */
    private fun pruneOldLogs(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        val max = 20
        if (files.size <= max) return
        files.sortedByDescending { it.lastModified() }
            .drop(max)
            .forEach { it.delete() }
    }

    /** A saved log file. */
    data class Entry(
        val file: File,
        val label: String,
        val at: Long,
        val failed: Boolean,
    ) {
        fun formatTimestamp(): String = timeFormat.format(Date(at))
    }
}

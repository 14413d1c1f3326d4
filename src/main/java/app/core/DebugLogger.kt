package app.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dorletec.generator.data.LocalStorageManager
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Global file-based debug logger for the generator.
 *
 * Persists to a rolling plain-text file so users can export and share it
 * after reproducing a bug.
 *
 * Usage:
 *   DebugLogger.d(TAG, "something happened")
 *   DebugLogger.w(TAG, "oops", throwable)
 *   DebugLogger.e(TAG, "critical", throwable)
 *
 * Enable/disable via [start]/[stop] — state is persisted in SharedPreferences
 * and re-applied on next [init]. File location: /files/debug-logs/app.log.
 */
object DebugLogger {

    private const val PREFS_NAME = "debug_logger"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_STARTED_AT = "started_at"
    private const val LOG_DIR = "debug-logs"
    private const val LOG_FILE = "app.log"
    private const val OLD_LOG_FILE = "app.log.1"
    /**
     * Rotation keeps a single older file, so the two files hold at most about 2 MB plus one entry.
     */
    private const val MAX_BYTES = 1_048_576L  // 1 MB before single rotation

    /**
     * Locale.US keeps the timestamp digits ASCII whatever the device locale.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Guards rotation, appends and clearing so entries from different threads don't interleave and
     * a rotation can't run mid-append.
     */
    private val lock = Any()

    @Volatile private var appContext: Context? = null
    @Volatile private var enabled: Boolean = false

    /** Binds the application context and restores the enabled state. Safe to call multiple times. */
    fun init(context: Context) {
        // Later calls keep the first context and do not re-read the stored flag.
        if (appContext != null) return
        appContext = context.applicationContext
        enabled = prefs(context).getBoolean(KEY_ENABLED, false)
    }

    /** True when writes are being persisted to the log file. */
    fun isEnabled(): Boolean = enabled

    /**
     * Start recording and append a STARTED snapshot header documenting the
     * current state + build info.
     */
    fun start(context: Context) {
        // Binding first matters: a first-time init reads the stored flag and would overwrite the
        // true set on the next line.
        init(context)
        enabled = true
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, true)
            .putLong(KEY_STARTED_AT, System.currentTimeMillis())
            .apply()
        writeSnapshot("STARTED")
    }

    /**
     * Stop recording. Appends a closing SNAPSHOT marker and disables writes.
     */
    fun stop(context: Context) {
        init(context)
        // The STOPPED block is forced, so it is written even if recording was already off.
        writeSnapshot("STOPPED")
        enabled = false
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    /** Wall-clock millis when start() was last called, or 0 if never. */
    fun getStartedAt(context: Context): Long =
        prefs(context).getLong(KEY_STARTED_AT, 0L)

    /** Delete the current and the rotated log file on disk. */
    fun clearLogs(context: Context) {
        // Taken so deletion can't run between a rotation and the append that follows it.
        synchronized(lock) {
            val dir = File(context.filesDir, LOG_DIR)
            File(dir, LOG_FILE).delete()
            File(dir, OLD_LOG_FILE).delete()
        }
    }

    /** The current log file; its directory is created if missing. */
    fun getLogFile(context: Context): File {
        val dir = File(context.filesDir, LOG_DIR)
        // A failed mkdirs is ignored, so the returned file may not be creatable.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, LOG_FILE)
    }

    /** Combined size in bytes of the current and the rotated log file. */
    fun getLogSize(context: Context): Long {
        val file = getLogFile(context)
        val old = File(file.parentFile, OLD_LOG_FILE)
        return (if (file.exists()) file.length() else 0L) + (if (old.exists()) old.length() else 0L)
    }

    /**
     * Append a snapshot, then open the system share sheet for the log file.
     * Shows a toast when there is nothing to share or sharing fails.
     */
    fun shareLog(context: Context) {
        try {
            // Runs first so the shared file ends with the current state; skipped if init was never
            // called.
            writeSnapshot("SHARE_REQUESTED")
            val file = getLogFile(context)
            // Only the current file is shared; the rotated app.log.1 is not attached.
            if (file.exists() && file.length() != 0L) {
                // The authority must match a FileProvider entry whose paths cover the debug-logs
                // directory, or this throws and the failure toast is shown.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Brightleaf generator debug log")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Needed because the context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val chooser = Intent.createChooser(intent, context.getString(R.string.debug_log_share_title))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
                return
            }
            Toast.makeText(context, context.getString(R.string.debug_log_empty), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // e.message can be null and is then formatted into the text as-is.
            Toast.makeText(context, context.getString(R.string.debug_log_share_failed, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Write a SNAPSHOT block with current build info + Pro entitlement state.
     * Called by [start], [stop] and [shareLog].
     */
    fun writeSnapshot(marker: String) {
        val ctx = appContext ?: return
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists only from API 28; older devices use the int field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION") pi.versionCode.toString()
            }

            // A failing constructor only drops the Pro state block; the rest of the snapshot is
            // still written.
            val lsm = try {
                LocalStorageManager(ctx)
            } catch (e: Exception) {
                null
            }

            val sb = StringBuilder()
            sb.append("\n========== ").append(marker)
                .append(" @ ").append(synchronized(lock) { dateFormat.format(Date()) }).append(" ==========\n")
            sb.append("Package : ").append(ctx.packageName).append('\n')
            sb.append("Version : ").append(pi.versionName).append(" (").append(versionCode).append(")\n")
            sb.append("Device  : ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            sb.append("Locale  : ").append(java.util.Locale.getDefault().toString()).append('\n')
            if (lsm != null) {
                sb.append("Pro state snapshot:\n")
                sb.append("  hasPremiumAccess     = ").append(lsm.hasPremiumAccess()).append('\n')
                sb.append("  hasUnlimitedApkAccess= ").append(lsm.hasUnlimitedApkAccess()).append('\n')
                sb.append("  hasFreeTrialAccess   = ").append(lsm.hasFreeTrialAccess()).append('\n')
                sb.append("  hasProPlanAccess     = ").append(lsm.hasProPlanAccess()).append('\n')
                sb.append("  hasSpecialPlanAccess = ").append(lsm.hasSpecialPlanAccess()).append('\n')
                sb.append("  hasDodoPro           = ").append(lsm.hasDodoPro()).append('\n')
                sb.append("  dodoProEmail         = ").append(lsm.getDodoProEmail() ?: "<null>").append('\n')
                sb.append("  premiumPurchaseToken = ").append(maskToken(lsm.getPremiumPurchaseToken())).append('\n')
                sb.append("  premiumOrderId       = ").append(lsm.getPremiumOrderId() ?: "<null>").append('\n')
            }
            sb.append("=================================================================\n")
            // Forced so snapshots are recorded even while recording is disabled.
            write("D", "DebugLogger", sb.toString(), null, force = true)
        } catch (e: Exception) {
            // Swallow; logger must never crash the app.
        }
    }

    fun d(tag: String, msg: String) {
        if (!enabled) return
        write("D", tag, msg, null, force = false)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        if (!enabled) return
        write("W", tag, msg, tr, force = false)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (!enabled) return
        write("E", tag, msg, tr, force = false)
    }

    /**
     * Write a debug line bypassing the [enabled] gate.
     */
    fun debugForced(tag: String, msg: String) {
        // Still dropped if init has not bound a context.
        write("D", tag, msg, null, force = true)
    }

    private fun write(level: String, tag: String, msg: String, tr: Throwable?, force: Boolean) {
        // Entries logged before init are silently discarded.
        val ctx = appContext ?: return
        if (!force && !enabled) return
        synchronized(lock) {
            try {
                val dir = File(ctx.filesDir, LOG_DIR).apply { if (!exists()) mkdirs() }
                val file = File(dir, LOG_FILE)
                // Checked before each append, so the file can exceed MAX_BYTES by one entry; if
                // renameTo fails, appends continue on the same file.
                if (file.exists() && file.length() > MAX_BYTES) {
                    val old = File(dir, OLD_LOG_FILE)
                    if (old.exists()) old.delete()
                    file.renameTo(old)
                }
                // Opened and closed per entry, so each line reaches disk before the call returns.
                FileWriter(file, true).use { w ->
                    w.append(dateFormat.format(Date()))
                        .append(' ').append(level).append('/').append(tag)
                        .append(": ").append(msg).append('\n')
                    if (tr != null) w.append(Log.getStackTraceString(tr)).append('\n')
                }
            } catch (e: Exception) {
                // Swallow; logger must never crash the app.
            }
        }
    }

    /** Keeps the first 6 and the last 4 characters of a token and masks the rest. */
    private fun maskToken(token: String?): String {
        if (token.isNullOrEmpty()) return "<null>"
        // Tokens of 10 or fewer characters are fully hidden, since 6 + 4 would reveal them whole.
        // E.g. "abcdef1234567" becomes "abcdef***4567".
        if (token.length <= 10) return "***"
        return token.substring(0, 6) + "***" + token.takeLast(4)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

}

package com.dorletec.generator.cloud

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.core.AccountInfo
import app.core.ApiException2
import app.core.ResourceIds
import app.core.ThemeRes
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.dismissSafely
import com.dorletec.generator.ui.hasLiveWindow
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shared texts and dialogs of the cloud screens. */
object CloudDialogs {

    /**
     * The plan's name as the cloud's plan list labels it; a plan the list lacks shows its id
     * capitalised; a read-only account says so after the name.
     */
    fun describePlan(ctx: Context, info: AccountInfo): String {
        val name = info.plans[info.plan]?.label?.takeIf { it.isNotBlank() }
            ?: info.plan.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        return if (info.readOnly) ctx.getString(ResourceIds.cloud_plan_read_only, name) else name
    }

    /** A dialog builder in the app's dialog theme. */
    fun newDialogBuilder(activity: Activity): AlertDialog.Builder = AlertDialog.Builder(activity, ThemeRes.dialogTheme)

    /** A message with an OK button; nothing is shown once the window is gone. */
    fun showMessage(activity: Activity, title: String?, message: String) {
        if (!hasLiveWindow(activity)) return
        newDialogBuilder(activity).apply { if (title != null) setTitle(title) }
            .setMessage(message)
            .setPositiveButton(activity.getString(ResourceIds.cloud_ok), null)
            .show()
    }

    /** The text shown for a failed cloud call: the cloud's own message, or offline / generic. */
    fun describeError(ctx: Context, e: Throwable): String = when {
        e is ApiException2 && e.isOffline -> ctx.getString(ResourceIds.cloud_err_offline)
        e is ApiException2 && e.message.isNotBlank() -> e.message
        e is IOException -> ctx.getString(ResourceIds.cloud_err_offline)
        else -> ctx.getString(ResourceIds.cloud_err_generic)
    }

    /**
     * Runs [work] off the main thread behind a progress dialog titled [title], then hands its
     * result to [done] on the main thread while the screen is still there.
     */
    fun <T> runWithProgress(activity: AppCompatActivity, title: String, work: () -> T, done: (Result<T>) -> Unit) {
        if (!hasLiveWindow(activity)) return
        val progress = newDialogBuilder(activity)
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                val pad = (24 * activity.resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply { text = title; setPadding(pad / 2, 0, 0, 0) })
            })
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { work() } }
            dismissSafely(progress, activity)
            if (hasLiveWindow(activity)) done(result)
        }
    }

    /** The projects on this phone whose source is present, newest first. */
    fun collectReadyEntries(ctx: Context): List<AppProjectIndex.Entry> =
        AppProjectIndex.buildEntries(LocalStorageManager(ctx).snapshotAllProjects(), emptySet())
            .filter { it.status == AppProjectIndex.Status.READY && it.recordRef != null }

    /** A past time relative to now ("5 minutes ago", "yesterday"). */
    fun formatRelativeTime(timeMs: Long): String =
        DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}

package com.dorletec.generator.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.cloud.CloudProjects
import com.dorletec.generator.cloud.CloudSync
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.ui.AiAppCreationActivity
import com.dorletec.generator.ui.UpdateAppActivity
import app.core.AiSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Data and actions for the "My Apps" screen. Each entry is either an AI
 * session draft (opens in `AiAppCreationActivity`, named after the session or
 * labelled as a draft) or a built project (opens in `UpdateAppActivity` with
 * its mode label, icon and version).
 */
object MyAppsData {

    /** The filters for the list: all, website, zip, HTML, documents. */
    enum class Filter { ALL, WEBSITE, ZIP, HTML, DOCUMENTS }

    /** AI session drafts plus built apps, newest first; blank names dropped. */
    fun load(activity: Activity): List<MyApp> {
        val apps = mutableListOf<MyApp>()

        // AI sessions (drafts).
        val sessions = AiSessionStore.of(activity).getSessions()
        for (s in sessions) {
            // A null or blank session name falls back to the draft label.
            val name = s.name?.takeIf { it.isNotBlank() }
                ?: activity.getString(R.string.label_ai_draft)
            apps += MyApp(name, activity.getString(R.string.label_ai_draft), null,
                R.drawable.ic_ai_draft, null, s.updatedAt,
                { AiSessionStore.of(activity).deleteSession(s.id) },
                R.string.msg_delete_draft_body,
                {
                    activity.startActivity(Intent(activity, AiAppCreationActivity::class.java)
                        .putExtra("resumeSessionId", s.id))
                })
        }
        // Built apps from the local project index, given the AI sessions' package names.
        val draftPackages = sessions.mapNotNull { it.packageName?.trim()?.takeIf { p -> p.isNotEmpty() } }.toSet()
        val entries = AppProjectIndex.buildEntries(LocalStorageManager(activity).snapshotAllProjects(), draftPackages)
        for (e in entries) {
            val kind = UpdateAppActivity.modeLabel(activity, e.mode)
            val iconRes = UpdateAppActivity.modeIconFor(e.mode)
            apps += MyApp(e.name, kind, e.mode, iconRes, e.version, e.updatedAt,
                { deleteBuiltApp(activity, e) }) {
                activity.startActivity(Intent(activity, UpdateAppActivity::class.java)
                    .putExtra("open_package", e.packageName))
            }
        }
        // Larger updatedAt values come first, so the most recently updated drafts and apps lead
        // the list.
        return apps.filter { it.name.isNotBlank() }.sortedByDescending { it.updatedAt }
    }

    /** Deletes a built app by its index entry: its project record, its cloud state and its generated app entries. */
    fun deleteBuiltApp(ctx: Context, e: AppProjectIndex.Entry) {
        val lsm = LocalStorageManager(ctx)
        val r = e.recordRef
        if (r != null) {
            // A kind outside these four deletes no project record, but the sync cancel and cloud
            // state removal below still run.
            when (r.kind) {
                "web" -> lsm.deleteWebProject(r.path)
                "zip" -> lsm.deleteZipProject(r.path)
                "html" -> lsm.deleteSingleHtmlProject(r.path)
                "media" -> lsm.deleteMediaProject(r.path)
            }
            CloudSync.cancelSync(ctx, r.projectId)
            CloudProjects.removeState(ctx, r.projectId)
        }
        // Generated app entries are matched by package name alone, so every entry with that
        // package goes, even when there is no record reference.
        lsm.getGeneratedApps().filter { it.packageName == e.packageName }
            .forEach { lsm.deleteGeneratedApp(it.id) }
    }

    /** Whether a project of [mode] belongs under [filter]. */
    fun matches(filter: Filter, mode: AppProjectIndex.Mode?): Boolean = when (filter) {
        // Drafts have a null mode, so they appear only under ALL.
        Filter.ALL -> true
        // Live development projects are listed under the website filter.
        Filter.WEBSITE -> mode == AppProjectIndex.Mode.WEBSITE ||
            mode == AppProjectIndex.Mode.LIVE_DEV
        // AI studio projects are listed under the zip filter.
        Filter.ZIP -> mode == AppProjectIndex.Mode.ZIP || mode == AppProjectIndex.Mode.AI_STUDIO
        Filter.HTML -> mode == AppProjectIndex.Mode.HTML
        Filter.DOCUMENTS -> mode == AppProjectIndex.Mode.DOCUMENT
    }

    /** The secondary line: kind, version and relative age joined with " · ". */
    fun subtitle(p: MyApp): String {
        val age = DateUtils.getRelativeTimeSpanString(
            p.updatedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        // A null kind or blank version is left out, e.g. kind "Website", version "1.2" gives
        // "Website · v1.2 · 5 minutes ago", and with a blank version "Website · 5 minutes ago".
        return listOfNotNull(p.kind, p.version?.takeIf { it.isNotBlank() }?.let { "v$it" }, age.toString())
            .joinToString(" · ")
    }

    /** The string resource labelling [filter]. */
    fun filterLabelRes(filter: Filter): Int = when (filter) {
        Filter.ALL -> R.string.chip_all
        Filter.WEBSITE -> R.string.chip_website
        Filter.ZIP -> R.string.chip_zip
        Filter.HTML -> R.string.chip_html
        Filter.DOCUMENTS -> R.string.chip_documents
    }

    // ---------- Delete ----------

    /**
     * Asks to confirm deleting [p], runs its delete off the main thread, then,
     * if the activity is still alive, shows a toast and calls [onDeleted].
     */
    fun confirmDelete(activity: AppCompatActivity, p: MyApp, onDeleted: () -> Unit) {
        // Showing a dialog on a finishing or destroyed activity fails, so the request is dropped
        // instead.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity, R.style.DialogTheme)
            .setTitle(activity.getString(R.string.msg_delete_title, p.name))
            .setMessage(activity.getString(p.deleteBody))
            .setPositiveButton(activity.getString(R.string.btn_yes)) { _, _ ->
                activity.lifecycleScope.launch {
                    // Failures from the delete are caught here, so the toast and onDeleted
                    // run only if the delete completed.
                    val result = withContext(Dispatchers.IO) { runCatching { p.delete() } }
                    // The activity may have finished while the delete ran on the IO thread, so
                    // this is checked again before touching the UI.
                    if (result.isSuccess && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity,
                            activity.getString(R.string.msg_delete_done, p.name),
                            Toast.LENGTH_SHORT).show()
                        onDeleted()
                    }
                }
            }
            .setNegativeButton(activity.getString(R.string.btn_no), null)
            .show()
    }

}

/*
 * Rows are built only after the token refresh and project listing succeed: the current ref comes
 * from the stored Supabase URL, and each later row group skips refs already shown. The rows are
 * then rendered as cards in a scrollable dialog. Picking a card dismisses the dialog before
 * running that row's stored callback, and project callbacks launch on the activity's
 * lifecycleScope.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import app.core.OAuthClient
import app.core.ResourceIds
import app.core.SupabaseClient
import com.dorletec.generator.ui.design.Components
import kotlinx.coroutines.launch

/**
 * Builds the Supabase project picker dialog. Lists the user's projects,
 * builds the rows (current / remembered / new / all-others), tags rows for
 * the Current or Remembered status, and routes each tap to the matching
 * [AiAppCreationActivity.selectCurrentProject] / `selectRememberedProject`
 * / `selectOtherProject` handler. The new-project row starts the OAuth
 * create-flow instead. If the projects cannot be loaded, an error dialog
 * is shown.
 */
internal class ProjectSwitcherLoader(
    private val oauth: OAuthClient,
    private val picker: SupabaseClient,
    private val activity: AiAppCreationActivity,
    private val remembered: Pair<String, String>?,
    private val appKey: String
) {

    /**
     * Any exception from either call ends run after the error dialog, so no picker is built.
     */
    suspend fun run() {
        val projects = try {
            // The token is refreshed first, so listProjects is never called if the refresh throws.
            oauth.ensureFreshToken()
            picker.listProjects()
        } catch (e: Exception) {
            // If the exception has no message, "Unknown error" is shown instead.
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(ResourceIds.project_switcher_error_title))
                .setMessage(e.message ?: "Unknown error")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        val currentRef = activity.keyStore.supabaseUrl
            ?.let { Regex("""https://([^.]+)\.supabase\.co""").find(it)?.groupValues?.get(1) }

        val rows = mutableListOf<ProjectSwitcherRow>()
        // If the derived ref is not among the listed projects, there is no Current row, but that
        // ref is still skipped in the loop below.
        val currentProject = currentRef?.let { ref -> projects.firstOrNull { it.ref == ref } }
        if (currentProject != null) {
            // A blank region shows "region: ?", and a blank status gives a null statusTag, so no
            // status is passed.
            rows += ProjectSwitcherRow(
                title = currentProject.name,
                subtitle = "${currentProject.region.ifBlank { "region: ?" }}  ·  ref: ${currentProject.ref}",
                badge = "CURRENT",
                statusTag = currentProject.status.ifBlank { null }
            ) {
                // The click lambda is not suspending, so the suspend handler is launched on the
                // activity's lifecycleScope.
                activity.lifecycleScope.launch {
                    activity.applyProjectMatch(picker, currentProject, appKey)
                }
            }
        }
        // remembered.first is compared as a project ref. It is skipped when it equals currentRef,
        // so one project never gets both badges.
        if (remembered != null && remembered.first != currentRef) {
            val rememberedProject =
                projects.firstOrNull { it.ref == remembered.first }
            if (rememberedProject != null) {
                rows += ProjectSwitcherRow(
                    title = rememberedProject.name,
                    subtitle = activity.getString(
                        ResourceIds.supabase_project_picker_subtitle, rememberedProject.ref
                    ),
                    badge = activity.getString(ResourceIds.project_badge_remembered),
                    statusTag = rememberedProject.status.ifBlank { null }
                ) {
                    activity.lifecycleScope.launch {
                        activity.applyProjectPick(picker, rememberedProject, appKey)
                    }
                }
            } else {
                // Stored ref no longer exists for this user; forget it.
                activity.keyStore.removeAppProject(appKey)
            }
        }
        // The NEW row is always added, even when the list is empty, so the dialog always has at
        // least one card.
        rows += ProjectSwitcherRow(
            title = activity.getString(ResourceIds.engine_supabase_new_project),
            subtitle = activity.getString(ResourceIds.engine_supabase_login),
            badge = "NEW",
            statusTag = null
        ) {
            // Hand off to the OAuth pipeline with the create-mode URI.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("freewebtoapk://supabase-oauth?mode=create"),
                    activity,
                    SupabaseOAuthCallbackActivity::class.java
                )
            )
        }
        // Any remaining projects keep the order returned by listProjects.
        for (p in projects) {
            if (p.ref == currentRef) continue
            if (remembered?.first == p.ref) continue
            rows += ProjectSwitcherRow(
                title = p.name,
                subtitle = "${p.region.ifBlank { "region: ?" }}  ·  ref: ${p.ref}",
                badge = null,
                statusTag = p.status.ifBlank { null }
            ) {
                activity.lifecycleScope.launch {
                    activity.applyListedProjectPick(picker, p, appKey)
                }
            }
        }

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.getString(ResourceIds.engine_supabase_switch))
            .setNegativeButton(activity.getString(ResourceIds.cancel), null)
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            addView(container)
        }
        // The dialog is created before the cards are added, so each card's callback can dismiss
        // it.
        val dialog = builder.setView(scroll).create()
        for (row in rows) {
            container.addView(
                activity.projectPickerCard(row.title, row.subtitle, row.badge, row.statusTag) {
                    // The dialog is dismissed before onPick runs, so any dialog started by a pick
                    // is not stacked on top of the picker.
                    dialog.dismiss()
                    row.onPick()
                }
            )
        }
        dialog.show()
        // This is called after show().
        Components.enableDialogKeyboard(dialog)
    }
}

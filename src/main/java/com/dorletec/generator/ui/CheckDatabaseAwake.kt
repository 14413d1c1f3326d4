/*
 * Runs a database status check through DatabaseStatusChecker with two probes. The first calls
 * databaseAnswers with the anon key on the IO dispatcher. The second reads the project status
 * through picker, and it is passed only for signed-in users. After the check returns, each of the
 * three problem statuses opens its own dialog, and any other status leaves the screen as it is.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import app.core.DatabaseStatusChecker
import app.core.ResourceIds
import app.core.SupabaseClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the database, then, if it's asleep, unreachable, or the project is
 *  gone, explains what's wrong and offers the matching next step.
 *
 *  `picker` is only asked about the project when the user is signed in. */
internal suspend fun AiAppCreationActivity.checkDatabaseAwake(url: String, signedIn: Boolean, anon: String, picker: SupabaseClient, ref: String) {
    // When signedIn is false, null is passed instead of a lambda, so the checker has no way to ask
    // picker about the project.
    val status = DatabaseStatusChecker.check(
        url,
        { base -> withContext(Dispatchers.IO) { databaseAnswers(base, anon) } },
        if (signedIn) { projectRef -> picker.getProjectStatus(projectRef) } else null
    )
    // The check suspends, so the activity may have closed in the meantime; no dialog is built on a
    // finishing or destroyed activity.
    if (isFinishing || isDestroyed) return
    when (status) {
        // Each dialog's "later" button has a null listener, so it only closes the dialog and takes
        // no further action.
        DatabaseStatusChecker.Status.ASLEEP -> AlertDialog.Builder(this)
            .setTitle(ResourceIds.db_offline_title)
            .setMessage(ResourceIds.db_offline_body)
            .setPositiveButton(ResourceIds.db_check_again) { _, _ -> wakeDatabase(ref) }
            .setNegativeButton(ResourceIds.btn_later, null).show()
        DatabaseStatusChecker.Status.UNREACHABLE -> AlertDialog.Builder(this)
            .setTitle(ResourceIds.db_cant_reach_title)
            .setMessage(ResourceIds.db_cant_reach_body)
            .setPositiveButton(ResourceIds.db_capture_cta) { _, _ -> openSupabaseTokenPage() }
            .setNegativeButton(ResourceIds.btn_later, null).show()
        DatabaseStatusChecker.Status.GONE -> AlertDialog.Builder(this)
            .setTitle(ResourceIds.db_deleted_title)
            .setMessage(ResourceIds.db_deleted_body)
            .setPositiveButton(ResourceIds.db_connect_supabase_cta) { _, _ -> showConnectSupabasePrompt() }
            .setNegativeButton(ResourceIds.btn_later, null).show()
        else -> Unit
    }
}

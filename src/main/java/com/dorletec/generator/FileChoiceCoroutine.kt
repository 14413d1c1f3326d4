/*
 * Fetches the remote project list using a client built from the key store, then acts on how many
 * projects come back. With none, it sets a status message. With one, it applies that project
 * directly. With several, it shows a chooser dialog, and the chosen project is applied later in a
 * coroutine on the activity's lifecycle scope. Any exception sets a failure status, and the
 * finally block always clears the running flag.
 */
package com.dorletec.generator

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.core.AiKeyStore
import app.core.SupabaseClient
import app.core.ResourceIds
import kotlinx.coroutines.launch

class FileChoiceCoroutine(
    private val store: AiKeyStore,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val remoteLoader = SupabaseClient(store)
            val projectList = remoteLoader.listProjects()
            if (projectList.isEmpty()) {
                activity.tvRemoteUpdateStatus.text = activity.getString(ResourceIds.noRemoteProjects)
                return
            }
            // The list is known to be non-empty here, so this branch means two or more projects.
            if (projectList.size != 1) {
                // Several projects: let the user pick the one to apply
                val entries = projectList.map { "${it.name} (${it.ref})" }.toTypedArray()
                AlertDialog.Builder(activity).setTitle(activity.getString(ResourceIds.chooseRemoteProject))
                    .setItems(entries) { dialog, which -> onChoiceSelected(activity, remoteLoader, projectList, dialog, which) }
                    .setNegativeButton(activity.getString(ResourceIds.cancel), null)
                    .show()
                return
            }
            activity.applyRemoteProject(remoteLoader, projectList[0])
        } catch (error: Exception) {
            activity.tvRemoteUpdateStatus.text = activity.getString(ResourceIds.remoteUpdateFailed, "list", error.message)
        } finally {
            // This finally block also runs right after the dialog is shown. The flag is therefore
            // already false while the chooser is open and before any chosen project is applied.
            activity.setRemoteUpdateRunning(false)
        }
    }

    companion object {
        fun onChoiceSelected(
            activity: MainActivity,
            remoteLoader: SupabaseClient,
            projectList: List<SupabaseClient.Project>,
            dialog: DialogInterface,
            which: Int
        ) {
            // The dialog entries are mapped from projectList in the same order, so which indexes
            // the tapped project. The click callback is not a coroutine, so the apply is launched
            // on lifecycleScope and is cancelled if the activity is destroyed.
            activity.lifecycleScope.launch { activity.applyRemoteProject(remoteLoader, projectList[which]) }
        }
    }
}

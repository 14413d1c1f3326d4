/*
 * Lets the user choose which local projects go to the cloud. It gathers ready entries off the main
 * thread and drops those whose cloud copy belongs to another account. It then shows a single- or
 * multi-select dialog, whose confirm passes the chosen indexes to deleteSelected. deleteSelected
 * marks phone-only projects as phone-and-cloud, queues a sync for each, shows a count toast and
 * calls onDone.
 */
package com.dorletec.generator.cloud

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.ResourceIds
import com.dorletec.generator.ui.hasLiveWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CloudPickerDialog {
    suspend fun show(activity: AppCompatActivity, onDone: () -> Unit) {
        val account = CloudSession.loadAccount(activity)
        // me is null without a loaded account, so the filter then keeps only entries with no owner
        // or no cloudId.
        val me = account?.userId
        // Leave out projects whose cloud copy belongs to another account.
        val items = withContext(Dispatchers.IO) {
            CloudDialogs.collectReadyEntries(activity)
                .filter {
                    val c = CloudProjects.getState(activity, it.recordRef!!.key)
                    c.owner == null || c.owner == me || c.cloudId == null
                }
        }
        // The activity may have closed during the IO step, so no dialog is shown on a dead window.
        if (!hasLiveWindow(activity)) return
        if (items.isEmpty()) {
            CloudDialogs.showMessage(
                activity,
                activity.getString(ResourceIds.cloudPickerTitle),
                activity.getString(ResourceIds.cloudPickerEmpty),
            )
            return
        }
        val labels = items.map { "${it.name}\n${it.packageName}" }.toTypedArray()
        // projectIds shares indexes with labels, so a dialog row index maps straight to a project
        // key.
        val projectIds = items.map { it.recordRef!!.key }

        // A plan limit of exactly one cloud app gives a single-select list,
        // anything else the multi-select.
        val singleSelect = CloudProjects.getMeJson(activity)?.limits?.apps == 1
        // A row starts checked when its location is anything but PHONE. In multi-select mode this
        // array also holds the live selection.
        val inCloud = BooleanArray(items.size) {
            CloudProjects.getState(activity, projectIds[it]).location != CloudRules.Location.PHONE
        }
        val builder = CloudDialogs.newDialogBuilder(activity).setTitle(
            activity.getString(if (singleSelect) ResourceIds.cloudPickerTitleSingle else ResourceIds.cloudPickerTitle)
        )
        if (singleSelect) {
            // indexOfFirst returns -1 when no project is in the cloud, so no row starts selected
            // and confirm does nothing until one is tapped.
            var selected = inCloud.indexOfFirst { it }  // default: first that's in cloud
            builder.setSingleChoiceItems(labels, selected) { _, which ->
                selected = which
            }.setPositiveButton(activity.getString(ResourceIds.confirm)) { _, _ ->
                if (selected >= 0) {
                    deleteSelected(activity, onDone, projectIds, listOf(selected))
                }
            }.setNeutralButton(activity.getString(ResourceIds.upgrade)) { _, _ ->
                CloudDialogs.openPlansActivity(activity)
            }
        } else {
            builder.setMultiChoiceItems(labels, inCloud) { _, which, checked ->
                inCloud[which] = checked
            }
            .setPositiveButton(activity.getString(ResourceIds.confirm)) { _, _ ->
                deleteSelected(activity, onDone, projectIds, inCloud.indices.filter { inCloud[it] })
            }
        }
        // Cancel has no listener, so onDone is not called.
        builder.setNegativeButton(activity.getString(ResourceIds.cancel), null).show()
    }

    private fun deleteSelected(
        activity: AppCompatActivity,
        onDone: () -> Unit,
        projectIds: List<String>,
        deleteIndices: List<Int>,
    ) {
        // Each element is a row index into projectIds, e.g. 2 picks the third project.
        deleteIndices.forEach { projectId ->
            val p = projectIds[projectId]
            val c = CloudProjects.getState(activity, p)
            // Only PHONE projects change location, but every chosen project gets a sync queued.
            if (c.location == CloudRules.Location.PHONE) {
                CloudProjects.updateState(activity, p) {
                    it.copy(location = CloudRules.Location.PHONE_AND_CLOUD)
                }
            }
            CloudSync.enqueueSync(activity, p)
        }
        if (deleteIndices.isNotEmpty()) {
            Toast.makeText(activity, activity.getString(ResourceIds.cloudPickerDoneCount, deleteIndices.size), Toast.LENGTH_LONG).show()
        }
        onDone()
    }
}

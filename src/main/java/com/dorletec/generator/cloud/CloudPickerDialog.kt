package com.dorletec.generator.cloud

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.ResourceIds
import com.dorletec.generator.ui.hasLiveWindow
import app.core.lx1
import app.core.zi0

object CloudPickerDialog {
    suspend fun show(activity: AppCompatActivity, onDone: () -> Unit) {
        val account = CloudSession.Account.load(activity)
        val me = account?.userId
        // Leave out projects whose cloud copy belongs to another account.
        val items = zi0.g(lx1.b()) {
            CloudDialogs.collectReadyEntries(activity)
                .filter {
                    val c = CloudProjects.get(activity, it.projectRef!!.id)
                    // With no signed-in account, me is null, so only unowned projects or ones with
                    // no cloud id stay.
                    c.owner == null || c.owner == me || c.cloudId == null
                }
        }
        // The window may have died during the background load; no dialog is shown on it then.
        if (!hasLiveWindow(activity)) return
        if (items.isEmpty()) {
            CloudDialogs.showMessage(
                activity,
                activity.getString(ResourceIds.cloudPickerTitle),
                activity.getString(ResourceIds.cloudPickerEmpty),
            )
            return
        }
        val labels = items.map { "${it.label}\n${it.sublabel}" }.toTypedArray()
        val projectIds = items.map { it.projectRef!!.id }

        // A plan limit of exactly one cloud app gives a single-select list,
        // anything else the multi-select.
        val singleSelect = CloudProjects.getMeJson(activity)?.limits?.apps == 1
        val inCloud = BooleanArray(items.size) {
            CloudProjects.get(activity, projectIds[it]).location != CloudRules.Location.PHONE
        }
        val builder = CloudDialogs.newDialogBuilder(activity).w(
            activity.getString(if (singleSelect) ResourceIds.cloudPickerTitleSingle else ResourceIds.cloudPickerTitle)
        )
        if (singleSelect) {
            // This is -1 when no project is in the cloud yet; Confirm then does nothing until a
            // row is tapped.
            var selected = inCloud.indexOfFirst { it }  // default: first that's in cloud
            builder.setSingleChoiceItems(labels, selected) { _, which ->
                selected = which
            }.s(activity.getString(ResourceIds.confirm)) { _, _ ->
                if (selected >= 0) {
                    deleteSelected(activity, onDone, projectIds, listOf(selected))
                }
            }.n(activity.getString(ResourceIds.upgrade)) { _, _ ->
                CloudDialogs.openPlansActivity(activity)
            }
        } else {
            // inCloud doubles as the checked state: taps update it in place, and Confirm takes the
            // indices still true.
            builder.setMultiChoiceItems(labels, inCloud) { _, which, checked ->
                inCloud[which] = checked
            }
            .s(activity.getString(ResourceIds.confirm)) { _, _ ->
                deleteSelected(activity, onDone, projectIds, inCloud.indices.filter { inCloud[it] })
            }
        }
        builder.l(activity.getString(ResourceIds.cancel), null).y()
    }

    private fun deleteSelected(
        activity: AppCompatActivity,
        onDone: () -> Unit,
        projectIds: List<String>,
        deleteIndices: List<Int>,
    ) {
        deleteIndices.forEach { projectId ->
            val p = projectIds[projectId]
            val c = CloudProjects.get(activity, p)
            // Only phone-only projects are switched to PHONE_AND_CLOUD, but every picked project
            // is queued for sync.
            if (c.location == CloudRules.Location.PHONE) {
                CloudProjects.updateState(activity, p) {
                    it.copy(location = CloudRules.Location.PHONE_AND_CLOUD)
                }
            }
            CloudSync2.enqueueSync(activity, p)
        }
        // The toast appears only when something was picked; onDone runs either way.
        if (deleteIndices.isNotEmpty()) {
            Toast.makeText(activity, activity.getString(ResourceIds.cloudPickerDoneCount, deleteIndices.size), Toast.LENGTH_LONG).show()
        }
        onDone()
    }
}

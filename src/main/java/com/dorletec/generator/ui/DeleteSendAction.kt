/*
 * Deletes a single send and stops editing only when that same send is open in the editor, then
 * confirms and reloads history.
 */
package com.dorletec.generator.ui

import app.core.AppMintPushClient
import app.core.ResourceIds

internal suspend fun deleteSendAction(activity: PushNotificationsActivity, send: AppMintPushClient.PushSend) {
    try {
        AppMintPushClient.deleteSend(activity, send.id)
        // Compared by id, so a null editingSend simply skips this step.
        if (activity.editingSend?.id == send.id) {
            activity.stopEditing(true)
        }
        activity.toast(activity.getString(ResourceIds.push_delete_ok))
        activity.loadHistory()
    } catch (e: Exception) {
        activity.toast(e.message ?: activity.getString(ResourceIds.push_delete_failed), true)
    }
}

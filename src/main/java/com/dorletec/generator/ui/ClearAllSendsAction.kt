/*
 * Deletes every send the client lists, one call per send, then closes any open editor, confirms
 * and reloads history.
 */
package com.dorletec.generator.ui

import app.core.AppMintPushClient
import app.core.ResourceIds

internal suspend fun clearAllSendsAction(activity: PushNotificationsActivity) {
    try {
        val sends = AppMintPushClient.listSends(activity)
        // If one delete throws, the loop stops there: earlier deletions stay done and the
        // remaining sends are left in place.
        sends.forEach { AppMintPushClient.deleteSend(activity, it.id) }
        if (activity.editingSend != null) {
            activity.stopEditing(true)
        }
        activity.toast(activity.getString(ResourceIds.push_clear_ok))
        activity.loadHistory()
    } catch (e: Exception) {
        activity.toast(e.message ?: activity.getString(ResourceIds.push_clear_failed), true)
    }
}

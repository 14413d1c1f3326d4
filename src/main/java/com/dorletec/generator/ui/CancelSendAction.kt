/*
 * Cancels one push send through the client, confirms with a toast and reloads the history list.
 */
package com.dorletec.generator.ui

import app.core.AppMintPushClient
import app.core.ResourceIds

internal suspend fun cancelSendAction(activity: PushNotificationsActivity, send: AppMintPushClient.PushSend) {
    try {
        AppMintPushClient.cancelSend(activity, send.id)
        activity.toast(activity.getString(ResourceIds.push_cancel_ok))
        activity.loadHistory()
    } catch (e: Exception) {
        // History is not reloaded on failure, and the exception's own message is shown before the
        // generic text.
        activity.toast(e.message ?: activity.getString(ResourceIds.push_cancel_failed), true)
    }
}

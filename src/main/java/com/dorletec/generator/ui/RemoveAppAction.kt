/*
 * Removes an app by its package name, clears the selection and refreshes the whole screen rather
 * than only the history.
 */
package com.dorletec.generator.ui

import app.core.AppMintPushClient
import app.core.ResourceIds

internal suspend fun removeAppAction(activity: PushNotificationsActivity, app: AppMintPushClient.PushApp) {
    try {
        AppMintPushClient.deleteApp(activity, app.packageName)
        activity.toast(activity.getString(ResourceIds.push_remove_ok))
        // Cleared before refresh() runs, so the refresh sees no selected app.
        activity.selectedApp = null
        activity.refresh()
    } catch (e: Exception) {
        activity.toast(e.message ?: activity.getString(ResourceIds.push_remove_failed), true)
    }
}

/*
 * Deletes an automation through AppMintPushClient, then removes every entry with its id from the
 * activity's list and re-renders.
 */
package com.dorletec.generator.ui

import app.core.AppMintPushClient
import app.core.AppMintPushClient.Automation
import app.core.ResourceIds

/** Deletes [automation] and removes it from the shown list. */
internal suspend fun PushNotificationsActivity.removeAutomation(automation: Automation) {
    try {
        AppMintPushClient.deleteAutomation(this, automation.id)
        // Skipped when the delete throws, so the shown list stays unchanged on failure.
        automations = automations.filter { it.id != automation.id }
        renderAutomations()
        toast(getString(ResourceIds.push_auto_removed))
    } catch (e: Exception) {
        toast(e.message ?: getString(ResourceIds.push_auto_remove_error), true)
    }
}

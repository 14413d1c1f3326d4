package com.dorletec.generator.ui

import android.app.AlertDialog
import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

/**
 * Verifies the webhook target URL + signing secret and saves them. If
 * the check fails, a dialog offers to save the settings anyway.
 */
internal suspend fun addWebhookSaveCoroutine(url: String, secret: String, activity: AiAppCreationActivity, slug: String, enableSwitch: Switch) {
    val v = ApiKeyValidator.sendWebhookTest(url, secret)
    // The function returns right after showing the dialog. Settings are saved only if the user
    // later taps the positive button.
    if (!v.isOk) {
        android.app.AlertDialog.Builder(activity)
            .setTitle(activity.getString(ResourceIds.webhook_check_failed_title))
            .setMessage((v.error ?: activity.getString(ResourceIds.webhook_check_failed)) +
                    activity.getString(ResourceIds.webhook_save_anyway_hint))
            .setPositiveButton(activity.getString(ResourceIds.save_anyway)) { di, i ->
                val label = activity.getString(ResourceIds.webhook_saved_unverified, slug)
                storeWebhookSettings(activity, slug, url, secret, enableSwitch, label)
            }
            .setNegativeButton(activity.getString(ResourceIds.cancel), null).show()
        return
    }
    // The verified path uses an inline message that quotes the slug and the check's detail.
    storeWebhookSettings(activity, slug, url, secret, enableSwitch, "\"$slug\" connected — ${v.detail}")
}

/**
 * Persists the webhook target + secret and the enabled flag, shows the
 * message, deploys the webhook connector functions if the switch is on
 * and returns to the settings.
 */
private fun storeWebhookSettings(activity: AiAppCreationActivity, slug: String, url: String, secret: String, enableSwitch: Switch, message: String) {
    // Both the verified path and the save-anyway button use this, so they store the same fields.
    activity.keyStore.setWebhookTarget(slug, url)
    activity.keyStore.setWebhookSecret(secret)
    activity.keyStore.setWebhookEnabled(enableSwitch.isChecked)
    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show()
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("Webhooks")
    // Settings are shown after saving, whether or not the switch is on.
    activity.showSettings()
}

/*
 * Verifies a Resend API key online. If it passes, the code stores the key, an optional from value
 * and the enable flag, then deploys connector functions when enabled and reopens settings.
 */
package com.dorletec.generator.ui

import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

suspend fun saveResendSettings(activity: AiAppCreationActivity, key: String, fromInput: EditText, enableSwitch: Switch) {
    val validation = ApiKeyValidator.verifyResendKeyOnline(key)
    if (!validation.isOk) {
        Toast.makeText(activity, validation.error ?: activity.getString(ResourceIds.resendVerifyFailed), Toast.LENGTH_LONG).show()
        return
    }
    activity.keyStore.setResendApiKey(key)
    // A blank or whitespace-only field leaves the previously stored from value unchanged instead
    // of clearing it.
    fromInput.text.toString().trim().takeIf { it.isNotEmpty() }?.let { activity.keyStore.setResendFrom(it) }
    activity.keyStore.setResendEnabled(enableSwitch.isChecked)
    Toast.makeText(activity, activity.getString(ResourceIds.resendSaved), Toast.LENGTH_SHORT).show()
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("Resend")
    activity.showSettings()
}

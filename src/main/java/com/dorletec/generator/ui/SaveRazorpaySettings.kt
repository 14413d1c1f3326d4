/*
 * Verifies the Razorpay key id and secret together online, then saves them with the enable flag,
 * confirms using the stored mode and deploys connector functions when the switch is on.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

suspend fun saveRazorpaySettings(activity: AiAppCreationActivity, id: String, secret: String, enableSwitch: Switch) {
    val validation = ApiKeyValidator.verifyRazorpayOnline(id, secret)
    if (!validation.isOk) {
        Toast.makeText(activity, validation.error ?: activity.getString(ResourceIds.razorpayVerifyFailed), Toast.LENGTH_LONG).show()
        return
    }
    activity.keyStore.setRazorpayKeyId(id)
    activity.keyStore.setRazorpayKeySecret(secret)
    activity.keyStore.setRazorpayEnabled(enableSwitch.isChecked)
    // The mode is read from the key store after saving and shown in upper case.
    Toast.makeText(activity, activity.getString(ResourceIds.razorpaySaved, activity.keyStore.razorpayMode.uppercase()), Toast.LENGTH_SHORT).show()
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("Razorpay")
}

/*
 * Checks the Paystack secret key online. If it passes, the code stores both keys and the switch
 * state, confirms using the stored mode, deploys connector functions if enabled and reopens
 * settings.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

suspend fun savePaystackSettings(activity: AiAppCreationActivity, sk: String, pk: String, enableSwitch: Switch) {
    val validation = ApiKeyValidator.verifyApiKeyOnline(sk)
    // On failure nothing is stored, and the validator's error is shown, or a generic message if it
    // has none.
    if (!validation.isOk) {
        Toast.makeText(activity, validation.error ?: activity.getString(ResourceIds.paystackVerifyFailed), Toast.LENGTH_LONG).show()
        return
    }
    activity.keyStore.setPaystackPublicKey(pk)
    activity.keyStore.setPaystackSecretKey(sk)
    activity.keyStore.setPaystackEnabled(enableSwitch.isChecked)
    Toast.makeText(activity, activity.getString(ResourceIds.paystackSaved, activity.keyStore.paystackMode.uppercase()), Toast.LENGTH_SHORT).show()
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("Paystack")
    activity.showSettings()
}

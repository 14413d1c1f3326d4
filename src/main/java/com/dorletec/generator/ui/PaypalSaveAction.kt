/*
 * Verifies a PayPal OAuth client ID and secret online against live or sandbox, and only when that
 * passes stores the credentials, mode and enabled flag, then confirms by toast and returns to
 * settings.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds
import kotlinx.coroutines.CoroutineScope

class PaypalSaveAction(
    private val id: String,
    private val secret: String,
    private val live: Boolean,
    private val owner: AiAppCreationActivity,
    private val enableSwitch: Switch
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = ApiKeyValidator.verifyOAuthClientOnline(id, secret, live)
        // A failed check stores nothing and leaves the screen as it is.
        if (!r.isOk) { Toast.makeText(owner, r.error ?: owner.getString(ResourceIds.paypal_verify_failed), Toast.LENGTH_LONG).show(); return }
        owner.keyStore.setPaypalClientId(id); owner.keyStore.setPaypalClientSecret(secret)
        owner.keyStore.setPaypalLive(live); owner.keyStore.setPaypalEnabled(enableSwitch.isChecked)
        // The mode shown is read from the key store after the new live flag was written.
        Toast.makeText(owner, owner.getString(ResourceIds.paypal_saved, owner.keyStore.paypalMode.uppercase()), Toast.LENGTH_SHORT).show()
        if (enableSwitch.isChecked) owner.deployConnectorFunctions("PayPal"); owner.showSettings()
    }
}

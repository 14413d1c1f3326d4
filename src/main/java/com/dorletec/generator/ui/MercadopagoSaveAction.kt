/*
 * Verifies a Mercado Pago access token, and only when the check passes stores the public key,
 * token and enabled flag, confirms with the current mode in upper case and returns to settings.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.checkMercadoPagoKey
import app.core.ResourceIds
import kotlinx.coroutines.CoroutineScope

class MercadopagoSaveAction(
    private val token: String,
    private val owner: AiAppCreationActivity,
    private val pk: String,
    private val enableSwitch: Switch
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = checkMercadoPagoKey(token)
        // A failed check stores nothing; the checker's error text wins over the generic message.
        if (!r.isOk) { Toast.makeText(owner, r.error ?: owner.getString(ResourceIds.mercadopago_verify_failed), Toast.LENGTH_LONG).show(); return }
        owner.keyStore.setMpPublicKey(pk); owner.keyStore.setMpAccessToken(token)
        owner.keyStore.setMpEnabled(enableSwitch.isChecked)
        Toast.makeText(owner, owner.getString(ResourceIds.mercadopago_saved, owner.keyStore.mpMode.uppercase()), Toast.LENGTH_SHORT).show()
        // Only the deploy call depends on the switch; showSettings always runs.
        if (enableSwitch.isChecked) owner.deployConnectorFunctions("Mercado Pago"); owner.showSettings()
    }
}

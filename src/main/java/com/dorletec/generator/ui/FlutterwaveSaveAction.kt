/*
 * Verifies a Flutterwave secret key, and only when the check passes stores both keys and the
 * enabled flag in the owner's key store, confirms by toast and returns to settings.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.checkFlutterwaveKey
import app.core.ResourceIds
import kotlinx.coroutines.CoroutineScope

class FlutterwaveSaveAction(
    private val sk: String,
    private val owner: AiAppCreationActivity,
    private val pk: String,
    private val enableSwitch: Switch
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = checkFlutterwaveKey(sk)
        // A failed check stores nothing and shows the checker's own error, falling back to the
        // generic text.
        if (!r.isOk) { Toast.makeText(owner, r.error ?: owner.getString(ResourceIds.flutterwave_verify_failed), Toast.LENGTH_LONG).show(); return }
        owner.keyStore.setFlwPublicKey(pk); owner.keyStore.setFlwSecretKey(sk)
        owner.keyStore.setFlwEnabled(enableSwitch.isChecked)
        Toast.makeText(owner, owner.getString(ResourceIds.flutterwave_saved, owner.keyStore.getFlwMode().uppercase()), Toast.LENGTH_SHORT).show()
        // Only the deploy call depends on the switch; showSettings runs either way.
        if (enableSwitch.isChecked) owner.deployConnectorFunctions("Flutterwave"); owner.showSettings()
    }
}

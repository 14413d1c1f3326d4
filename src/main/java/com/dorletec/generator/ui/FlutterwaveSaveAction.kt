package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds
import app.core.dc1

class FlutterwaveSaveAction(
    private val sk: String,
    private val owner: AiAppCreationActivity,
    private val pk: String,
    private val enableSwitch: Switch
) {
    suspend operator fun invoke(dc: dc1) {
        val r = ApiKeyValidator.verifySecretKeyOnline(sk)
        // On failure nothing is stored and showSettings is skipped; the validator's error wins
        // over the generic text.
        if (!r.isOk) { Toast.makeText(owner, r.error ?: owner.getString(ResourceIds.flutterwave_verify_failed), Toast.LENGTH_LONG).show(); return }
        owner.keyStore.flwPublicKey = pk; owner.keyStore.flwSecretKey = sk
        owner.keyStore.flwEnabled = enableSwitch.isChecked
        Toast.makeText(owner, owner.getString(ResourceIds.flutterwave_saved, owner.keyStore.flwMode.uppercase()), Toast.LENGTH_SHORT).show()
        // Only deploying depends on the switch; showSettings runs either way.
        if (enableSwitch.isChecked) owner.deployConnectorFunctions("Flutterwave"); owner.showSettings()
    }
}

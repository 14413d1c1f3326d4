/*
 * Verifies PayFast merchant credentials online for the chosen live or sandbox mode, and only when
 * the check passes stores merchant ID, key, passphrase, mode and enabled flag. A result whose
 * detail equals the fixed unverified message is shown in a dialog that repeats that text, while
 * any other success gets a short toast. Connector deployment follows only when the switch is on,
 * and the settings screen is shown afterwards.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds
import kotlinx.coroutines.CoroutineScope

class PayfastSaveAction(
    private val merchantId: String,
    private val passphrase: String,
    private val live: Boolean,
    private val owner: AiAppCreationActivity,
    private val merchantKey: String,
    private val enableSwitch: Switch
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the merchant ID and passphrase go to the check; the merchant key is stored without
        // being checked here.
        val r = ApiKeyValidator.verifyPayFastOnline(merchantId, passphrase, live)
        if (!r.isOk) { Toast.makeText(owner, r.error ?: owner.getString(ResourceIds.payfast_verify_failed), Toast.LENGTH_LONG).show(); return }
        owner.keyStore.setPayfastMerchantId(merchantId)
        owner.keyStore.setPayfastMerchantKey(merchantKey)
        owner.keyStore.setPayfastPassphrase(passphrase)
        owner.keyStore.setPayfastLive(live)
        owner.keyStore.setPayfastEnabled(enableSwitch.isChecked)
        // When PayFast's API could not be reached, the credentials are saved unverified;
        // that case is shown in a dialog instead of the usual toast.
        if (r.detail == "saved, but NOT verified — PayFast's API is not reachable from this network (they restrict it by region). " +
            "Your first sandbox payment will confirm them; if it never completes, re-check the Merchant ID and that the passphrase matches " +
            "PayFast → Settings → Integration exactly.") {
            // The title shows the stored mode in upper case, read after the new live flag was
            // written.
            AlertDialog.Builder(owner).setTitle(owner.getString(ResourceIds.payfast_saved_unverified_title, owner.keyStore.payfastMode.uppercase()))
                .setMessage(owner.getString(ResourceIds.saved_unverified_message, r.detail))
                .setPositiveButton(owner.getString(ResourceIds.ok), null).show()
        } else {
            Toast.makeText(owner, owner.getString(ResourceIds.payfast_saved, owner.keyStore.payfastMode.uppercase()), Toast.LENGTH_SHORT).show()
        }
        if (enableSwitch.isChecked) owner.deployConnectorFunctions("PayFast"); owner.showSettings()
    }
}

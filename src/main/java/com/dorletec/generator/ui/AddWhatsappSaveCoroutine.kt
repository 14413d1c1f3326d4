/*
 * Checks WhatsApp credentials online; on success it stores token, phone number id and switch
 * state, confirms, and deploys the WhatsApp connector functions when enabled.
 */
package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.ResourceIds

internal suspend fun addWhatsappSaveCoroutine(token: String, pnid: String, activity: AiAppCreationActivity, enableSwitch: Switch) {
    // The phone number id is passed first and the token second, the reverse of this function's
    // parameters.
    val v = ApiKeyValidator.verifyWhatsAppCredentialsOnline(pnid, token)
    if (!v.isOk) {
        Toast.makeText(activity, v.error ?: activity.getString(ResourceIds.whatsapp_check_failed), Toast.LENGTH_LONG).show()
        return
    }
    activity.keyStore.setWhatsappAccessToken(token)
    activity.keyStore.setWhatsappPhoneNumberId(pnid)
    activity.keyStore.setWhatsappEnabled(enableSwitch.isChecked)
    val msg = if (v.detail != null) activity.getString(ResourceIds.whatsapp_connected_detail, v.detail) else activity.getString(ResourceIds.whatsapp_connected)
    // A detail containing "TEMPORARY" gets a long toast, so that message stays on screen longer.
    Toast.makeText(activity, msg, if (v.detail?.contains("TEMPORARY") == true) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    if (enableSwitch.isChecked) activity.deployConnectorFunctions("WhatsApp")
}

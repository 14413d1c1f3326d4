package com.dorletec.generator.ui

import android.app.AlertDialog
import android.widget.TextView
import app.core.AiChatClient
import app.core.AiProvider
import app.core.ResourceIds
import com.dorletec.generator.ui.design.Tokens

/** Verify a BYOK key and persist+switch the chosen provider unless it is rejected. */
suspend fun AiAppCreationActivity.verifyByokKey(
    prov: AiProvider,
    key: String,
    testStatus: TextView,
    dialog: AlertDialog,
) {
    val client = AiChatClient(prov, key)
    when (client.verifyKey()) {
        // An invalid key stores nothing and leaves the provider and dialog as they were, so
        // another key can be tried.
        AiChatClient.KeyCheckResult.INVALID -> {
            testStatus.setTextColor(Tokens.error(this@verifyByokKey))
            testStatus.text = getString(ResourceIds.keyInvalid)
        }
        AiChatClient.KeyCheckResult.VALID -> {
            // Key accepted -> persist + switch provider.
            keyStore.setProviderKey(prov, key)
            // Flag the verified key as validated.
            keyStore.setProviderValidated(prov, true)
            keyStore.setActiveProvider(prov)
            provider = prov
            // Cleared so a model chosen under the earlier provider is not carried over.
            selectedModel = null
            loadModels(key)
            updateProviderUI()
            dialog.dismiss()
            // Only a valid key closes the dialog and returns to settings.
            showSettings()
        }
        AiChatClient.KeyCheckResult.UNVERIFIED -> {
            // The key could not be verified: it is still saved and the provider switched.
            keyStore.setProviderKey(prov, key)
            // Unverified != verified — keep the validated flag OFF.
            keyStore.setProviderValidated(prov, false)
            keyStore.setActiveProvider(prov)
            provider = prov
            selectedModel = null
            loadModels(key)
            updateProviderUI()
            // An unverified key keeps the dialog open and shows this warning instead.
            testStatus.setTextColor(Tokens.warning(this@verifyByokKey))
            testStatus.text = getString(ResourceIds.keyUnverified)
        }
    }
}

package com.dorletec.generator.ui

import android.widget.Switch
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.core.ResourceIds
import app.core.StripeKeyValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Validates a pasted Stripe secret key, stores the mode, keys and
 * account id plus the enabled flag, then (if the backend is ready and
 * the switch is on) deploys the Stripe functions in the background.
 */
internal suspend fun addStripePaymentsCoroutine(
    sk: String,
    activity: AiAppCreationActivity,
    mode: String,
    pk: String,
    enableSwitch: Switch,
) {
    // Nothing is written to the key store until the secret key passes validation, so a failed
    // check leaves any earlier Stripe settings in place.
    val v = StripeKeyValidator.validateSecretKey(sk)
    if (!v.ok) {
        Toast.makeText(activity, v.error ?: activity.getString(ResourceIds.stripe_key_check_failed), Toast.LENGTH_LONG).show()
        return
    }
    activity.keyStore.setStripeMode(mode)
    activity.keyStore.setStripePublishableKey(pk)
    activity.keyStore.setStripeSecretKey(sk)
    activity.keyStore.setStripeAccountId(v.accountId)
    activity.keyStore.setStripeEnabled(enableSwitch.isChecked)
    // The account id may be null; the generic connected message is used then.
    val msg = if (v.accountId != null)
        activity.getString(ResourceIds.stripe_connected_account, v.accountId)
    else activity.getString(ResourceIds.stripe_connected)
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    activity.updateBackendChipState()
    // Deployment needs both a ready Supabase backend and the switch on. It runs on the IO
    // dispatcher, so this function returns without waiting for it.
    if (activity.keyStore.isSupabaseReady() && enableSwitch.isChecked) {
        activity.lifecycleScope.launch(Dispatchers.IO) { setupStripePayments(activity) }
    }
}

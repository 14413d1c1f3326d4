/*
 * Drives the User Messaging Platform consent flow. It refreshes consent information, shows the
 * consent form when the platform requires it, and can optionally show the privacy options form.
 * Once ads may be requested, it initializes AdManager. Callbacks receive true only after that
 * initialization completes, and false otherwise.
 */
package app.core

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

object ConsentManager {

    @Volatile
    private var consentRequested = false

    /**
     * The flag is set before the asynchronous flow starts, so a second call made while the flow
     * runs returns at once. Nothing resets the flag.
     */
    fun requestConsentOnce(activity: Activity) {
        if (consentRequested) return
        if (canRequestAds(activity)) return

        consentRequested = true
        ensureConsent(activity, false) { }
    }

    fun ensureConsent(
        activity: Activity,
        showPrivacyOptionsIfNeeded: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        // When consent already allows ads, the info update and forms are skipped and
        // initialization runs directly.
        if (canRequestAds(activity)) {
            showFormIfAvailable(activity, onDone)
            return
        }

        requestConsentInfo(activity) {
            // The privacy options form appears only if the caller asked for it, ads are still
            // blocked after the update, and the status is REQUIRED.
            if (showPrivacyOptionsIfNeeded && !canRequestAds(activity) && isPrivacyOptionsRequired(activity)) {
                showPrivacyOptionsForm(activity, onDone)
                return@requestConsentInfo
            }
            showFormIfAvailable(activity, onDone)
        }
    }

    fun canRequestAds(context: Context): Boolean =
        UserMessagingPlatform.getConsentInformation(context).canRequestAds()

    fun isPrivacyOptionsRequired(context: Context): Boolean =
        UserMessagingPlatform.getConsentInformation(context)
            .privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun requestConsentInfo(
        activity: Activity,
        onComplete: () -> Unit
    ) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The consent form is loaded only when required, and onComplete runs whether or
                // not the form reports an error.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    logConsentState(it, consentInformation)
                    onComplete()
                }
            },
            {
                it.message
                // A failed update still continues, so onDone is always reached, usually with
                // false.
                onComplete()
            }
        )
    }

    private fun logConsentState(formError: FormError?, consentInformation: ConsentInformation) {
        formError?.message
        consentInformation.canRequestAds()
        consentInformation.privacyOptionsRequirementStatus.toString()
    }

    private fun showFormIfAvailable(
        activity: Activity,
        onDone: (Boolean) -> Unit
    ) {
        if (canRequestAds(activity)) {
            AdManager.initialize(activity) { onDone(true) }
        } else {
            onDone(false)
        }
    }

    private fun showPrivacyOptionsForm(
        activity: Activity,
        onDone: (Boolean) -> Unit
    ) {
        // A finishing or destroyed activity can't host the form, so the flow goes straight to the
        // result.
        if (activity.isFinishing || activity.isDestroyed) {
            showFormIfAvailable(activity, onDone)
            return
        }

        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            formError?.message
            showFormIfAvailable(activity, onDone)
        }
    }
}

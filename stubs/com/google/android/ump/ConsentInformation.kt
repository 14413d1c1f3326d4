// Stand-in for the Google User Messaging Platform SDK (user-messaging-platform), not served by Maven Central:
// com.google.android.ump.ConsentInformation. Consent is "not required": ads can be requested,
// privacy options are NOT_REQUIRED, and an info update succeeds at once.
package com.google.android.ump

import android.app.Activity

class ConsentInformation internal constructor() {
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus =
        PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds(): Boolean = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener
    ) {
        onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
    }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}

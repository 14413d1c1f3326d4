// Stand-in for the Google User Messaging Platform SDK (user-messaging-platform), not served by Maven Central:
// com.google.android.ump.ConsentForm, only for its dismissal listener type.
package com.google.android.ump

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

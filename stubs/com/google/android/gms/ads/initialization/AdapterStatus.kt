// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.initialization.AdapterStatus. Never instantiated by the stand-in
// (it reports no adapters); callers read the state and description.
package com.google.android.gms.ads.initialization

interface AdapterStatus {
    val initializationState: State
    val description: String?

    enum class State { NOT_READY, READY }
}

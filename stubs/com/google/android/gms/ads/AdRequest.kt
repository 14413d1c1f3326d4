// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.AdRequest. Carries nothing; loads here never go to the network.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

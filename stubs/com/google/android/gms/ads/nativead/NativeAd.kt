// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.nativead.NativeAd. Placeholder texts, no icon, media, rating or
// price; destroy() does nothing.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

class NativeAd internal constructor() {
    val headline: String? = "Test ad"
    val body: String? = "Placeholder native ad body"
    val advertiser: String? = "Test advertiser"
    val callToAction: String? = "Open"
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    val starRating: Double? = null
    val price: String? = null

    fun destroy() {}

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

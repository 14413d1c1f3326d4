// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.nativead.NativeAdView. A plain FrameLayout; asset-view registrations
// and the bound ad are accepted and ignored (no click or impression tracking).
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context) : FrameLayout(context) {
    fun setHeadlineView(view: View?) {}
    fun setBodyView(view: View?) {}
    fun setAdvertiserView(view: View?) {}
    fun setCallToActionView(view: View?) {}
    fun setIconView(view: View?) {}
    fun setMediaView(view: MediaView?) {}
    fun setStarRatingView(view: View?) {}
    fun setPriceView(view: View?) {}
    fun setNativeAd(nativeAd: NativeAd) {}
}

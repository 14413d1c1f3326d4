// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.MediaContent. The stand-in NativeAd has no media, so nothing
// implements it; it only types NativeAd.mediaContent and MediaView.setMediaContent.
package com.google.android.gms.ads

interface MediaContent

// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.LoadAdError. Only named in load-failure callbacks, which the
// stand-in never invokes.
package com.google.android.gms.ads

class LoadAdError : AdError()

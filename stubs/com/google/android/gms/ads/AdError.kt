// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.AdError. Callers only name the type in failure callbacks, which the
// stand-in never invokes.
package com.google.android.gms.ads

open class AdError

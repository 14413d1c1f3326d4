// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.MobileAds. initialize() completes at once with no adapters.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(object : InitializationStatus {
            override val adapterStatusMap: Map<String, AdapterStatus> = emptyMap()
        })
    }
}

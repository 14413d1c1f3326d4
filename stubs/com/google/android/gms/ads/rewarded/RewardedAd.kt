// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.rewarded.RewardedAd. load() delivers an ad at once; show() reports
// showed, grants the reward, then reports dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        onUserEarnedRewardListener.onUserEarnedReward(RewardItem())
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: RewardedAdLoadCallback) {
            loadCallback.onAdLoaded(RewardedAd())
        }
    }
}

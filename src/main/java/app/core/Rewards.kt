package app.core

import android.app.Activity
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Earning diamonds with a rewarded ad, and the no-ad route when no ad can be shown. */
object Rewards {

    /**
     * Shows the rewarded ad; once it is watched to the reward and closed, the backend records the
     * earn for [adUnitId]. An ad that fails or is closed early earns nothing.
     */
    suspend fun earnWithAd(activity: Activity, adUnitId: String): EarnResult {
        val rewarded = suspendCancellableCoroutine<Boolean> { cont ->
            var got = false
            AdManager.requestRewardedAd(
                activity,
                onRewarded = { got = true },
                onFailed = { if (cont.isActive) cont.resume(false) },
                onDismissed = { if (cont.isActive) cont.resume(got) },
                continueIfUnavailable = false,
            )
        }
        if (!rewarded) return EarnResult.EarnFailed("ad_not_completed", ErrorKind.OTHER)
        return withContext(Dispatchers.IO) { earnReward(activity, adUnitId) }
    }

    /** Asks the backend for an unlock without an ad ([event] says why no ad was shown). */
    suspend fun requestNoAd(activity: Activity, event: String): NoAdResult =
        withContext(Dispatchers.IO) { claimWithDelay(activity, event) }
}

package app.core

import android.app.Activity

/**
 * Shows the sheet and acts on the answer: a watch request earns with an ad, a failed prompt
 * asks for the no-ad route and, when that is denied, lets the user pick watch (which shows
 * the sheet again), remove ads or dismiss. [onResult] gets the last earn result, or null
 * when no ad was watched.
 */
suspend fun runConsentFlow(
    activity: Activity,
    onResult: (EarnResult?) -> Unit
) {
    val helper = ConsentDialogHelper(activity)
    var result: EarnResult? = null

    while (true) {
        // Reset on every pass. Only a WATCH choice after a denied no-ad request loops back to the
        // sheet.
        var retry = false
        when (val first = helper.askSheet("sheet")) {
            is PromptOpenLink -> {
                // watch the ad and report how it went
                val earned = Rewards.earnWithAd(activity, first.adUnitId)
                // Overwritten on each watch, so onResult sees only the latest earn result.
                result = earned
                when (earned) {
                    is EarnResult.Earned -> helper.rewardEarned(earned.reward)
                    is EarnResult.CapReached -> helper.showCapReached(earned.limit)
                    is EarnResult.EarnFailed -> helper.showEarnFailed(earned.code, earned.message)
                }
            }
            PromptSkipped -> helper.onSkipped()
            PromptDismissed -> helper.onDismissed()
            is PromptFailed -> {
                when (val consent = Rewards.requestNoAd(activity, first.detail)) {
                    is NoAdResult.Granted -> helper.grantNoAd(consent.grant)
                    is NoAdResult.Denied ->
                        // Watch shows the sheet again; Remove Ads and Dismiss end the flow
                        when (helper.awaitConsentChoice(canRequestAds = false)) {
                            ConsentChoice.WATCH -> retry = true
                            ConsentChoice.REMOVE_ADS -> helper.openRemoveAds()
                            ConsentChoice.DISMISS -> Unit
                        }
                }
            }
        }
        if (!retry) break
    }

    // Called once after the loop, with null if no pass reached the watch branch.
    onResult(result)
}

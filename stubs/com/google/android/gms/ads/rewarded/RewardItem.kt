// Stand-in for the Google Mobile Ads SDK (play-services-ads), not served by Maven Central:
// com.google.android.gms.ads.rewarded.RewardItem, handed to OnUserEarnedRewardListener. Callers
// read none of its fields.
package com.google.android.gms.ads.rewarded

class RewardItem internal constructor()

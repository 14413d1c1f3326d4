package app.core

import android.content.Context
import kotlinx.coroutines.withTimeout

suspend fun claimWithDelay(
  context: Context,
  event: String,
): NoAdResult {
  // Wait up to 10 seconds for the pending job before asking for the reward.
  DiamondCounter.currentJob()?.let { job -> withTimeout(10000L) { job.join() } }
  // If the job runs past 10 seconds, withTimeout throws and no reward is requested.
  val result = DiamondCounter.getClient(context).requestNoAd(event)
  if (result is NoAdResult.Granted) {
    DiamondCounter.showResult(context, coins = result.coins(), message = result.message())
  }
  return result
}

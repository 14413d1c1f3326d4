/*
 * Asks the client to earn a reward for a label; only an Earned result is shown and logged as an
 * "earn" entry, other results return untouched.
 */
package app.core

import android.content.Context

suspend fun earnReward(
  context: Context,
  label: String,
): EarnResult {
  val result = DiamondCounter.getClient(context).earnReward(label)
  if (result is EarnResult.Earned) {
    DiamondCounter.showResult(
      context,
      coins = result.coins(),
      free = result.free(),
      message = result.message()
    )
    DiamondCounter.recordEvent(context, LogEntry("earn", null, System.currentTimeMillis()))
  }
  return result
}

/*
 * Asks the client to refund an id with a reason; on success it shows the returned coins and logs a
 * "refund" entry under the scope.
 */
package app.core

import android.content.Context

suspend fun refundCoins(
  context: Context?,
  scope: String,
  id: String,
  reason: String,
) {
  runCatching {
    DiamondCounter.getClient(context!!).refund(id, reason)
  }.onSuccess { coins ->
    DiamondCounter.showResult(context!!, coins = coins)
    DiamondCounter.recordEvent(context!!, LogEntry("refund", scope, System.currentTimeMillis()))
  }.onFailure { it.message }
}

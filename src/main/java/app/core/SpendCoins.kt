/*
 * Spends coins for a label under a fresh random UUID on each call, and the kind of outcome decides
 * what is shown and logged before the result is returned.
 */
package app.core

import android.content.Context
import java.util.UUID

suspend fun spendCoins(
  context: Context,
  label: String,
): SpendResult {
  val client = DiamondCounter.getClient(context)
  val result = client.spend(label, UUID.randomUUID().toString())
  // Spent shows coins and message, Insufficient shows only the balance, and SpendFailed changes
  // nothing.
  when (result) {
    is SpendResult.Spent -> {
      DiamondCounter.showResult(context, coins = result.coins(), message = result.message())
      // A repeated spend is not logged again.
      if (!result.duplicate()) DiamondCounter.recordEvent(
        context,
        LogEntry("spend", label, System.currentTimeMillis())
      )
    }

    is SpendResult.Insufficient -> DiamondCounter.showResult(context, coins = result.coins())
    is SpendResult.SpendFailed -> Unit
  }
  return result
}

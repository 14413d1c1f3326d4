/*
 * Fetches the current diamond state and caches it locally; any failure in the fetch yields null
 * and leaves the stored values unchanged.
 */
package app.core

import android.content.Context

suspend fun fetchDailyQuota(context: Context): DiamondState? {
  val state = runCatching { DiamondCounter.getClient(context).fetchState() }.onFailure {
    it.message
  }.getOrNull()
  if (state != null) {
    // The free-per-day limit goes into prefs on its own, apart from the saveState call.
    DiamondCounter.getPrefs(context).edit().putInt("free_per_day", state.freePerDay()).apply()
    DiamondCounter.saveState(
      context,
      state.coins(),
      state.freeRemaining(),
      state.coinsSpent(),
      state.message()
    )
  }
  return state
}

package app.core

import android.content.Context

/** Unlocks earned through the ad sheet, per unlock key, kept for the rest of the day. */
class ConsentStorage(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("consent_gate", Context.MODE_PRIVATE)

    private fun today(): Long = System.currentTimeMillis() / 86_400_000L

    fun isUnlockedToday(key: String): Boolean = prefs.getLong("unlocked_$key", -1L) == today()

    fun markUnlocked(key: String) { prefs.edit().putLong("unlocked_$key", today()).apply() }
}

/**
 * Gate of a feature behind a rewarded ad: [premium] users and features unlocked earlier today
 * pass without an ad; otherwise the sheet runs (watch → earn; no ad → the no-ad route).
 * [alwaysAsk] ignores an earlier unlock of the day.
 */
class ConsentGate(
    private val premium: Boolean,
    private val alwaysAsk: Boolean,
    private val storage: ConsentStorage,
    private val helper: ConsentDialogHelper,
) {
    suspend fun evaluate(unlockKey: String): GateOutcome {
        if (premium || (!alwaysAsk && storage.isUnlockedToday(unlockKey))) return GateOutcome.FREE_NO_AD
        var outcome = GateOutcome.STOPPED
        runConsentFlow(helper.activity) { earned -> if (earned is EarnResult.Earned) outcome = GateOutcome.EARNED }
        if (outcome == GateOutcome.STOPPED && lastNoAdGranted) outcome = GateOutcome.FREE_NO_AD
        if (outcome != GateOutcome.STOPPED) storage.markUnlocked(unlockKey)
        return outcome
    }

    /** Runs [evaluate]; an unlock hands [onGranted] the outcome's name (earned, free_no_ad). */
    suspend fun evaluateWithCallback(unlockKey: String, onGranted: (String) -> Unit): Boolean {
        val outcome = evaluate(unlockKey)
        if (outcome == GateOutcome.STOPPED) return false
        onGranted(outcome.name.lowercase())
        return true
    }

    private val lastNoAdGranted: Boolean get() = helper.noAdGranted
}

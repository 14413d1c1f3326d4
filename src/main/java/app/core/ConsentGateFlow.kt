package app.core

import android.app.Activity

/**
 * Runs the consent gate for [unlockKey] and calls [onUnlocked] when it ends with
 * EARNED or FREE_NO_AD; a STOPPED gate does nothing.
 */
suspend fun consentGateFlow(activity: Activity, unlockKey: String, onUnlocked: () -> Unit) {
    val gate = ConsentGate(
        false,
        false,
        storage = ConsentStorage(activity),
        helper = ConsentDialogHelper(activity)
    )
    when (gate.evaluate(unlockKey)) {
        GateOutcome.EARNED, GateOutcome.FREE_NO_AD -> onUnlocked()
        // STOPPED leaves the feature locked, so onUnlocked is never called.
        GateOutcome.STOPPED -> Unit
    }
}

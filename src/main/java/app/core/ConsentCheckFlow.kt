package app.core

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the consent gate for [unlockKey]. The string the gate hands back goes to [onResult]
 * at most once, guarded by [completed]. Runs [onDenied], if given, when the gate returns false.
 */
suspend fun checkConsent(
    activity: Activity,
    unlockKey: String,
    onDenied: (() -> Unit)?,
    completed: AtomicBoolean,
    onResult: (String) -> Unit
) {
    val gate = ConsentGate(
        false,
        false,
        storage = ConsentStorage(activity),
        helper = ConsentDialogHelper(activity)
    )
    val granted = gate.evaluateWithCallback(unlockKey) { consent ->
        completeOnce(completed, onResult, consent)
    }
    // onDenied runs whether or not onResult already ran.
    if (!granted) onDenied?.invoke()
}

/** Calls [onResult] only for the first completion. */
internal inline fun completeOnce(
    completed: AtomicBoolean,
    onResult: (String) -> Unit,
    consent: String,
) {
    // compareAndSet lets only the first caller through, so a repeated or racing callback never
    // reports twice.
    if (completed.compareAndSet(false, true)) onResult(consent)
}

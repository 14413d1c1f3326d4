/*
 * Runnable that, if run while neither the completed nor the timedOut flag is set, ends the prompt
 * continuation with a no_fill PromptFailed through ConsentDialogHelper.finish. It only reads those
 * flags and never sets timedOut itself.
 */
package app.core

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class AdTimeoutRunnable(
    private val completed: AtomicBoolean,
    private val timedOut: AtomicBoolean,
    private val helper: ConsentDialogHelper,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val continuation: CancellableContinuation<PromptResult>
) : Runnable {
    override fun run() {
        if (!completed.get() && !timedOut.get()) {
            val dnsResult = AdManager.getDnsProbeResult()
            // A null probe result adds nothing; a result of "x" makes the detail end in " | last:
            // x".
            val dnsInfo = if (dnsResult == null) "" else " | last: $dnsResult"
            ConsentDialogHelper.finish(
                completed,
                helper,
                dialogRef,
                continuation,
                PromptFailed(
                    reason = "no_fill",
                    detail = "timeout: no answer from AdMob in 18 s" + dnsInfo
                )
            )
        }
    }
}

/*
 * Runnable that ends the prompt continuation with PromptDismissed by handing its completed flag,
 * dialog holder and continuation to ConsentDialogHelper.finish, with no check of its own first.
 */
package app.core

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class CompleteRunnable(
    private val completed: AtomicBoolean,
    private val helper: ConsentDialogHelper,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val continuation: CancellableContinuation<PromptResult>
) : Runnable {
    override fun run() {
        ConsentDialogHelper.finish(completed, helper, dialogRef, continuation, PromptDismissed)
    }
}

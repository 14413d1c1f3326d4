/*
 * Cancel-button listener that LoadingDialogRunnable attaches to the loading dialog. It ends the
 * prompt continuation with PromptSkipped by handing its completed flag, dialog holder and
 * continuation to ConsentDialogHelper.finish.
 */
package app.core

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class CancelLoadClickListener(
    private val completed: AtomicBoolean,
    private val helper: ConsentDialogHelper,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val continuation: CancellableContinuation<PromptResult>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ConsentDialogHelper.finish(completed, helper, dialogRef, continuation, PromptSkipped)
    }
}

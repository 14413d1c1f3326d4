/*
 * Cancel listener that reports cancelling the choice dialog as ConsentChoice.DISMISS through
 * ConsentDialogHelper.resumeChoice.
 */
package app.core

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

class DismissCancelListener(
    private val continuation: CancellableContinuation<ConsentChoice>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        ConsentDialogHelper.resumeChoice(continuation, ConsentChoice.DISMISS)
    }
}

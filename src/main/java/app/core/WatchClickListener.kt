/*
 * Button listener that reports ConsentChoice.WATCH by passing it to
 * ConsentDialogHelper.resumeChoice with the waiting continuation.
 */
package app.core

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

class WatchClickListener(
    private val continuation: CancellableContinuation<ConsentChoice>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ConsentDialogHelper.resumeChoice(continuation, ConsentChoice.WATCH)
    }
}

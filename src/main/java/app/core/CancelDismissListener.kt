/*
 * Cancel listener that resumes a Boolean continuation with false, skipping the resume once it has
 * completed or been cancelled.
 */
package app.core

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CancelDismissListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        if (continuation.isActive) continuation.resume(false)
    }
}

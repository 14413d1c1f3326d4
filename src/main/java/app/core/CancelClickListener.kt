/*
 * Button listener that resumes a Boolean continuation with false, skipping the resume once it has
 * completed or been cancelled.
 */
package app.core

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CancelClickListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (continuation.isActive) continuation.resume(false)
    }
}

/*
 * Button listener that reports ConsentChoice.REMOVE_ADS by passing it to
 * ConsentDialogHelper.resumeChoice with the waiting continuation.
 */
package app.core

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

class RemoveAdsClickListener(
    private val continuation: CancellableContinuation<ConsentChoice>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ConsentDialogHelper.resumeChoice(continuation, ConsentChoice.REMOVE_ADS)
    }
}

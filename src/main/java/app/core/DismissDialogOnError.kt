/*
 * Throwable callback that dismisses its dialog only when it is showing and the helper's dialog is
 * alive, ignoring the throwable.
 */
package app.core

import androidx.appcompat.app.AlertDialog

class DismissDialogOnError(
    private val dialog: AlertDialog,
    private val helper: ConsentDialogHelper
) : (Throwable?) -> Unit {
    fun dismissIfShowing(e: Throwable?) {
        if (dialog.isShowing && ConsentDialogHelper.isDialogAlive(helper)) dialog.dismiss()
    }

    override fun invoke(p1: Throwable?) {
        dismissIfShowing(p1)
    }
}

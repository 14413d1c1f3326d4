/*
 * Throwable callback that ignores its argument and dismisses the dialog only if it is showing and
 * the helper's dialog is alive.
 */
package app.core

import androidx.appcompat.app.AlertDialog

class DismissDialogOnThrowable(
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

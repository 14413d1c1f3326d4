/*
 * Builds the loading dialog as a horizontal row holding a spinner and a generating-ad label. Its
 * cancel button is a CancelLoadClickListener sharing this runnable's completed flag, dialog holder
 * and continuation. The shown dialog is written into dialogRef, so anything holding that reference
 * can reach it later.
 */
package app.core

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Shows a progress dialog with a cancel button unless the flow has already finished. */
class LoadingDialogRunnable(
    private val completed: AtomicBoolean,
    private val helper: ConsentDialogHelper,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val continuation: CancellableContinuation<PromptResult>
) : Runnable {
    override fun run() {
        // No dialog is built once the prompt has finished or the helper's dialog is no longer
        // alive, so nothing pops up over a flow that has already ended.
        if (!completed.get() && ConsentDialogHelper.isDialogAlive(helper)) {
            val activity = helper.activity
            val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(Space.xl, Space.xl, Space.xl, Space.md)
            row.addView(ProgressBar(activity))
            val label = TextView(activity)
            label.text = activity.getString(R.string.generating_ad)
            AppType.apply(label, AppType.Role.Body, Tokens.onSurface(activity))
            label.setPadding(Space.lg, 0, 0, 0)
            row.addView(label)
            // With setCancelable(false), back presses and outside taps do not close the dialog,
            // which leaves the cancel button as the user's only way out.
            val dialog = builder
                .setView(row)
                .setNegativeButton(
                    android.R.string.cancel,
                    CancelLoadClickListener(completed, helper, dialogRef, continuation)
                )
                .setCancelable(false)
                .show()
            // dialogRef is set only after show() returns, and it keeps its previous value when the
            // guard above skips building.
            dialogRef.element = dialog
        }
    }
}

/*
 * Function object that takes the consent answer and picks how the prompt goes on. A usable grant
 * starts the SDK check, and a refusal shows a toast and fails the prompt. invoke forwards to
 * onConsentResult so the object fits a (Boolean) -> Unit parameter.
 */
package app.core

import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.design.DsToast
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ConsentResultCallback(
    private val completed: AtomicBoolean,
    private val helper: ConsentDialogHelper,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val continuation: CancellableContinuation<PromptResult>,
    private val timedOut: AtomicBoolean
) : (Boolean) -> Unit {
    fun onConsentResult(granted: Boolean) {
        // A grant goes on to the SDK check only while the prompt is unfinished and the helper's
        // dialog is alive, and the timedOut flag is passed along with it.
        if (granted && !completed.get() && ConsentDialogHelper.isDialogAlive(helper)) {
            ConsentDialogHelper.launchSdkCheck(helper, completed, dialogRef, continuation, timedOut)
        } else if (!granted) {
            DsToast.show(helper.activity, helper.activity.getString(R.string.ads_unavailable))
            // The detail reads, for example, "consent: canRequestAds=false, privacy options
            // required" when ConsentManager reports privacy options as required.
            ConsentDialogHelper.finish(
                completed, helper, dialogRef, continuation,
                PromptFailed(
                    reason = "consent_blocked",
                    detail = "consent: canRequestAds=false, privacy options " +
                        if (ConsentManager.isPrivacyOptionsRequired(helper.activity)) "required" else "not required"
                )
            )
        } else {
            // Reached only when consent was granted but the prompt already completed or the dialog
            // is gone, so the prompt ends as skipped rather than failed.
            ConsentDialogHelper.finish(completed, helper, dialogRef, continuation, PromptSkipped)
        }
    }

    override fun invoke(p1: Boolean) {
        onConsentResult(p1)
    }
}

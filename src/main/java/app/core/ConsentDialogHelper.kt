package app.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ui.PricingActivity
import com.dorletec.generator.ui.design.DsToast
import com.dorletec.generator.ui.hasLiveWindow
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The rewarded-ad sheet of [activity]: asks to watch a short ad, checks consent, waits for the ad
 * (18 s at most) and reports how it went; shows the outcome of earns and no-ad unlocks, and the
 * choice offered when no ad can be shown.
 */
class ConsentDialogHelper(val activity: Activity) {

    /**
     * Shows the sheet for [event]: "Watch" checks consent and waits for an ad ([PromptOpenLink]
     * when one is ready, [PromptFailed] when none), "Not now" skips, closing it dismisses.
     */
    suspend fun askSheet(event: String): PromptResult = suspendCancellableCoroutine { cont ->
        val completed = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        if (!isDialogAlive(this)) { finish(completed, this, dialogRef, cont, PromptDismissed); return@suspendCancellableCoroutine }
        AlertDialog.Builder(activity, R.style.DialogTheme)
            .setTitle(activity.getString(R.string.ad_sheet_title))
            .setMessage(activity.getString(R.string.ad_sheet_message))
            .setPositiveButton(activity.getString(R.string.ad_sheet_watch)) { _, _ ->
                // Consent is checked first; the answer goes on to the SDK check or ends the sheet.
                val callback = ConsentResultCallback(completed, this, dialogRef, cont, timedOut)
                ConsentManager.ensureConsent(activity, true) { callback(ConsentManager.canRequestAds(activity)) }
            }
            .setNegativeButton(activity.getString(R.string.ad_sheet_not_now)) { _, _ ->
                finish(completed, this, dialogRef, cont, PromptSkipped)
            }
            .setOnCancelListener { CompleteRunnable(completed, this, dialogRef, cont).run() }
            .show()
    }

    /** The ad was watched: the new balance is shown. */
    fun rewardEarned(reward: Int) = toast(activity.getString(R.string.ad_reward_earned, reward))

    fun showCapReached(limit: Int) = message(activity.getString(R.string.ad_cap_reached, limit))

    fun showEarnFailed(code: String, message: String) = message(activity.getString(R.string.ad_earn_failed, message, code))

    fun onSkipped() = Unit

    fun onDismissed() = Unit

    /** Whether this sheet granted an unlock without an ad. */
    var noAdGranted = false
        private set

    /** The unlock came without an ad. */
    fun grantNoAd(grant: Int) {
        noAdGranted = true
        toast(activity.getString(R.string.ad_no_ad_granted, grant))
    }

    /**
     * No ad could be shown and no free unlock was granted: watch (again), remove ads, or dismiss.
     * Without a live window the answer is DISMISS.
     */
    suspend fun awaitConsentChoice(canRequestAds: Boolean): ConsentChoice = suspendCancellableCoroutine { cont ->
        if (!isDialogAlive(this)) { resumeChoice(cont, ConsentChoice.DISMISS); return@suspendCancellableCoroutine }
        AlertDialog.Builder(activity, R.style.DialogTheme)
            .setTitle(activity.getString(R.string.ad_choice_title))
            .setMessage(activity.getString(if (canRequestAds) R.string.ad_choice_message else R.string.ad_choice_message_blocked))
            .setPositiveButton(activity.getString(R.string.ad_choice_watch), WatchClickListener(cont))
            .setNeutralButton(activity.getString(R.string.ad_choice_remove_ads), RemoveAdsClickListener(cont))
            .setNegativeButton(activity.getString(R.string.ad_choice_dismiss), DismissClickListener(cont))
            .setOnCancelListener(DismissCancelListener(cont))
            .show()
    }

    /** Opens the plans, where ads can be removed. */
    fun openRemoveAds() {
        activity.startActivity(Intent(activity, PricingActivity::class.java))
    }

    private fun toast(text: String) { if (isDialogAlive(this)) DsToast.show(activity, text) }

    private fun message(text: String) {
        if (!isDialogAlive(this)) return
        AlertDialog.Builder(activity, R.style.DialogTheme).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        /** Seconds the sheet waits for an ad before it gives up. */
        const val AD_TIMEOUT_MS = 18_000L

        private val main = Handler(Looper.getMainLooper())

        /** The helper's activity can still show dialogs. */
        fun isDialogAlive(helper: ConsentDialogHelper): Boolean = hasLiveWindow(helper.activity)

        /**
         * Ends the sheet with [result] once: the first caller closes the dialog in [dialogRef]
         * and resumes [continuation]; later callers do nothing.
         */
        fun finish(
            completed: AtomicBoolean,
            helper: ConsentDialogHelper,
            dialogRef: Ref.ObjectRef<AlertDialog?>,
            continuation: CancellableContinuation<PromptResult>,
            result: PromptResult,
        ) {
            if (!completed.compareAndSet(false, true)) return
            dialogRef.element?.let { if (it.isShowing && isDialogAlive(helper)) it.dismiss() }
            dialogRef.element = null
            if (continuation.isActive) continuation.resume(result)
        }

        /**
         * Consent allows ads: shows the waiting dialog and loads the rewarded ad; a ready ad ends
         * the sheet with [PromptOpenLink], a failed load or the 18 s timeout with [PromptFailed].
         */
        fun launchSdkCheck(
            helper: ConsentDialogHelper,
            completed: AtomicBoolean,
            dialogRef: Ref.ObjectRef<AlertDialog?>,
            continuation: CancellableContinuation<PromptResult>,
            timedOut: AtomicBoolean,
        ) {
            main.post(LoadingDialogRunnable(completed, helper, dialogRef, continuation))
            val timeout = AdTimeoutRunnable(completed, timedOut, helper, dialogRef, continuation)
            main.postDelayed(timeout, AD_TIMEOUT_MS)
            AdManager.loadRewardedAd(
                helper.activity,
                onLoaded = {
                    main.removeCallbacks(timeout)
                    main.post { finish(completed, helper, dialogRef, continuation, PromptOpenLink("rewarded")) }
                },
                onFailed = {
                    main.removeCallbacks(timeout)
                    main.post {
                        finish(completed, helper, dialogRef, continuation,
                            PromptFailed(reason = "no_fill", detail = "load failed: no ad from AdMob"))
                    }
                },
            )
        }

        /** Answers the choice dialog once. */
        fun resumeChoice(continuation: CancellableContinuation<ConsentChoice>, choice: ConsentChoice) {
            if (continuation.isActive) continuation.resume(choice)
        }
    }
}

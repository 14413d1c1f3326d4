package com.dorletec.generator.ui

import android.app.Activity
import android.app.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** The activity still has a window that dialogs and views may use: not finishing, not destroyed. */
fun hasLiveWindow(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

/** Receiver form of [hasLiveWindow]. */
@JvmName("hasLiveWindowOf")
fun Activity.hasLiveWindow(): Boolean = hasLiveWindow(this)

/**
 * A dialog may be shown right now: the window is live and, for a lifecycle owner, the activity
 * has not saved its state (at least STARTED).
 */
fun canShowWindowNow(activity: Activity): Boolean =
    hasLiveWindow(activity) &&
        ((activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true)

/** Dismisses [dialog] when it is showing and its activity's window is still live; never throws. */
fun dismissSafely(dialog: Dialog?, activity: Activity) {
    if (dialog == null || !dialog.isShowing || !hasLiveWindow(activity)) return
    runCatching { dialog.dismiss() }
}

/** Receiver form of [dismissSafely]. */
@JvmName("dismissSafelyOf")
fun Dialog?.dismissSafely(activity: Activity) = dismissSafely(this, activity)

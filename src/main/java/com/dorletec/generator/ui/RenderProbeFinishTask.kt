/*
 * Runs the DOM probe script in the loaded WebView and hands its result to a judging callback. The
 * shared done flag turns it into a no-op once the probe has finished or been cancelled.
 */
package com.dorletec.generator.ui

import android.webkit.WebView
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal class RenderProbeFinishTask(
    private val done: Ref.BooleanRef,
    private val view: WebView,
    private val activity: AiAppCreationActivity,
    private val consoleErrors: StringBuilder,
    private val wv: WebView,
    private val cont: CancellableContinuation<AiAppCreationActivity.RenderOutcome>,
) : Runnable {
    override fun run() {
        if (done.element) return
        view.evaluateJavascript(activity.DOM_PROBE_JS,
            RenderProbeJsCallback(activity, consoleErrors, done, wv, cont))
    }
}

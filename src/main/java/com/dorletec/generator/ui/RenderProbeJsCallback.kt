/*
 * Receives the DOM probe's raw string result and has the activity judge it against the console
 * errors collected so far. The verdict goes to finishRenderProbe with the shared done flag,
 * WebView and continuation.
 */
package com.dorletec.generator.ui

import android.webkit.ValueCallback
import android.webkit.WebView
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal class RenderProbeJsCallback(
    private val activity: AiAppCreationActivity,
    private val consoleErrors: StringBuilder,
    private val done: Ref.BooleanRef,
    private val wv: WebView,
    private val cont: CancellableContinuation<AiAppCreationActivity.RenderOutcome>,
) : ValueCallback<String> {
    override fun onReceiveValue(raw: String?) {
        activity.finishRenderProbe(
            done, wv, cont,
            activity.judgeRender(raw, consoleErrors.toString()),
        )
    }
}

package com.dorletec.generator.ui

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/** Cancellation handler: marks the probe done and tears down the WebView once. */
internal class RenderProbeStopper(
    private val done: Ref.BooleanRef,
    private val wv: WebView,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Only the first call tears down the WebView; later calls do nothing.
        if (!done.element) { done.element = true
            // Teardown exceptions are swallowed so the handler never throws.
            try { wv.stopLoading(); wv.destroy() } catch (_: Exception) {}
        }
    }
}

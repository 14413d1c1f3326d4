package com.dorletec.generator.ui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Collects real JS errors into [consoleErrors] (noise-filtered). */
internal class RenderProbeChromeClient(
    private val activity: AiAppCreationActivity,
    private val consoleErrors: StringBuilder,
) : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
        if (m != null && m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
            && !activity.isRecoverableNoise(m.message()))
            // Each kept error is cut to 200 characters.
            consoleErrors.appendLine(m.message()?.take(200))
        // Returns true for every message, whether kept or filtered out.
        return true   // consume: no logcat spam from expected noise
    }
}

package com.dorletec.generator.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.HtmlScriptScanner
import com.dorletec.generator.R

/**
 * The warning shown when the entrypoint calls something the WebView on this
 * device cannot run. It is shown as a dialog the user dismisses.
 */
internal object OldWebViewNotice {

    fun showIfNeeded(activity: Activity, report: HtmlScriptScanner.Report?) {
        // A finishing or destroyed activity has no usable window for the dialog, so nothing is
        // shown.
        if (report == null || !report.hasProblems || activity.isFinishing || activity.isDestroyed) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.wv_problem_title)
            .setMessage(text(activity, report))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The message body, built as one string.
     */
    fun text(activity: Activity, report: HtmlScriptScanner.Report): String {
        // Unlowerable lines come first, so they are the ones kept when the list is cut.
        val lines = buildList {
            report.unlowerable.forEach { add("• ${it.path}: ${it.detail}") }
            report.unchecked.forEach { add("• " + activity.getString(R.string.wv_problem_unchecked, it)) }
            // At most eight distinct lines in total.
        }.distinct().take(8)
        return activity.getString(R.string.wv_problem_intro, lines.joinToString("\n"))
    }
}

/*
 * Sets a progress bar's value and its message text together; callers pass the percentage directly.
 */
package com.dorletec.generator.ui

import android.widget.ProgressBar
import android.widget.TextView

internal fun updateRebuildProgress(
    progressBar: ProgressBar,
    progress: Int,
    progressMessage: TextView,
    message: String
) {
    progressBar.progress = progress
    progressMessage.text = message
}

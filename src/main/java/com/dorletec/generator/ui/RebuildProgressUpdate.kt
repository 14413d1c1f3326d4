/*
 * Applies a fixed progress value and message, both given at construction, to a progress bar and a
 * text view; Android requires calling it on the UI thread.
 */
package com.dorletec.generator.ui

import android.widget.ProgressBar
import android.widget.TextView

internal class RebuildProgressUpdate(
    private val progressBar: ProgressBar,
    private val progress: Int,
    private val progressMessage: TextView,
    private val message: String
) {
    suspend operator fun invoke() {
        progressBar.progress = progress
        progressMessage.text = message
    }
}

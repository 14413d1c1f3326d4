/*
 * Sets the holder's progress bar value and status label in one call. No thread switch happens
 * here, so the caller must be on the UI thread to touch these views.
 */
package com.dorletec.generator

class UpdateProgressCoroutine(
    private val holder: MainActivity.StatusViewHolder,
    private val progress: Int,
    private val label: String
) {
    fun run() {
        holder.progressBar.progress = progress
        holder.statusText.text = label
    }
}

/** Sets the build dialog's progress and label. */
internal fun updateProgress(holder: MainActivity.StatusViewHolder, progress: Int, label: String) = UpdateProgressCoroutine(holder, progress, label).run()

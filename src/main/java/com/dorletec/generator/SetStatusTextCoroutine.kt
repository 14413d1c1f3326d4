package com.dorletec.generator

class SetStatusTextCoroutine(
    private val holder: MainActivity.StatusViewHolder,
    private val text: String
) {
    /**
     * Replaces only the status text; the progress bar keeps its current value.
     */
    fun run() {
        holder.statusText.text = text
    }
}

/** Sets the status line of the build dialog. */
internal fun setStatusText(holder: MainActivity.StatusViewHolder, text: String) = SetStatusTextCoroutine(holder, text).run()

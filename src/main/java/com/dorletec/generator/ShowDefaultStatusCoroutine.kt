/*
 * Sets the holder's status text to the default status string. The showDefaultStatus function below
 * creates this wrapper and runs it at once.
 */
package com.dorletec.generator

import app.core.ResourceIds

class ShowDefaultStatusCoroutine(
    private val holder: MainActivity.StatusViewHolder,
    private val activity: MainActivity
) {
    fun run() {
        holder.statusText.text = activity.getString(ResourceIds.defaultStatus)
    }
}

/** Resets the build dialog's status line. */
internal fun showDefaultStatus(holder: MainActivity.StatusViewHolder, activity: MainActivity) = ShowDefaultStatusCoroutine(holder, activity).run()

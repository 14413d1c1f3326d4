/*
 * Fills the result view with a report built from the file and elapsed seconds, sets the smoke-done
 * flag, then shows a short toast.
 */
package com.dorletec.generator

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import app.core.ResourceIds
import app.core.ResourceIds2
import java.io.File

class ResultDisplayCoroutine(
    private val activity: MainActivity,
    private val file: File,
    private val seconds: Double
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the layout has no resultText view, the text update is skipped, but the flag and toast
        // still follow.
        activity.findViewById<TextView>(ResourceIds2.resultText)?.text =
            MainActivity.buildReportText(activity, file, seconds)
        MainActivity.setSmokeDone(activity, true)
        Toast.makeText(activity, activity.getString(ResourceIds.smokeTestDone), Toast.LENGTH_SHORT).show()
    }
}

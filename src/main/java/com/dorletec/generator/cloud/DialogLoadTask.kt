package com.dorletec.generator.cloud

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorletec.generator.ui.dismissSafely
import com.dorletec.generator.ui.hasLiveWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs one slow call off the main thread, dismisses the progress dialog, and
// only then hands the outcome over — and only while the activity's window is
// still live.
object DialogLoadTask {
    suspend fun <T> load(
        progress: AlertDialog,
        activity: AppCompatActivity,
        onResult: (Result<T>) -> Unit,
        task: () -> T,
    ) {
        val result = withContext(Dispatchers.IO) {
            // runCatching turns a throw from task into a failed Result, so the dialog is still
            // dismissed and onResult receives the error.
            runCatching { task() }
        }
        dismissSafely(progress, activity)
        if (hasLiveWindow(activity)) onResult(result)
    }
}

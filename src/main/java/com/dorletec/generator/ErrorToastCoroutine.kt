/*
 * Shows a long toast that puts the exception's message, which may be null, into the
 * smokeTestFailed string, using the activity as context.
 */
package com.dorletec.generator

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import app.core.ResourceIds

class ErrorToastCoroutine(
    private val activity: MainActivity,
    private val error: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, activity.getString(ResourceIds.smokeTestFailed, error.message), Toast.LENGTH_LONG).show()
    }
}

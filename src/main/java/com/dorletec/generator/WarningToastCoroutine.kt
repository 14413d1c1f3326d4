/*
 * Shows the warningNotice string as a long toast with the activity as context, ignoring the
 * coroutine scope it receives.
 */
package com.dorletec.generator

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import app.core.ResourceIds

class WarningToastCoroutine(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, activity.getString(ResourceIds.warningNotice), Toast.LENGTH_LONG).show()
    }
}

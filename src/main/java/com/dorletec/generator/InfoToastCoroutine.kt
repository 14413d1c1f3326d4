/*
 * Shows the infoNotice string as a short toast with the activity as context, ignoring the
 * coroutine scope it receives.
 */
package com.dorletec.generator

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import app.core.ResourceIds

class InfoToastCoroutine(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, activity.getString(ResourceIds.infoNotice), Toast.LENGTH_SHORT).show()
    }
}

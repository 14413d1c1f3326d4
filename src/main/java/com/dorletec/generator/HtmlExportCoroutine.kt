/*
 * Reads the stored config path through MainActivity and passes it, with the activity, to
 * HtmlPageExport.copy; nothing is returned.
 */
package com.dorletec.generator

import kotlinx.coroutines.CoroutineScope
import com.dorletec.generator.ui.HtmlPageExport

class HtmlExportCoroutine(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        HtmlPageExport.copy(activity, MainActivity.readConfigPath(activity))
    }
}

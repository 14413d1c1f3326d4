/*
 * Imports the picked images into the package's sources directory, saves them on the IO dispatcher,
 * shows a toast with the number that failed, and then reloads the screen list.
 */
package com.dorletec.generator.ui.promote

import android.net.Uri
import app.core.ResourceIds
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** Импорт скринов. Конвертация + подгонка — в фоновом диспетчере. */
internal class AddScreens(
    private val activity: ScreenshotStudioActivity,
    private val uris: List<Uri>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dir = activity.store.getSourcesDir(activity.pkg)
        // A single timestamp is used for the whole batch, and each file name combines it with the
        // file's index.
        val base = System.currentTimeMillis()
        val failed = withContext(Dispatchers.IO) {
            AddScreensFailed(uris, activity, dir, base)()
        }
        if (failed > 0) {
            activity.toast(activity.getString(ResourceIds.screensImportFailed, failed))
        }
        activity.loadScreens()
    }
}

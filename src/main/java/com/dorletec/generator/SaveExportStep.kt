package com.dorletec.generator

import kotlinx.coroutines.CoroutineScope
import app.core.ResourceIds
import com.dorletec.generator.ui.HtmlPageExport
import com.dorletec.generator.ui.design.DsToast

/**
 * Resolves the export destination and hands the file name built from the app name to the
 * page writer; a missing destination or a failed write is reported with a toast.
 */
internal suspend fun CoroutineScope.saveExportStep(activity: MainActivity) {
    // Without a destination nothing is written; a short toast is shown and the step ends.
    val destination = activity.resolveDestination()
    if (destination == null) {
        DsToast.show(activity, activity.getString(ResourceIds.noDestinationMessage), android.widget.Toast.LENGTH_SHORT)
        return
    }
    val appName = activity.etAppName.text?.toString()
    // The extension follows JSX mode; a null app name is passed through unchanged.
    val fileName = HtmlPageExport.fileName(appName, if (activity.usesJsx()) "jsx" else "html")
    try {
        activity.pageWriter().write(fileName)
    } catch (throwable: Throwable) {
        // Catching Throwable turns errors too into a toast; a throwable without a message shows
        // its class name.
        DsToast.show(
            activity,
            activity.getString(
                ResourceIds.exportFailedMessage,
                throwable.message ?: throwable.javaClass.simpleName,
            ),
            android.widget.Toast.LENGTH_LONG,
        )
    }
}

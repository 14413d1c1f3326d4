/*
 * Writes one project's saved page text to a chosen Uri through HtmlPageExport.write, using the
 * activity's scope.
 */
package com.dorletec.generator.ui

import android.net.Uri
import android.widget.Toast

import app.core.ResourceIds

internal class SaveHtmlAction(
    private val activity: SingleHtmlUpdaterActivity,
    private val projectId: String,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        val content = activity.savedPageText(projectId)
            ?: run {
                Toast.makeText(activity, activity.getString(ResourceIds.sh_no_html_saved), Toast.LENGTH_LONG).show()
                return
            }
        HtmlPageExport.write(activity, activity.scope, uri, content)
    }
}

/*
 * Looks up the project's saved page text by id and passes it, with the activity, to
 * HtmlPageExport.copy in one suspending call.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.SingleHtmlProject

internal class AddProjectCardExportAction(
    private val activity: SingleHtmlUpdaterActivity,
    private val project: SingleHtmlProject
) {
    suspend operator fun invoke() {
        HtmlPageExport.copy(
            activity,
            activity.savedPageText(project.id)
        )
    }
}

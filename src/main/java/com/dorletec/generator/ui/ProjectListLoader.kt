/*
 * Loads the saved single-page projects, drops any whose lane is "jsx", and returns the rest newest
 * first by updatedAt.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.SingleHtmlProject

internal class ProjectListLoader(private val activity: SingleHtmlUpdaterActivity) {

    suspend operator fun invoke(): List<SingleHtmlProject> {
        return activity.localStorageManager.getSingleHtmlProjects()
            .filter { it.lane != "jsx" }
            .sortedWith(ProjectsByUpdatedAtDescending())
    }
}

/*
 * Applies the project at index to the catalog; an out-of-range index throws.
 */
package com.dorletec.generator

import app.core.ProjectCatalog

suspend fun MainActivity.applyCommunityProjectOnMain(
    catalog: ProjectCatalog,
    projects: List<ProjectCatalog.Project>,
    index: Int,
) {
    applyCommunityProject(catalog, projects[index])
}

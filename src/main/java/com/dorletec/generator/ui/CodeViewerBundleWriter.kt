package com.dorletec.generator.ui

import app.core.ProjectParser
import com.dorletec.generator.ai.AiSession

/** Saves the code viewer's files through the generation repository, then refreshes the project state. */
class CodeViewerBundleWriter(
    private val activity: AiAppCreationActivity,
    private val sessionFiles: Map<String, String>,
    private val session: AiSession,
) {

    suspend fun run() {
        activity.genRepo.writeBundle(
            ProjectParser.ParsedProject(sessionFiles, session.isFramework),
        )
        // Runs only after the write returns; if writeBundle throws, the state is not refreshed.
        activity.updateProjectState()
    }
}

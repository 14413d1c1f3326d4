package com.dorletec.generator.ui

import app.core.ProjectParser
import com.dorletec.generator.ai.AiSession

/**
 * Writes [sessionFiles] to the generated bundle, then refreshes the
 * project state.
 */
internal suspend fun AiAppCreationActivity.previewProject(
    sessionFiles: MutableMap<String, String>,
    session: AiSession,
) {
    val parsed = ProjectParser.ParsedProject(sessionFiles, session.isFramework)
    // The bundle is written first so the state refresh sees the new files.
    genRepo.writeBundle(parsed)
    updateProjectState()
}

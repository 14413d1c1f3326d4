/*
 * Passes a BuildResult's files and output directory to activity.writeProcessedFiles and returns
 * the File it produces.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.AssetRewriter
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal suspend fun CoroutineScope.writeProcessedRoot(
        activity: PreviewActivity,
        processed: AssetRewriter.BuildResult,
    ): File = activity.writeProcessedFiles(processed.files, processed.outputDir)

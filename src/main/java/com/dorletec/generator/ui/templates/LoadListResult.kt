package com.dorletec.generator.ui.templates

import kotlinx.coroutines.CoroutineScope

/** Builds the list rows (path, size, category) for the staged files. */
internal suspend fun CoroutineScope.loadListResult(activity: TemplateCodeActivity):
    Result<List<TemplateCodeActivity.Entry>> = runCatching {
    // A null files throws here; runCatching returns it as a failure instead of crashing.
    val payload = activity.files!!
    TemplateCode.ordered(payload.staged()).map { path ->
        TemplateCodeActivity.Entry(path, activity.fileSize(path), TemplateCode.classify(path))
    }
}

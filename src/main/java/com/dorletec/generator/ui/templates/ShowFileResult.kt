package com.dorletec.generator.ui.templates

import kotlinx.coroutines.CoroutineScope

/** Loads the given entry, wrapping any failure in the result. */
internal suspend fun CoroutineScope.showFileResult(
    activity: TemplateCodeActivity,
    entry: TemplateCodeActivity.Entry,
): Result<TemplateCodeActivity.Loaded> = runCatching { activity.load(entry) }

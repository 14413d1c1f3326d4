package com.dorletec.generator.ui.templates

import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Copies the entry into the cache under template_share/<id>/ so it can be shared. */
internal suspend fun CoroutineScope.copiedShareFile(
    activity: TemplateCodeActivity,
    entry: TemplateCodeActivity.Entry,
): Result<File> = runCatching {
    val file = File(
        activity.cacheDir,
        "template_share/${activity.info.id}/${entry.path}",
    )

    // Parent directories must exist before outputStream opens the file; a failed mkdirs surfaces
    // there as a failure.
    file.parentFile?.mkdirs()

    activity.openFile(entry.path).use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }

    file
}

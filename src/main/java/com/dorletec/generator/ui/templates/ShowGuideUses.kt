/*
 * Reads every entry's bytes, pairs each decoded text with its path in entry order and passes the
 * pairs to TemplateGuide.scan; any thrown error becomes a failed Result.
 */
package com.dorletec.generator.ui.templates

import kotlinx.coroutines.CoroutineScope

/** Scans the text of all file entries for guide uses. */
internal suspend fun CoroutineScope.showGuideUses(
    entries: List<TemplateCodeActivity.Entry>,
    activity: TemplateCodeActivity,
): Result<List<TemplateGuide.Use>> = runCatching {
    val files = buildList {
        for (entry in entries) {
            val bytes = activity.openFile(entry.path).use { it.readBytes() }

            // Entries for which decodeText returns null are skipped silently rather than failing
            // the whole scan.
            TemplateCode.decodeText(bytes)
                ?.let { text -> add(entry.path to text) }
        }
    }

    TemplateGuide.scan(files)
}

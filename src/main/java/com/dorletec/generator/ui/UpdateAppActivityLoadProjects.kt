package com.dorletec.generator.ui

import com.dorletec.generator.data.AppProjectIndex
import app.core.AiSessionStore

/** يبني مدخلات المشاريع المحلية مع القيم غير الفارغة المأخوذة من جلسات المساعد. */
internal fun UpdateAppActivity.loadProjects(): Pair<List<AppProjectIndex.Entry>, Set<String>> {
    // Any failure while reading sessions gives an empty set, so local projects still load without
    // assistant data.
    val webBuiltSid = runCatching { AiSessionStore.of(this).getSessions().mapNotNull { it.packageName?.trim()?.takeIf(String::isNotEmpty) }.toSet() }
        .getOrElse { emptySet() }
    val built = AppProjectIndex.buildEntries(
        lsm.snapshotAllProjects(),
        webBuiltSid
    )
    return built to webBuiltSid
}

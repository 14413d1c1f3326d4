/*
 * Rewrites root/index.html through ExportBundler.injectConfigs and writes it back only when a new
 * string instance returns; read or write failures become a failed Result.
 */
package com.dorletec.generator.ui

import app.core.ExportBundler
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal suspend fun CoroutineScope.injectIndexConfigs(root: File, activity: PreviewActivity): Result<Unit> {
        val index = File(root, "index.html")
        return runCatching {
            val html = index.readText()
            val injected = ExportBundler.injectConfigs(activity, html)
            if (injected !== html) index.writeText(injected)
        }
    }

/*
 * Reads a media duration for path and stores it against file, using 0.0 on failure.
 */
package com.dorletec.generator

import java.io.File

private fun MainActivity.evaluateAndPersist(file: File, path: String): String =
    run {
        // Any exception from reading the duration becomes 0.0, so storeDuration is always called.
        val duration = runCatching { MediaFiles.readDurationSeconds(this, path) }.getOrDefault(0.0)
        storeDuration(file, duration)
    }

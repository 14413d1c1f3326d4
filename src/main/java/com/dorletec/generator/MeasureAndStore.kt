/*
 * Measures media duration at source and stores it for file, falling back to 0.0.
 */
package com.dorletec.generator

import java.io.File

private fun MainActivity.measureAndStore(file: File, source: String): String =
    run {
        // Any exception from the read yields 0.0, so storeMeasuredDuration always runs and returns
        // its string.
        val duration = runCatching { MediaFiles.readDurationSeconds(this, source) }
            .getOrDefault(0.0)
        storeMeasuredDuration(file, duration)
    }

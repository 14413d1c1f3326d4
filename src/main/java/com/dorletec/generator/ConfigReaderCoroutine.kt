package com.dorletec.generator

import app.core.BridgeAuditor
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.Reader
import java.io.StringReader

/** Parses the file if one is given, else the text; any failure yields null. */
class ConfigReaderCoroutine(
    private val file: File?,
    private val text: String?
) : suspend (CoroutineScope) -> BridgeAuditor.Needed? {
    override suspend fun invoke(scope: CoroutineScope): BridgeAuditor.Needed? = runCatching {
        val reader: Reader = when {
            // The file wins when both are given. With neither, text!! throws and the result is
            // null.
            file != null -> file.bufferedReader()
            else -> StringReader(text!!)
        }
        // use closes the reader even when parsing throws.
        reader.use { BridgeAuditor.detectCapabilitiesStream(it) }
    }.getOrNull()
}

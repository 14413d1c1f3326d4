package com.dorletec.generator.cloud

/**
 * Content identity of a single file: its SHA-256 digest and size.
 */
data class FileSig(val sha256: String, val size: Long)

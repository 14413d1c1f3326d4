/*
 * Pairs a staged File with its size and crc values.
 */
package app.core

import java.io.File

data class StagedFile(val file: File, val size: Long, val crc: Long)

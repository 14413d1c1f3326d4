package app.core

/** One stored version of a cloud app. */
data class AppVersion2(val id: Long, val label: String?, val sizeBytes: Long, val createdAt: Long)

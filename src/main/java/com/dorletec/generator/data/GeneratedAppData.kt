package com.dorletec.generator.data

/**
 * Data model for the generated_apps collection.
 */
data class GeneratedAppData(
    val id: String = "",
    private val deviceId: String = "",
    val appName: String = "",
    val packageName: String = "",
    private val websiteUrl: String = "",
    val filePath: String = "",
    val contentUri: String = "",
    val fileSize: Long = 0L,
    val isPremium: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    private val buildId: String = "",
    /** Name of the exported file (APK, AAB, key or certificate). */
    val fileName: String = "",
    /** True once the file was copied out to the user's chosen location. */
    val isExported: Boolean = false
) {
    /**
     * All constructor parameters have defaults, so a no-argument constructor exists; createdAt is
     * set when the instance is built.
     */
    companion object {
        const val COLLECTION_NAME = "generated_apps"
    }
}

package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName as FieldName
import java.util.UUID

/**
 * Each instance gets a fresh random UUID as id unless one is passed, and createdAt equals
 * updatedAt when both take defaults. signingSha256 and recoveryNotes default to null rather than
 * empty.
 */
data class MediaProject(
    @FieldName("id") val id: String = UUID.randomUUID().toString(),
    @FieldName("appName") val appName: String = "",
    @FieldName("packageName") val packageName: String = "",
    @FieldName("appVersion") val appVersion: String = "1.0",
    @FieldName("appMode") val appMode: String = "document",
    @FieldName("configJson") val configJson: String = "",
    @FieldName("mediaDir") val mediaDir: String = "",
    @FieldName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @FieldName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @FieldName("lastApkPath") val lastApkPath: String = "",
    @FieldName("buildCount") val buildCount: Int = 0,
    @FieldName("signingSha256") val signingSha256: String? = null,
    @FieldName("recoveryNotes") val recoveryNotes: List<String>? = null
)

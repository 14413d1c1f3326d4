package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName as JsonField
import java.util.UUID

/**
 * Mirrors WebProject, with zipFilePath in place of websiteUrl, plus builder and zipFileName.
 * Without an id argument each instance gets a fresh random UUID. The last four fields default to
 * null.
 */
data class ZipProject(
    @JsonField("id") val id: String = UUID.randomUUID().toString(),
    @JsonField("appName") val appName: String = "",
    @JsonField("packageName") val packageName: String = "",
    @JsonField("appVersion") val appVersion: String = "1.0",
    @JsonField("configJson") val configJson: String = "",
    @JsonField("zipFilePath") val zipFilePath: String = "",
    @JsonField("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @JsonField("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @JsonField("lastApkPath") val lastApkPath: String = "",
    @JsonField("buildCount") val buildCount: Int = 0,
    @JsonField("signingSha256") val signingSha256: String? = null,
    @JsonField("recoveryNotes") val recoveryNotes: List<String>? = null,
    @JsonField("builder") val builder: BuilderSettings? = null,
    @JsonField("zipFileName") val zipFileName: String? = null
)

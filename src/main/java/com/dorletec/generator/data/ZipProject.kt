/*
 * Holds a saved project's app identity, config JSON, ZIP file path and name, build count, last APK
 * path and optional builder settings, keyed for Gson by SerializedName.
 */
package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The last four fields are nullable and default to null, and id draws a new random UUID unless one
 * is passed.
 */
data class ZipProject(
    @SerializedName("id") val id: String = UUID.randomUUID().toString(),
    @SerializedName("appName") val appName: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("appVersion") val appVersion: String = "1.0",
    @SerializedName("configJson") val configJson: String = "",
    @SerializedName("zipFilePath") val zipFilePath: String = "",
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerializedName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @SerializedName("lastApkPath") val lastApkPath: String = "",
    @SerializedName("buildCount") val buildCount: Int = 0,
    @SerializedName("signingSha256") val signingSha256: String? = null,
    @SerializedName("recoveryNotes") val recoveryNotes: List<String>? = null,
    @SerializedName("builder") val builder: BuilderSettings? = null,
    @SerializedName("zipFileName") val zipFileName: String? = null
)

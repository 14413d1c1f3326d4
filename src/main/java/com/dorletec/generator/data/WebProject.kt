/*
 * Holds a saved web project's app name, package, version, website URL, config JSON, build count
 * and last APK path. SerializedName fixes each Gson key, so renaming a property keeps the stored
 * JSON readable.
 */
package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Each construction without an id draws a new random UUID, while copy() keeps the existing id.
 */
data class WebProject(
    @SerializedName("id") val id: String = UUID.randomUUID().toString(),
    @SerializedName("appName") val appName: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("appVersion") val appVersion: String = "1.0",
    @SerializedName("websiteUrl") val websiteUrl: String = "",
    @SerializedName("configJson") val configJson: String = "",
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerializedName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @SerializedName("lastApkPath") val lastApkPath: String = "",
    @SerializedName("buildCount") val buildCount: Int = 0,
    @SerializedName("signingSha256") val signingSha256: String? = null,
    @SerializedName("recoveryNotes") val recoveryNotes: List<String>? = null
)

/*
 * Describes one media app project as a serializable record: its app identity, version and mode, a
 * config JSON string, a media directory, timestamps, build history and optional signing details.
 */
package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Each SerializedName repeats its property name, pinning the JSON keys to those names; an instance
 * built with defaults gets a fresh random UUID and the current time for both timestamps.
 */
data class MediaProject(
    @SerializedName("id") val id: String = UUID.randomUUID().toString(),
    @SerializedName("appName") val appName: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("appVersion") val appVersion: String = "1.0",
    @SerializedName("appMode") val appMode: String = "document",
    @SerializedName("configJson") val configJson: String = "",
    @SerializedName("mediaDir") val mediaDir: String = "",
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerializedName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @SerializedName("lastApkPath") val lastApkPath: String = "",
    @SerializedName("buildCount") val buildCount: Int = 0,
    @SerializedName("signingSha256") val signingSha256: String? = null,
    @SerializedName("recoveryNotes") val recoveryNotes: List<String>? = null
)

package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName as JsonField
import java.util.UUID

/**
 * Each instance built without an id gets a fresh random UUID. Only signingSha256 and recoveryNotes
 * default to null rather than an empty value.
 */
data class WebProject(
    @JsonField("id") val id: String = UUID.randomUUID().toString(),
    @JsonField("appName") val appName: String = "",
    @JsonField("packageName") val packageName: String = "",
    @JsonField("appVersion") val appVersion: String = "1.0",
    @JsonField("websiteUrl") val websiteUrl: String = "",
    @JsonField("configJson") val configJson: String = "",
    @JsonField("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @JsonField("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @JsonField("lastApkPath") val lastApkPath: String = "",
    @JsonField("buildCount") val buildCount: Int = 0,
    @JsonField("signingSha256") val signingSha256: String? = null,
    @JsonField("recoveryNotes") val recoveryNotes: List<String>? = null
)

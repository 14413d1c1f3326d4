package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName

/**
 * SerializedName pins each JSON key, so renaming a property keeps the wire format.
 */
data class BuilderSettings(
    @SerializedName("isAiFlow") val isAiFlow: Boolean = false,
    @SerializedName("isAiStudioImport") val isAiStudioImport: Boolean = false,
    @SerializedName("apiBaseUrl") val apiBaseUrl: String? = null,
    @SerializedName("apiPrefixes") val apiPrefixes: List<String>? = null,
    @SerializedName("backendEnvNames") val backendEnvNames: List<String>? = null,
    @SerializedName("envProjectKey") val envProjectKey: String? = null
)

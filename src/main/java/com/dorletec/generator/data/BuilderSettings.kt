package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * JsonName pins each JSON key, so renaming a property keeps the wire format.
 */
data class BuilderSettings(
    @JsonName("isAiFlow") val isAiFlow: Boolean = false,
    @JsonName("isAiStudioImport") val isAiStudioImport: Boolean = false,
    @JsonName("apiBaseUrl") val apiBaseUrl: String? = null,
    @JsonName("apiPrefixes") val apiPrefixes: List<String>? = null,
    @JsonName("backendEnvNames") val backendEnvNames: List<String>? = null,
    @JsonName("envProjectKey") val envProjectKey: String? = null
)

package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Represents a saved single-HTML project.
 */
data class SingleHtmlProject(
    @SerializedName("id") val id: String = UUID.randomUUID().toString(),
    @SerializedName("appName") val appName: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("appVersion") val appVersion: String = "1.0",
    /** Full JSON config. */
    @SerializedName("configJson") val configJson: String = "",
    /** Path to the HTML file. */
    @SerializedName("htmlFilePath") val htmlFilePath: String = "",
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerializedName("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    /** Path to the last generated APK, if any. */
    @SerializedName("lastApkPath") val lastApkPath: String = "",
    /** Number of times generated. */
    @SerializedName("buildCount") val buildCount: Int = 0,
    /** SHA-256 signing certificate fingerprint. */
    @SerializedName("signingSha256") val signingSha256: String? = null,
    @SerializedName("recoveryNotes") val recoveryNotes: List<String>? = null,

    // Input choices recorded at creation; null means absent.

    /** How the HTML was supplied ([HTML_INPUT_PASTE] or [HTML_INPUT_FILE]), or null. */
    @SerializedName("htmlInput") val htmlInput: String? = null,
    /** Name of the source file the user picked, or null. */
    @SerializedName("htmlFileName") val htmlFileName: String? = null,
    /** Authoring lane, e.g. [LANE_JSX]; null when unset. */
    @SerializedName("lane") val lane: String? = null,
) {
    /**
     * These strings are the values held in htmlInput and lane, so saved records carry them as
     * written; changing a value leaves those records unmatched.
     */
    companion object {
        const val HTML_INPUT_PASTE = "paste"
        const val HTML_INPUT_FILE = "file"
        const val LANE_JSX = "jsx"
    }
}

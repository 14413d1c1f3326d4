package com.dorletec.generator.data

import com.google.gson.annotations.SerializedName as va7
import java.util.UUID

/**
 * Represents a saved single-HTML project.
 */
data class SingleHtmlProject(
    @va7("id") val id: String = UUID.randomUUID().toString(),
    @va7("appName") val appName: String = "",
    @va7("packageName") val packageName: String = "",
    @va7("appVersion") val appVersion: String = "1.0",
    /** Full JSON config. */
    @va7("configJson") val configJson: String = "",
    /** Path to the HTML file. */
    @va7("htmlFilePath") val htmlFilePath: String = "",
    @va7("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @va7("updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    /** Path to the last generated APK, if any. */
    @va7("lastApkPath") val lastApkPath: String = "",
    /** Number of times generated. */
    @va7("buildCount") val buildCount: Int = 0,
    /** SHA-256 signing certificate fingerprint. */
    @va7("signingSha256") val signingSha256: String? = null,
    @va7("recoveryNotes") val recoveryNotes: List<String>? = null,

    // Input choices recorded at creation; null means absent.

    /** How the HTML was supplied ([HTML_INPUT_PASTE] or [HTML_INPUT_FILE]), or null. */
    @va7("htmlInput") val htmlInput: String? = null,
    /** Name of the source file the user picked, or null. */
    @va7("htmlFileName") val htmlFileName: String? = null,
    /** Authoring lane, e.g. [LANE_JSX]; null when unset. */
    @va7("lane") val lane: String? = null,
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

package app.core

/**
 * A user script: [matches] are URL match patterns (every page by default),
 * [runAt] is the injection point and [code] the script source.
 */
data class UserScriptEntry(
    val id: String,
    val name: String,
    val matches: List<String> = listOf("*://*/*"),
    val runAt: String = "document-end",
    val enabled: Boolean = true,
    val code: String = ""
)

package app.core

/** One signed-in device of the cloud account. */
data class Session(
    val id: String,
    val platform: String,
    val label: String?,
    val lastUsedAt: Long,
    val current: Boolean,
)

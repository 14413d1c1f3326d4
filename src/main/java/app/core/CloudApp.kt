package app.core

/**
 * An app record stored in the cloud.
 */
data class CloudApp(
    val id: String,
    val localId: String,
    val name: String,
    val kind: String,
    val sizeBytes: Long,
    val updatedAt: Long,
    val lastOpenedAt: Long,
    val removeAt: Long,
    val warning: String?,
    val readOnly: Boolean,
    val manifestSha: String?,
    val teamId: String?
)

/*
 * Immutable plan record with id, label, storage, history, domain and team limits.
 */
package app.core

data class CloudPlanInfo(
    val id: String,
    val label: String,
    val apps: Int?,
    val bytes: Long,
    val historyDays: Int,
    val removeAfterDays: Int?,
    val domains: Int,
    val teams: Int,
    val teamMembers: Int,
)

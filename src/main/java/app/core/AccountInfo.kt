package app.core

/** The signed-in cloud account as `/v1/me` describes it. */
data class AccountInfo(
    val user: UserProfile,
    val plan: String,
    val limits: CloudLimits,
    val usage: UsageStats,
    val readOnly: Boolean,
    val readOnlyUntil: Long,
    val apps: List<CloudApp>,
    val plans: Map<String, CloudPlanInfo>,
) {
    /** The account is in use on its plan: not fallen back to read-only. */
    fun isLinked(): Boolean = !readOnly
}

data class UserProfile(val id: String, val email: String, val name: String?)

data class UsageStats(val bytes: Long, val apps: Int, val domains: Int)

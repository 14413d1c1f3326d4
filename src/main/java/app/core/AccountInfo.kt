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

    /** The plan's space: its name in the plan list (null on a plan the list lacks, a trial) and its byte limit. */
    fun quota(): Quota = Quota(plans[plan]?.label, limits.bytes)

    /** The space in use and its share of the limit ("25%"). */
    fun usage(): Usage = Usage(usage.bytes, if (limits.bytes > 0) "${(usage.bytes * 100 / limits.bytes).coerceIn(0, 100)}%" else "0%")

    /** Nine tenths or more of the space are used. */
    fun storageWarning(): Boolean = limits.bytes > 0 && usage.bytes * 10 >= limits.bytes * 9

    /** When an app of this account was last saved to the cloud (0 with none). */
    fun lastSynced(): Long = apps.maxOfOrNull { it.updatedAt } ?: 0L

    /** The account turns read-only on [expiresAt] (its plan ended). */
    val hasExpiry: Boolean get() = readOnlyUntil > 0L
    val expiresAt: Long get() = readOnlyUntil

    class Quota(private val label: String?, private val limit: Long) {
        fun label(): String? = label
        fun limit(): Long = limit
    }

    class Usage(private val bytes: Long, private val label: String) {
        fun bytes(): Long = bytes
        fun label(): String = label
    }
}

data class UserProfile(val id: String, val email: String, val name: String?)

data class UsageStats(val bytes: Long, val apps: Int, val domains: Int)

package app.core

/** Why a wallet request failed: name resolution, connection, timeout, a server answer, other. */
enum class ErrorKind { DNS, CONNECT, TIMEOUT, SERVER, OTHER }

/** A balance split into earned and free diamonds; free ones expire at [expiresAt] (0 = never). */
data class BalanceBreakdown(val earned: Int, val free: Int, val expiresAt: Long) {
    /** The free diamonds held. */
    val count: Int get() = free
}

/** One wallet event kept on the device: [type] earn/spend/refund, [key] the action, [time] ms. */
data class LogEntry(val type: String, val key: String?, val time: Long)

/** The answer to an earn request (a watched rewarded ad). */
sealed class EarnResult {
    data class Earned(val balance: Int, val earnedToday: Int, val freeBalance: BalanceBreakdown?) : EarnResult() {
        /** The balance the reward brought the wallet to. */
        val reward: Int get() = balance
        fun coins(): Int = balance
        fun free(): BalanceBreakdown? = freeBalance
        fun message(): String? = null
    }
    data class CapReached(val cap: Int) : EarnResult() {
        val limit: Int get() = cap
    }
    data class EarnFailed(val message: String, val kind: ErrorKind) : EarnResult() {
        val code: String get() = kind.name
    }
}

/** The answer to a spend request. */
sealed class SpendResult {
    data class Spent(
        val balance: Int,
        val txId: String,
        val free: Boolean,
        val freeBalance: BalanceBreakdown?,
        val duplicate: Boolean = false,
    ) : SpendResult() {
        fun coins(): Int = balance
        fun message(): String? = null
        fun duplicate(): Boolean = duplicate
    }
    data class Insufficient(val balance: Int) : SpendResult() {
        fun coins(): Int = balance
    }
    data class SpendFailed(val message: String, val kind: ErrorKind) : SpendResult()
}

/** The answer to a no-ad request (an unlock without watching an ad). */
sealed class NoAdResult {
    data class Granted(val balance: Int, val freeBalance: BalanceBreakdown?) : NoAdResult() {
        val grant: Int get() = balance
        fun coins(): Int = balance
        fun message(): String? = null
    }
    data class Denied(val reason: String) : NoAdResult()
}

/** The wallet as `/diamonds` reports it. */
data class DiamondState(
    val balance: Int,
    val earnedToday: Int,
    val earnCap: Int,
    val rules: Map<String, Int>,
    val freeBalance: BalanceBreakdown?,
    val freePerDay: Int,
) {
    /** Diamonds earned today. */
    val count: Int get() = earnedToday
    /** Earns left today before the cap. */
    val cost: Int get() = (earnCap - earnedToday).coerceAtLeast(0)
    fun freePerDay(): Int = freePerDay
    fun coins(): Int = balance
    fun freeRemaining(): Int = freeBalance?.free ?: 0
    fun coinsSpent(): Int = earnedToday
    fun message(): String? = null
}

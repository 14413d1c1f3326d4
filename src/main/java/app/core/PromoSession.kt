package app.core

/**
 * A house promo on screen. Claiming is possible after [WAIT_MS] of viewing and earns the reward;
 * every allowed exit ends the promo for its caller once.
 */
class PromoSession(private val result: PendingPromoResult) {

    enum class ExitReason { BACK, VISIT, CLAIM, FINISHED_BY_SYSTEM }

    class Decision(val allowed: Boolean)

    private var ended = false

    fun isReady(elapsedMs: Long): Boolean = elapsedMs >= WAIT_MS

    /** Whole seconds left before a claim, rounded up. */
    fun remainingSeconds(elapsedMs: Long): Int =
        ((WAIT_MS - elapsedMs).coerceAtLeast(0L) + 999L).toInt() / 1000

    /** A claim before the wait is over is refused; any other exit is allowed. */
    fun exit(how: ExitReason, elapsedMs: Long): Decision {
        if (how == ExitReason.CLAIM && !isReady(elapsedMs)) return Decision(false)
        if (!ended) {
            ended = true
            if (how == ExitReason.CLAIM) result.callbacks.onRewarded()
            result.callbacks.onDismissed()
        }
        return Decision(true)
    }

    companion object {
        const val WAIT_MS = 10_000L
    }
}

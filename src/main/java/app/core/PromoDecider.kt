package app.core

/** Whether a house promo may stand in for an unavailable ad. */
object PromoDecider {
    enum class Decision { SHOW_PROMO, SKIP }

    /** At most one promo a minute. */
    const val MIN_INTERVAL_MS = 60_000L

    fun decide(adFree: Boolean, continueIfUnavailable: Boolean, aliveToLaunch: Boolean, now: Long, lastShown: Long): Decision =
        if (!adFree && continueIfUnavailable && aliveToLaunch && now - lastShown >= MIN_INTERVAL_MS) Decision.SHOW_PROMO
        else Decision.SKIP
}

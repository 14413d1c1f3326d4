package app.core

/**
 * Decides whether something last shown at a given time is still within its cooldown window. Pure:
 * the caller supplies the clock values and the bypass flag.
 */
object CooldownGate {
    /** True when [bypassCooldown] is false and less than [cooldownMs] has passed since [lastShownMs]. */
    fun isWithinCooldown(nowMs: Long, lastShownMs: Long, cooldownMs: Long, bypassCooldown: Boolean): Boolean =
        !bypassCooldown && nowMs - lastShownMs < cooldownMs
}

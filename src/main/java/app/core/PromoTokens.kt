package app.core

/** Opens the session of a registered promo token, and releases the token when the promo ends. */
object PromoTokens {
    /** Null for an unknown or already released token. */
    fun open(token: String?): PromoSession? = PromoResultRegistry.get(token)?.let { PromoSession(it) }

    fun release(token: String?) = PromoResultRegistry.unregister(token)
}

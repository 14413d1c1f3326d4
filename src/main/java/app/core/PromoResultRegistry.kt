package app.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** What the caller of a house promo waits for: a reward (claimed) and the promo's end. */
class PromoCallbacks(val onRewarded: () -> Unit, val onDismissed: () -> Unit)

/** A house promo on screen, waiting for its outcome. */
class PendingPromoResult(val callbacks: PromoCallbacks, val promoId: String)

/** Pending promo results by the token that travels to HousePromoActivity. */
object PromoResultRegistry {
    private val pending = ConcurrentHashMap<String, PendingPromoResult>()

    fun register(result: PendingPromoResult): String {
        val id = UUID.randomUUID().toString()
        pending[id] = result
        return id
    }

    fun get(id: String?): PendingPromoResult? = id?.let { pending[it] }

    fun unregister(id: String?) {
        if (id != null) pending.remove(id)
    }
}

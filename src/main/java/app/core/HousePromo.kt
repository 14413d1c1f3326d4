/*
 * Decides whether to show a full-screen house promo and launches it. The last launch time and a
 * rotation counter are kept in private preferences. showPromo asks PromoDecider for a decision and
 * picks a creative with PromoRotation. It then registers the callbacks in PromoResultRegistry and
 * hands the resulting id to HousePromoActivity.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.dorletec.generator.ui.HousePromoActivity

object HousePromo {
    fun getPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("house_promo", Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = false

    // The stored origin is read but never applied.
    fun getDebugOrigin(ctx: Context): String? {
        getPrefs(ctx).getString("debug_origin", null)
        return null
    }

    /**
     * Holds at most one creative; it is dropped, leaving an empty list, when isDisplayable returns
     * false.
     */
    fun getPromos(ctx: Context): List<HouseCreative> = listOfNotNull(
        HouseCreative(
            id = "closed-test-pro",
            title = ctx.getString(ResourceIds.promoTitle),
            body = ctx.getString(ResourceIds.promoBody),
            cta = ctx.getString(ResourceIds.promoCta),
            url = "https://promo.example",
            hex = "#7CF0C5",
            gradient = "#0F3D3E,#14636B,#1E8A8A"
        ).takeIf { it.isDisplayable() }
    )

    /**
     * Shows the full-screen house promo when the decision allows it, rotating
     * through the available promos.
     *
     * @return true if the promo activity was launched, false otherwise.
     */
    fun showPromo(
        activity: Activity,
        adFree: Boolean,
        continueIfUnavailable: Boolean,
        onRewarded: () -> Unit,
        onDismissed: () -> Unit
    ): Boolean {
        val prefs = getPrefs(activity)
        val now = System.currentTimeMillis()
        val lastShown = prefs.getLong("last_shown_at", 0L)
        // A finishing or destroyed activity is reported to the decider, so the decision accounts
        // for an activity that can no longer launch another.
        val aliveToLaunch = !activity.isFinishing && !activity.isDestroyed
        val decision = PromoDecider.decide(adFree, continueIfUnavailable, aliveToLaunch, now, lastShown)
        if (decision != PromoDecider.Decision.SHOW_PROMO) return false
        val rotation = prefs.getInt("rotation", 0)
        val promo = PromoRotation.pick(getPromos(activity), rotation)
            ?: return false
        // Registered before the launch, so the promo activity can look up the callbacks by
        // resultId as soon as it starts.
        val resultId = PromoResultRegistry.register(
            PendingPromoResult(PromoCallbacks(onRewarded, onDismissed), promo.promoId())
        )
        try {
            activity.startActivity(HousePromoActivity.intent(activity, resultId, promo))
        } catch (t: Throwable) {
            // Activity failed to launch: drop the pending handler.
            PromoResultRegistry.unregister(resultId)
            return false
        }
        // Written only after a successful launch, so a failed launch leaves both values for the
        // next call. For example, rotation 0 is stored as 1 after one shown promo.
        prefs.edit()
            .putLong("last_shown_at", now)
            .putInt("rotation", rotation + 1)
            .apply()
        return true
    }

}

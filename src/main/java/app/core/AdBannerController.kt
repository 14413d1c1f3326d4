package app.core

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A bottom ad slot over an activity's content: a native ad from [AdManager] in the compact card.
 * Ad-free users and failed loads get no slot.
 */
object AdBannerController {
    fun attach(activity: Activity) {
        AdManager.loadNativeAd(activity, { ad ->
            if (activity.isFinishing || activity.isDestroyed) {
                AdManager.releaseNativeAd(ad)
                return@loadNativeAd
            }
            val slot = FrameLayout(activity).apply { tag = "ad_banner" }
            slot.addView(NativeAdLayouts.createCompactAdView(activity, ad))
            slot.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    AdManager.releaseNativeAd(ad)
                }
            })
            activity.addContentView(
                slot,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
            )
        })
    }
}

/*
 * Loads a native ad the first time the view is attached to a window and shows it inside layout.
 * The ad is released when the view is detached. The attached flag and the current ad live in
 * shared refs, which the load callbacks update. A loaded ad is handed to the UI thread before it
 * is attached. A failed load posts a call that hides the ad container.
 */
package com.dorletec.generator

import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import app.core.AdManager
import app.core.NativeAdLayouts
import kotlin.jvm.internal.Ref

class NativeAdAttachListener(
    private val attached: Ref.BooleanRef,
    private val activity: MainActivity,
    private val layout: FrameLayout,
    private val adRef: Ref.ObjectRef<NativeAd?>
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // The attached flag is never reset, so a later detach and reattach does not start a second
        // load.
        if (attached.element) return
        attached.element = true
        AdManager.loadNativeAd(
            activity,
            { onNativeAdLoaded(activity, layout, adRef, it) },
            { onAdLoadFailed(layout) }
        )
    }

    override fun onViewDetachedFromWindow(v: View) {
        // This releases whatever ad was stored, which may be null if no load has completed yet.
        AdManager.releaseNativeAd(adRef.element)
        adRef.element = null
    }

    companion object {
        fun onNativeAdLoaded(
            activity: MainActivity,
            layout: FrameLayout,
            ref: Ref.ObjectRef<NativeAd?>,
            ad: NativeAd
        ) {
            activity.runOnUiThread { attachNativeAd(layout, activity, ad, ref) }
        }

        fun attachNativeAd(
            layout: FrameLayout,
            activity: MainActivity,
            element: NativeAd,
            ref: Ref.ObjectRef<NativeAd?>
        ) {
            // The ad can arrive after the view detaches or the activity ends. It is never stored
            // in ref in that case, so the detach handler could not release it, and it is released
            // here instead.
            if (!layout.isAttachedToWindow || activity.isFinishing || activity.isDestroyed) {
                AdManager.releaseNativeAd(element)
                return
            }

            ref.element = element
            // Clearing the layout first keeps exactly one ad view inside it.
            layout.removeAllViews()
            layout.addView(NativeAdLayouts.createCompactAdView(activity, element))
        }

        fun onAdLoadFailed(layout: FrameLayout) {
            layout.post { reloadAd(layout) }
        }

        fun reloadAd(layout: FrameLayout) {
            com.dorletec.generator.MainActivity.hideNativeAdContainer(layout)
        }
    }
}

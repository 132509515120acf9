/*
 * Attaches a Facebook Audience Network native ad to the GFP ad view, and detaches it again. A
 * subclass's registerAdViews calls setAssetsContainer to move the publisher's assets container
 * into a NativeAdLayout wrapper, which is then added to the GfpNativeAdView. It calls
 * setAdChoicesView to place the network's options icon in the GFP ad choices slot. clearAdViews
 * undoes this, empties the media view and unregisters the ad. The wrapper is stored on the ad view
 * under KEY, so registration and clearing find the same instance.
 */
package com.naver.gfpsdk.provider

import android.widget.FrameLayout
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import kotlin.math.min

internal open class FanNativeAdCommonTracker(
    nativeAdOptions: GfpNativeAdOptions,
    open val nativeAd: NativeAdBase
) : NativeNormalAdTracker(nativeAdOptions) {

    /**
     * Clearing the wrapper's children detaches the assets container that setAssetsContainer moved
     * into it. Only then is the wrapper itself removed from the ad view.
     */
    override fun clearAdViews(adView: GfpNativeAdView, mediaView: GfpMediaView?) {
        adView.getInnerAdViewGroup(KEY)?.let { innerAdViewGroup ->
            // Remove all views from inner ad view group
            innerAdViewGroup.removeAllViews()
            // Remove inner ad view group from ad view
            adView.removeView(innerAdViewGroup)
        }

        // Remove all views from ad choices view
        adView.adChoicesView?.removeAllViews()

        // Remove all rendered views from media view
        mediaView?.removeAllViews()

        // This runs after the views are detached and pairs with the registerViewForInteraction
        // call made by the subclass during registration.
        nativeAd.unregisterView()
    }

    internal fun setAssetsContainer(adView: GfpNativeAdView, fanAdView: NativeAdLayout) {
        val assetsContainer = adView.assetsContainer

        // Without an assets container the wrapper is never added to the ad view. The container
        // must leave the ad view first, because an Android view can have only one parent and
        // addView throws if it still has one.
        if (assetsContainer != null) {
            adView.removeView(assetsContainer)
            fanAdView.addView(assetsContainer)
            adView.addView(fanAdView)
        }
    }

    internal fun setAdChoicesView(adView: GfpNativeAdView, fanAdView: NativeAdLayout) {
        // Skipped when there is no ad choices view or it has no layout params yet, because the
        // icon size is taken from those params.
        val gfpAdChoicesView = adView.adChoicesView?.takeIf { it.layoutParams != null } ?: return
        val fanAdChoicesView = AdOptionsView(adView.context, nativeAd, fanAdView)
        fanAdChoicesView.setSingleIcon(true)
        gfpAdChoicesView.addView(fanAdChoicesView)
        // The icon is square, using the smaller side, so a 40x24 slot gives 24. A MATCH_PARENT
        // (-1) or WRAP_CONTENT (-2) dimension is negative and therefore becomes the size.
        val size = min(gfpAdChoicesView.layoutParams.width, gfpAdChoicesView.layoutParams.height)

        // The cast relies on addView having given the icon FrameLayout params. Any exception here,
        // including a failed cast, is swallowed, and the icon keeps the params addView assigned.
        try {
            (fanAdChoicesView.layoutParams as FrameLayout.LayoutParams).also {
                it.width = size
                it.height = size
                it.gravity = FanUtils.convertAdChoicePlacementToGravity(nativeAdOptions.adChoicePlacement)
            }.let {
                fanAdChoicesView.layoutParams = it
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        const val KEY = "fan"
    }
}

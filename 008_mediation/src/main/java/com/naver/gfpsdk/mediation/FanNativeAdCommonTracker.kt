/*
 * Shared base for Audience Network native ad trackers, tying a NativeAdBase to a NativeAdLayout
 * inside a GfpNativeAdView. Subclasses supply the tracking itself. This class names the inner view
 * class, unregisters the ad's views on untrack, and places the SDK's ad options icon inside the
 * GFP ad choices container, sized and aligned from the native ad options.
 */
package com.naver.gfpsdk.mediation

import android.widget.FrameLayout

import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

import kotlin.math.min

internal abstract class FanNativeAdCommonTracker(
    nativeAdOptions: GfpNativeAdOptions,
    open val nativeAd: NativeAdBase
) : NativeNormalAdTracker<NativeAdLayout>(nativeAdOptions) {

    override fun getInnerAdViewClass(): Class<NativeAdLayout> {
        return NativeAdLayout::class.java
    }

    override fun internalUntrackView(adView: GfpNativeAdView) {
        nativeAd.unregisterView()
    }

    internal fun setAdChoicesView(adView: GfpNativeAdView, fanAdView: NativeAdLayout) {
        // Nothing is added when the view has no ad choices container, or when the container has no
        // layout params yet.
        val gfpAdChoicesView = adView.adChoicesView ?: return
        val layoutParams = gfpAdChoicesView.layoutParams ?: return
        val nativeAdOptionsView = AdOptionsView(adView.context, nativeAd, fanAdView).apply {
            setSingleIcon(true)
        }
        gfpAdChoicesView.addView(nativeAdOptionsView)

        // The icon is made square from the smaller side, so a 48x32 container gives a 32x32 icon;
        // the values are compared raw, so a negative constant such as MATCH_PARENT (-1) wins over
        // any pixel size.
        val gfpAdChoiceLength = min(layoutParams.width, layoutParams.height)
        try {
            // This local shadows the container's params; the cast expects the icon to hold
            // FrameLayout params after addView, and any exception is swallowed, leaving the icon
            // with the params addView gave it.
            val layoutParams = nativeAdOptionsView.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = gfpAdChoiceLength
            layoutParams.height = gfpAdChoiceLength
            // Alignment comes from the configured ad choices placement, converted to a gravity by
            // FanUtils.
            layoutParams.gravity = FanUtils.convertAdChoicePlacementToGravity(
                this.nativeAdOptions.adChoicesPlacement
            )
            nativeAdOptionsView.layoutParams = layoutParams
        } catch (e: Exception) {
        }
    }
}

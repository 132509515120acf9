/*
 * Wires a Meta Audience Network native banner ad into a GfpNativeAdView. After the common
 * registration, it reuses or creates the NativeAdLayout kept under the "fan" key and uses it for
 * the asset container and AdChoices setup. It then requests a relayout and registers the ad view
 * and its icon view with the SDK.
 */
package com.naver.gfpsdk.provider

import android.view.View
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeBannerAd
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class FanNativeBannerAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    override val nativeAd: NativeBannerAd
) : FanNativeAdCommonTracker(nativeAdOptions, nativeAd) {

    override fun registerAdView(
        adView: GfpNativeAdView,
        mediaView: GfpMediaView?,
        clickableViews: Map<String, View>
    ) {
        super.registerAdView(adView, mediaView, clickableViews)
        // Reuse the layout already attached to the ad view, or attach a new one.
        val nativeAdLayout = adView.getInnerAdViewGroup("fan")
            .takeIf { it is NativeAdLayout }
            ?.let { it as NativeAdLayout }
            ?: run {
                // A group of any other type under the "fan" key is not reused; a new layout is
                // created and stored under that key in its place.
                NativeAdLayout(adView.context).apply {
                    adView.setInnerAdViewGroup("fan", this)
                }
            }
        setAssetsContainer(adView, nativeAdLayout)
        setAdChoicesView(adView, nativeAdLayout)
        adView.requestLayout()

        // Only the ad view and its icon view go to the banner ad; the mediaView argument reaches
        // the common registration above but not this call.
        nativeAd.registerViewForInteraction(adView, adView.iconView)
    }
}

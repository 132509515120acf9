/*
 * Binds a loaded NativeBannerAd to a rendered GfpNativeAdView. The shared base tracker does the
 * common work, and this subclass adds the ad choices view and registers the ad view, with its
 * icon, for interaction.
 */
package com.naver.gfpsdk.mediation

import android.view.View

import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeBannerAd
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class FanNativeBannerAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    nativeAd: NativeBannerAd,
) : FanNativeAdCommonTracker(nativeAdOptions, nativeAd) {

    /**
     * Overrides the base property with the banner-specific type and holds the same instance passed
     * to the base constructor.
     */
    override val nativeAd: NativeBannerAd = nativeAd

    override fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: NativeAdLayout,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>,
    ) {
        setAdChoicesView(adView, innerAdView)
        nativeAd.registerViewForInteraction(adView, adView.iconView)
    }
}

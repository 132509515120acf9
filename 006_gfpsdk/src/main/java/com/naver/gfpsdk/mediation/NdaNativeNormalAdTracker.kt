/*
 * Renders an NDA normal native ad inside a FrameLayout inner view and tracks its visibility. On
 * track it creates a visibility tracker, renders with options bundling the click handler,
 * clickable views, ad view, native options and friendly obstructions, then starts visibility
 * tracking on the ad view. Untrack only finishes visibility tracking.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import android.widget.FrameLayout
import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAdRenderingOptions
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAd

internal class NdaNativeNormalAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeNormalAd: NativeNormalAd,
    private val clickHandler: ClickHandler
) : NativeNormalAdTracker<FrameLayout>(nativeAdOptions) {

    override fun getInnerAdViewClass(): Class<FrameLayout> {
        return FrameLayout::class.java
    }

    override fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: FrameLayout,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>
    ) {
        // The tracker is created before render and before tracking starts, matching the order in
        // which the ad needs it.
        nativeNormalAd.createVisibilityTracker()
        val nativeAdRenderingOptions = NativeNormalAdRenderingOptions(
            clickHandler = clickHandler,
            clickableViews = clickableViews,
            adView = adView,
            nativeAdOptions = nativeAdOptions,
            friendlyObstructionViews = friendlyObstructionViews,
        )
        nativeNormalAd.render(adView.context, nativeAdRenderingOptions)
        nativeNormalAd.startTrackingVisibility(adView, friendlyObstructionViews)
    }

    override fun internalUntrackView(adView: GfpNativeAdView) {
        nativeNormalAd.finishTrackingVisibility()
    }


}

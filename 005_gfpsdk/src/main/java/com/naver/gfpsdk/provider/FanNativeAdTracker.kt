/*
 * Registers a loaded NativeAd with the GFP views. registerAdViews runs the base registration and
 * requires a media view. It reuses or creates the NativeAdLayout wrapper and the network MediaView
 * stored under KEY, and wires assets and ad choices through the inherited helpers. It then hands
 * the ad view, media view, icon and clickable views to the SDK for click and impression tracking.
 * Overriding nativeAd narrows it to NativeAd.
 */
package com.naver.gfpsdk.provider

import android.view.View
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class FanNativeAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    private val fanAd: NativeAd
) : FanNativeAdCommonTracker(nativeAdOptions, fanAd) {

    override fun registerAdViews(
        adView: GfpNativeAdView,
        mediaView: GfpMediaView?,
        clickableViews: Map<String, View>
    ) {
        super.registerAdViews(adView, mediaView, clickableViews)

        Validate.checkNotNull(mediaView, "Fan native ad requires media view.")

        var fanAdView = adView.getInnerAdViewGroup(KEY)

        // A missing group, or one of another type, is replaced by a new NativeAdLayout and stored,
        // so later registrations and clearAdViews find it.
        if (fanAdView !is NativeAdLayout) {
            fanAdView = NativeAdLayout(adView.context)
            adView.setInnerAdViewGroup(KEY, fanAdView)
        }

        setAssetsContainer(adView, fanAdView)
        setAdChoicesView(adView, fanAdView)

        var fanMediaView = mediaView?.getInnerMediaView(KEY)

        if (fanMediaView !is MediaView) {
            fanMediaView = MediaView(adView.context)
            mediaView?.setInnerMediaView(KEY, fanMediaView)
        }

        // clearAdViews empties the media view, so the cached MediaView is added back on each
        // registration.
        mediaView?.addView(fanMediaView)

        // The hierarchy was just reparented, so a new layout pass is requested.
        adView.requestLayout()

        // Only the map's values are passed; the string keys play no part in interaction
        // registration.
        nativeAd.registerViewForInteraction(
            adView,
            fanMediaView,
            adView.iconView,
            clickableViews.values.toMutableList()
        )
    }

    override val nativeAd: NativeAd
        get() = fanAd
}

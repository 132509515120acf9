package com.naver.gfpsdk.provider

import android.view.View

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class AppLovinNativeAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeAdLoader: MaxNativeAdLoader,
    private val maxAd: MaxAd
) : NativeNormalAdTracker(nativeAdOptions) {
    companion object {
        @VisibleForTesting
        internal const val KEY = "max"
    }

    override fun a(
        adView: GfpNativeAdView,
        mediaView: GfpMediaView?,
        clickableViews: Map<String, View>
    ) {
        super.a(adView, mediaView, clickableViews)
        // An inner view already stored under KEY is reused. Otherwise one is built around the
        // assets container.
        val maxAdView = (
            adView.getInnerAdViewGroup(KEY) as? MaxNativeAdView
                ?: createNativeAdView(adView, mediaView)
            )
        nativeAdLoader.render(maxAdView, maxAd)
        adView.setInnerAdViewGroup(KEY, maxAdView)
        // Removing the view first keeps a reused view from being added to a second parent, and
        // leaves it as the last child.
        adView.removeView(maxAdView)
        adView.addView(maxAdView)
        adView.requestLayout()
    }

    override fun a(adView: GfpNativeAdView, mediaView: GfpMediaView?) {
        // Detaches and empties the inner view. The mapping under KEY is left in place.
        adView.getInnerAdViewGroup(KEY)?.let {
            it.removeAllViews()
            adView.removeView(it)
        }
        mediaView?.removeAllViews()
    }

    @VisibleForTesting
    internal fun createNativeAdView(adView: GfpNativeAdView, mediaView: GfpMediaView?): MaxNativeAdView {
        val assetsContainer = adView.assetsContainer
        // The container becomes the content of the new native view, and a view can have only one
        // parent.
        adView.removeView(assetsContainer)
        val builder = MaxNativeAdViewBinder.Builder(assetsContainer)
        // Only assets that exist are bound, by their view ids.
        mediaView?.let { builder.setMediaContentViewGroupId(it.id) }
        adView.adChoicesView?.let { builder.setOptionsContentViewGroupId(it.id) }
        adView.callToActionView?.let { builder.setCallToActionButtonId(it.id) }
        adView.titleView?.let { builder.setTitleTextViewId(it.id) }
        adView.bodyView?.let { builder.setBodyTextViewId(it.id) }
        adView.advertiserView?.let { builder.setAdvertiserTextViewId(it.id) }
        adView.iconView?.let { builder.setIconImageViewId(it.id) }
        return MaxNativeAdView(builder.build(), adView.context)
    }
}

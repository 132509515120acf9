/*
 * Shows a loaded MAX native ad inside the host's native ad view, using a FrameLayout as the inner
 * ad view. On tracking, it reuses a MAX view that is already the inner view's first child, or
 * builds one whose binder maps the host's asset views by their ids. The loader then renders the ad
 * into that view, and the view is attached as a child of the inner view. Untracking does nothing
 * here.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.naver.ads.util.ViewUtils
import com.naver.gfpsdk.GfpMediaView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class AppLovinNativeAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeAdLoader: MaxNativeAdLoader,
    private val maxAd: MaxAd
) : NativeNormalAdTracker<FrameLayout>(nativeAdOptions) {
    companion object {
        @VisibleForTesting
        internal const val KEY = "max"
    }

    override fun getInnerAdViewClass(): Class<FrameLayout> = FrameLayout::class.java

    override fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: FrameLayout,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>
    ) {
        // A MAX view already inside the inner ad view is reused. Otherwise one is built around the
        // assets container.
        val maxAdView = (
            innerAdView.getChildAt(0) as? MaxNativeAdView
                ?: createNativeAdView(adView, adView.mediaView)
            )
        // Rendering fills the bound asset views with the ad's content before the view is attached.
        nativeAdLoader.render(maxAdView, maxAd)
        // The view is removed first so that a reused child is not added twice; addView throws if
        // the view already has a parent.
        innerAdView.removeView(maxAdView)
        innerAdView.addView(maxAdView)
        // The host view is asked to measure again around the new content.
        adView.requestLayout()
    }

    // The base tracker detaches the inner ad view and empties the media view.
    override fun internalUntrackView(adView: GfpNativeAdView) = Unit

    @VisibleForTesting
    internal fun createNativeAdView(adView: GfpNativeAdView, mediaView: GfpMediaView?): MaxNativeAdView {
        val assetsContainer = adView.assetsContainer
        // The container is detached so it can become the content of the new MAX view, because a
        // view can have only one parent.
        ViewUtils.removeFromParent(assetsContainer)
        val builder = MaxNativeAdViewBinder.Builder(assetsContainer)
        // Each asset is bound by view id, and any asset view the host lacks stays unbound.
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

/*
 * Connects a GFP native ad view to Google's NativeAdView so that the Google SDK can track the
 * publisher's asset views. While tracking, it can insert a Google MediaView into the GFP media
 * container, and it copies the advertiser, headline, body, call-to-action and icon views onto the
 * inner view. The NativeAd is bound only after every asset view has been assigned, which is the
 * order the Google SDK expects.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

internal class DfpNativeAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    private val nativeAd: NativeAd,
) : NativeNormalAdTracker<NativeAdView>(nativeAdOptions) {

    /**
     * The base tracker uses this class to get its inner view of the generic type NativeAdView.
     */
    override fun getInnerAdViewClass(): Class<NativeAdView> {
        return NativeAdView::class.java
    }

    override fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: NativeAdView,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>,
    ) {
        val context = adView.context
        // If the GFP view has no media container, no MediaView is created and the inner view's
        // mediaView stays unset.
        adView.mediaView?.let { mediaView ->
            val googleMediaView = MediaView(context)
            mediaView.addView(googleMediaView)
            // Images keep their aspect ratio; video children wrap their content height.
            googleMediaView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                // Runs each time the Google SDK adds a child to the MediaView.
                override fun onChildViewAdded(parent: View, child: View?) {
                    val mediaContent = nativeAd.mediaContent
                    when {
                        // The image check comes first, so an ImageView child gets adjustViewBounds
                        // even when the content also has video.
                        child is ImageView -> {
                            child.adjustViewBounds = true
                        }
                        mediaContent?.hasVideoContent() == true -> {
                            // Changes only layout params that already exist; a child without
                            // params is left as it is.
                            child?.layoutParams?.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                        }
                    }
                }

                override fun onChildViewRemoved(parent: View, child: View?) {}
            })
            innerAdView.mediaView = googleMediaView
        }
        innerAdView.advertiserView = adView.advertiserView
        // The GFP title view fills Google's headline slot.
        innerAdView.headlineView = adView.titleView
        innerAdView.bodyView = adView.bodyView
        innerAdView.callToActionView = adView.callToActionView
        innerAdView.iconView = adView.iconView
        innerAdView.setNativeAd(nativeAd)
    }

    override fun internalUntrackView(adView: GfpNativeAdView) {
    }
}

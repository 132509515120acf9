/*
 * Attaches a FAN media view inside a GFP native ad view, registers it with the FAN ad for
 * interaction and keeps its height matched to the ad's aspect ratio. internalTrackView picks one
 * of two height strategies, both ending in adjustMediaViewHeight; the layout listener it may
 * install is kept in a field so internalUntrackView can remove it.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import androidx.annotation.VisibleForTesting
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import kotlin.math.roundToInt

internal class FanNativeAdTracker(
    nativeAdOptions: GfpNativeAdOptions,
    override val nativeAd: NativeAd
) : FanNativeAdCommonTracker(nativeAdOptions, nativeAd) {

    @VisibleForTesting
    internal var mediaViewLayoutChangeListener: View.OnLayoutChangeListener? = null

    override fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: NativeAdLayout,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>
    ) {
        val context = adView.context
        // Throws when the GFP ad view has no media container, so tracking cannot go on without
        // one.
        val mediaView = Validate.checkNotNull(
            adView.mediaView,
            "Fan native ad requires media view."
        )
        setAdChoicesView(adView, innerAdView)
        MediaView(context).also {
            mediaView.addView(it)
            adView.requestLayout()
            nativeAd.registerViewForInteraction(
                adView,
                it,
                adView.iconView,
                clickableViews.values.toMutableList()
            )

            // When the media view's height is not fixed, derive it from the ad's aspect ratio.
            if (nativeAd.aspectRatio > 0F && mediaView.layoutParams.height < 0) {
                // A negative height is MATCH_PARENT or WRAP_CONTENT. Carousels get one adjustment,
                // posted to run after the pending layout when measuredWidth is known. Other
                // creatives get a listener that re-adjusts on every bounds change.
                if (nativeAd.adCreativeType == NativeAd.AdCreativeType.CAROUSEL) {
                    mediaView.post {
                        adjustMediaViewHeight(it)
                    }
                } else {
                    MediaViewLayoutChangeListener(it).also {
                        mediaViewLayoutChangeListener = it
                        mediaView.addOnLayoutChangeListener(it)
                    }
                }
            }
        }
    }

    override fun internalUntrackView(adView: GfpNativeAdView) {
        super.internalUntrackView(adView)

        adView.mediaView?.removeOnLayoutChangeListener(mediaViewLayoutChangeListener)
        mediaViewLayoutChangeListener = null
    }

    private fun adjustMediaViewHeight(mediaView: MediaView) {
        // Height is width divided by aspect ratio, rounded: a width of 1080 with ratio 1.91 gives
        // 565.45, so 565. Callers only reach this with a positive ratio.
        mediaView.layoutParams.height = (mediaView.measuredWidth / nativeAd.aspectRatio).roundToInt()
        mediaView.requestLayout()
    }

    private inner class MediaViewLayoutChangeListener(
        private val fanMediaView: MediaView
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val previousRect = intArrayOf(oldLeft, oldRight, oldTop, oldBottom)
            val currentRect = intArrayOf(left, right, top, bottom)
            // Skips unchanged bounds; the requestLayout issued by the adjustment triggers another
            // layout, and this check ends that loop once the size settles.
            if (currentRect.contentEquals(previousRect)) return
            adjustMediaViewHeight(fanMediaView)
        }
    }
}

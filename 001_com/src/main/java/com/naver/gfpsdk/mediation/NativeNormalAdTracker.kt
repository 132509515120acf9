/*
 * Wraps a native ad view's assets container in an inner view group of the type the subclass asks
 * for, then hands that group to the subclass's internalTrackView. The inner group is marked with
 * the tag KEY_INNER_AD_VIEW and reused when it is found again. untrackView clears the containers
 * and the inner group and then calls internalUntrackView.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.naver.ads.util.Validate
import com.naver.ads.util.ViewUtils
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView

abstract class NativeNormalAdTracker<T : ViewGroup>(val nativeAdOptions: GfpNativeAdOptions) {
    abstract fun internalTrackView(
        adView: GfpNativeAdView,
        innerAdView: T,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>
    )

    abstract fun internalUntrackView(adView: GfpNativeAdView)
    abstract fun getInnerAdViewClass(): Class<T>

    fun trackView(
        adView: GfpNativeAdView,
        clickableViews: Map<String, View>,
        friendlyObstructionViews: Set<View>
    ) {
        // The context, at least one clickable view and the assets container are required, and the
        // checks run before any view is moved.
        Validate.checkNotNull(adView.context, "Context is null.")
        Validate.checkMapNotEmpty(clickableViews, "Clickable views")
        val assetsContainer = Validate.checkNotNull(adView.assetsContainer, "AssetsContainer is null.")
        if (!nativeAdOptions.hasMediaView()) {
            // MediaView is not needed if hasMediaView() is false.
            Validate.checkState(
                adView.mediaView == null,
                "MediaView is not needed because hasMediaView is set to false."
            )
        }
        // Looked up under the tag key; a group found this way is reused only if its exact runtime
        // class equals the one the subclass asks for.
        var innerAdView: ViewGroup? = adView.findInnerAdView(KEY_INNER_AD_VIEW)
        val innerAdViewClass = getInnerAdViewClass()
        // Reuse the existing inner ad view only if it has the expected class;
        // otherwise wrap the assets container in a tagged inner ad view.
        if (innerAdView?.javaClass != innerAdViewClass) {
            // The assets container's current parent can be reused only if it has exactly the
            // expected class and, as the next check shows, carries the tag.
            innerAdView = (assetsContainer.parent as? ViewGroup)?.takeIf { it.javaClass == innerAdViewClass }
            if (innerAdView?.tag != KEY_INNER_AD_VIEW) {
                ViewUtils.removeFromParent(assetsContainer)
                // Builds the group by reflection, so the class returned by getInnerAdViewClass
                // must have a constructor that takes only a Context.
                innerAdView = innerAdViewClass.getDeclaredConstructor(Context::class.java)
                    .newInstance(adView.context)
                    .also { adInnerContainer ->
                        adInnerContainer.tag = KEY_INNER_AD_VIEW
                        adInnerContainer.addView(assetsContainer)
                    }
            }
            (innerAdView?.parent as? ViewGroup)?.removeView(innerAdView)
            adView.addView(innerAdView)
        }

        // This cast holds because the group is either the found view, whose class was checked, or
        // one built from innerAdViewClass.
        internalTrackView(adView, innerAdView as T, clickableViews, friendlyObstructionViews)
    }

    /**
     * When removeInnerAdView is false, the inner group and the assets inside it stay attached, but
     * the extra, AdChoices and media containers are emptied in every case.
     */
    fun untrackView(adView: GfpNativeAdView, removeInnerAdView: Boolean) {
        adView.findInnerAdView(KEY_INNER_AD_VIEW)?.also {
            if (removeInnerAdView) {
                it.removeAllViews()
                adView.removeView(it)
            }
        }
        (adView.additionalContainer as ViewGroup).removeAllViews()
        adView.adChoicesView?.removeAllViews()
        adView.mediaView?.removeAllViews()
        internalUntrackView(adView)
    }

    companion object {
        const val KEY_INNER_AD_VIEW: String = "gfp__ad__inner_ad_view"
    }
}

/*
 * Connects a NativeSimpleAd to a GfpNativeSimpleAdView. trackView renders the ad into the view
 * with options that make the media area clickable through the click handler. untrackView empties
 * the view's additional and media containers and then releases the ad's renderer. Tracking a view
 * again after untrackView renders it from scratch.
 */
package com.naver.gfpsdk.mediation

import android.view.View
import android.view.ViewGroup
import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdView
import com.naver.gfpsdk.internal.mediation.nativead.NativeSimpleAd
import com.naver.gfpsdk.internal.mediation.nativead.NativeSimpleAdRenderingOptions

internal class NdaNativeSimpleAdTracker(
    nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
    val nativeSimpleAd: NativeSimpleAd,
    val clickHandler: ClickHandler,
) : NativeSimpleAdTracker(nativeSimpleAdOptions) {

    override fun trackView(
        adView: GfpNativeSimpleAdView,
        friendlyObstructionViews: Set<View>,
        localExtras: Map<String, Any>
    ) {
        // The main image is bound to the whole ad view when AdChoices sits in its corner.
        val mediaLayout = if (nativeSimpleAdOptions.placeAdChoicesInAdViewCorner) adView else adView.mediaView
        // Only the "main_image" entry is registered as clickable, and it points at either the
        // whole ad view or just its media view.
        nativeSimpleAd.render(
            adView.context,
            NativeSimpleAdRenderingOptions(
                clickHandler = clickHandler,
                clickableViews = mapOf("main_image" to mediaLayout),
                adView = adView,
                nativeSimpleAdOptions = nativeSimpleAdOptions,
                localExtras = localExtras
            )
        )
    }

    override fun untrackView(adView: GfpNativeSimpleAdView) {
        // This assumes the additional container and the media view are ViewGroups, because the
        // casts fail otherwise.
        val additionalContainer = adView.additionalContainer as ViewGroup
        additionalContainer.removeAllViews()
        val mediaLayout = adView.mediaView as ViewGroup
        mediaLayout.removeAllViews()
        // The renderer is released only after the rendered child views have been removed from both
        // containers.
        nativeSimpleAd.releaseRenderer()
    }
}

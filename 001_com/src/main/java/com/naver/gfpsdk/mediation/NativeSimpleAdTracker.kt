package com.naver.gfpsdk.mediation

import android.view.View
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdView

/**
 * Renders a native simple ad into the app's [GfpNativeSimpleAdView] and releases it again (see
 * [NativeSimpleApi.trackView]).
 */
abstract class NativeSimpleAdTracker(val nativeSimpleAdOptions: GfpNativeSimpleAdOptions) {

    abstract fun trackView(
        adView: GfpNativeSimpleAdView,
        friendlyObstructionViews: Set<View>,
        localExtras: Map<String, Any>
    )

    abstract fun untrackView(adView: GfpNativeSimpleAdView)
}

/**
 * The tracker of a native template: [NativeTemplateApi] renders and releases the template itself,
 * so there is nothing left for the tracker to do.
 */
internal class NativeTemplateAdTracker(nativeSimpleAdOptions: GfpNativeSimpleAdOptions) :
    NativeSimpleAdTracker(nativeSimpleAdOptions) {

    override fun trackView(
        adView: GfpNativeSimpleAdView,
        friendlyObstructionViews: Set<View>,
        localExtras: Map<String, Any>
    ) {
        // Do nothing
    }

    override fun untrackView(adView: GfpNativeSimpleAdView) {
        // Do nothing
    }
}

/*
 * Carries the settings for rendering a media extension as one immutable value, with two string key
 * constants kept beside it in the companion object.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.widget.FrameLayout
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.ResolvedTheme

/**
 * Only resolvedTheme and extendedBottomBackgroundHeight lack defaults; since the height follows
 * defaulted parameters, callers that skip those defaults must pass it by name.
 */
data class MediaExtensionRenderingOptions(
    val resolvedTheme: ResolvedTheme,
    val richMediaRenderingOptions: RichMediaRenderingOptions? = null,
    val maxHeightProvider: GfpNativeSimpleAdOptions.MaxHeightProvider = GfpNativeSimpleAdOptions.MAX_HEIGHT_PROVIDER_UNLIMITED,
    val extendedBottomBackgroundHeight: Int,
    val internalBackgroundViewProvider: ((String, FrameLayout) -> Unit)? = null,
    val localExtras: Map<String, Any> = mapOf(),
) {

    companion object {
        const val USE_BOTTOM_GRADIENT = "useBottomGradient"
        const val SPECIAL_DA_GRADIENT_HEIGHT = "specialDAGradientHeight"
    }
}

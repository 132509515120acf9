/*
 * Holds the click handler, optional media view and obstruction views for a full-screen ad, and
 * builds two rendering configurations from them. The markup configuration is fixed to inline
 * MRAID, no JS tag, fluid layout and default banner options. The media configuration needs the
 * media view and also passes on the obstruction views.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.ads.webview.mraid.MraidPlacementType
import com.naver.gfpsdk.BannerViewLayoutType
import com.naver.gfpsdk.GfpBannerAdOptions
import com.naver.gfpsdk.ResolvedTheme

internal data class FullScreenAdRenderingOptions(
    override val clickHandler: ClickHandler,
    val mediaView: NdaMediaView?,
    override val friendlyObstructionViews: Set<View>? = null,
) : ClickableAd {

    fun createBannerOptions() = MarkupAdRenderingOptions(
        clickHandler = clickHandler,
        mraidPlacementType = MraidPlacementType.INLINE,
        useJsTag = false,
        layoutType = BannerViewLayoutType.FLUID,
        bannerAdOptions = GfpBannerAdOptions.Builder().build()
    )

    fun createFullScreenLayout() = MediaRenderingOptions(
        clickHandler = clickHandler,
        mediaView = Validate.checkNotNull(mediaView, "MediaView is null on FullScreenAd Layout"),
        mediaExtensionRenderingOptions = MediaExtensionRenderingOptions(
            resolvedTheme = ResolvedTheme.SYSTEM,
            extendedBottomBackgroundHeight = 0
        ),
        mediaBackgroundType = MediaRenderingOptions.MediaBackgroundType.BLACK,
        enableMediaOverlayDim = false,
        resolvedTheme = ResolvedTheme.SYSTEM,
        null,
        friendlyObstructionViews = friendlyObstructionViews,
    )
}

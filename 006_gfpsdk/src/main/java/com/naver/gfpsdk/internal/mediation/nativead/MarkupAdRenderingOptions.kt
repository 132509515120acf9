/*
 * Holds the settings a markup ad renderer needs: click handling, MRAID placement type, whether a
 * JS tag is used, layout, banner options and optional obstruction views.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import com.naver.ads.util.ClickHandler
import com.naver.ads.webview.mraid.MraidPlacementType
import com.naver.gfpsdk.BannerViewLayoutType
import com.naver.gfpsdk.GfpBannerAdOptions

internal data class MarkupAdRenderingOptions(
    override val clickHandler: ClickHandler,
    val mraidPlacementType: MraidPlacementType,
    val useJsTag: Boolean,
    val layoutType: BannerViewLayoutType,
    val bannerAdOptions: GfpBannerAdOptions,
    override val friendlyObstructionViews: Set<View>? = null
) : ClickableAd

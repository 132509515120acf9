package com.naver.gfpsdk

import android.content.Context

import com.naver.gfpsdk.internal.BannerParam

class GfpBannerAdView : GfpBannerAdViewBase {
    constructor(context: Context, adParam: AdParam) : super(context, adParam)
    internal constructor(context: Context, adParam: AdParam, adMediator: UnifiedAdMediator) : super(context, adParam, adMediator)

    /**
     * A new param is built on each call, with no bulk load control for banners.
     */
    override fun getMutableParam(): BannerParam =
        BannerParam(
            adOption = bannerAdOptions,
            adBulkLoadControlParam = null
        )
}

package com.naver.gfpsdk

import android.content.Context

import com.naver.gfpsdk.internal.BannerAdMutableParam

class GfpBannerAdView : GfpBannerAdViewBase {
    constructor(context: Context, adParam: AdParam) : super(context, adParam)
    internal constructor(context: Context, adParam: AdParam, adMediator: UnifiedAdMediator) : super(context, adParam, adMediator)

    /**
     * A new param is built on each call, from the view's banner options.
     */
    override fun getMutableParam(): BannerAdMutableParam =
        BannerAdMutableParam(
            bannerAdOptions = getBannerAdOptions()
        )
}

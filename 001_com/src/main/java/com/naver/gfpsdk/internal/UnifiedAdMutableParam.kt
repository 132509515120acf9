/*
 * Bundles options for three ad formats together with an optional click handler and interest
 * listener. Each conversion picks one format's options and passes the same two shared objects, so
 * all three formats share one handler and one listener.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpBannerAdOptions
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.UserShowInterestListener

/**
 * JvmOverloads lets Java callers leave out the nullable handler and listener.
 */
internal data class UnifiedAdMutableParam @JvmOverloads constructor(
    val bannerAdOptions: GfpBannerAdOptions,
    val nativeAdOptions: GfpNativeAdOptions,
    val nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
    val clickHandler: ClickHandler? = null,
    val userShowInterestListener: UserShowInterestListener? = null,
) {
    fun toBannerParam(): BannerAdMutableParam {
        return BannerAdMutableParam(bannerAdOptions, clickHandler, userShowInterestListener)
    }

    fun toNativeParam(): NativeAdMutableParam {
        return NativeAdMutableParam(nativeAdOptions, clickHandler, userShowInterestListener)
    }

    fun toNativeSimpleParam(): NativeSimpleAdMutableParam {
        return NativeSimpleAdMutableParam(
            nativeSimpleAdOptions,
            clickHandler,
            userShowInterestListener,
        )
    }
}

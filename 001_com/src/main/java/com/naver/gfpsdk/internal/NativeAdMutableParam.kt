package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.UserShowInterestListener

data class NativeAdMutableParam @JvmOverloads constructor(
    internal val nativeAdOptions: GfpNativeAdOptions,
    internal val clickHandler: ClickHandler? = null,
    internal val userShowInterestListener: UserShowInterestListener? = null
)

/*
 * Bundles native ad options with an optional click handler and listener; @JvmOverloads lets Java
 * callers omit the trailing nullable arguments.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.UserShowInterestListener

data class NativeAdMutableParam @JvmOverloads constructor(
    val nativeAdOptions: GfpNativeAdOptions,
    val clickHandler: ClickHandler? = null,
    val userShowInterestListener: UserShowInterestListener? = null
)

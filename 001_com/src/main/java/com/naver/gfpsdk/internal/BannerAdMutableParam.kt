/*
 * Holds banner options with an optional click handler and interest listener; @JvmOverloads gives
 * Java constructors that omit the trailing ones.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpBannerAdOptions
import com.naver.gfpsdk.UserShowInterestListener

data class BannerAdMutableParam @JvmOverloads constructor(
    val bannerAdOptions: GfpBannerAdOptions,
    val clickHandler: ClickHandler? = null,
    val userShowInterestListener: UserShowInterestListener? = null
)

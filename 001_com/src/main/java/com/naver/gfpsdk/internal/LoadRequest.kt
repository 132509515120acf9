package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpInterstitialAdOptions

/**
 * The request of an interstitial ad: its options and the click handler of its manager.
 */
data class LoadRequest(
    val interstitialAdOptions: GfpInterstitialAdOptions,
    val clickHandler: ClickHandler? = null
)

/*
 * Pairs rewarded ad options with an optional click handler, null by default.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpRewardedAdOptions

data class RewardedAdMutableParam(
    val rewardedAdOptions: GfpRewardedAdOptions,
    val clickHandler: ClickHandler? = null
)

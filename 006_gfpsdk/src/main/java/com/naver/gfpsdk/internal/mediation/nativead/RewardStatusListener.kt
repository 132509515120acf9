/*
 * Receives reward status changes, typed as LoadState, with a reward-callback flag.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.internal.LoadState as RewardStatus

internal interface RewardStatusListener {
    fun onRewardStatusChanged(rewardStatus: RewardStatus, hasRewardCallback: Boolean)
}

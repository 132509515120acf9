/*
 * Callback pair that the reward broadcast receiver invokes, one method per action.
 */
package com.naver.gfpsdk

interface NdaRewardCallbackListener {
    fun onNdaRewardCallbackRetry()
    fun onNdaRewardCallbackCancel()
}

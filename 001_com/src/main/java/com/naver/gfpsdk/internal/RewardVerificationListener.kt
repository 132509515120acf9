/*
 * Callbacks for server reward verification: success, failure with an error, or an error response.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.GfpError

interface RewardVerificationListener {
    fun onSuccessServerRewardVerification()
    fun onFailedServerRewardVerification(error: GfpError)
    fun onReceiveErrorServerRewardVerification()
}

package com.naver.gfpsdk.internal

import com.naver.ads.Nas

/**
 * The server-side reward verification call of a rewarded ad: the ad's S2S callback URL and the
 * values sent to it.
 *
 * @property callbackUrl the S2S callback URL of the ad
 * @property rid the ad call id
 * @property pi the place id
 * @property cid the campaign id
 * @property crid the creative id
 * @property url the ad unit id
 * @property callTimeoutMillis the timeout of the callback request
 */
data class RewardCallbackParam(
    val callbackUrl: String,
    val rid: String?,
    val adInfo: AdInfo?,
    val pi: String?,
    val cid: String?,
    val crid: String?,
    val url: String?,
    val callTimeoutMillis: Long,
    val stn: String? = null
) {
    /**
     * The time the callback values are built.
     */
    val rt: Long
        get() = System.currentTimeMillis()

    val appPackageName: String?
        get() = Nas.getApplicationProperties().packageName
}

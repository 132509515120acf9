package com.naver.gfpsdk

/**
 * Told whether the user shows interest in the ad, i.e. whether the ad view has stayed at least
 * half visible for a second, and again when that changes.
 */
fun interface UserShowInterestListener {
    fun onUserShowInterestChanged(isShowInterest: Boolean)
}

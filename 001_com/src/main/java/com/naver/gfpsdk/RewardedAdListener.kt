package com.naver.gfpsdk

/**
 * Every callback has an empty default body, so an implementer overrides only the events it needs.
 * There are three server reward verification callbacks: success, failure, and a received error
 * that carries no GfpError.
 */
interface RewardedAdListener {
    /**
     * Called when the ad was loaded
     */
    fun onAdLoaded(ad: GfpRewardedAd) {}

    /**
     * Called when a rewarded ad started
     */
    fun onAdStarted(ad: GfpRewardedAd) {}

    /**
     * Called when a rewarded ad was clicked
     */
    fun onAdClicked(ad: GfpRewardedAd) {}

    /**
     * Called when a rewarded ad was closed
     */
    fun onAdClosed(ad: GfpRewardedAd) {}

    /**
     * Called when a rewarded ad was completed
     */
    fun onAdCompleted(ad: GfpRewardedAd) {}

    /**
     * Called when an error occurred
     */
    fun onError(
        ad: GfpRewardedAd,
        error: GfpError,
    ) {}

    /**
     * Called when server reward verification succeeded
     */
    fun onSuccessServerRewardVerification(ad: GfpRewardedAd) {}

    /**
     * Called when server reward verification failed
     *
     * @param error The reason for the failure of the server reward verification.
     */
    fun onFailedServerRewardVerification(
        ad: GfpRewardedAd,
        error: GfpError,
    ) {}

    /**
     * Called when an error was received during server reward verification
     */
    fun onReceiveErrorServerRewardVerification(ad: GfpRewardedAd) {}
}

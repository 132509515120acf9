package com.naver.gfpsdk

import android.app.Activity

/**
 * Represents a rewarded ad that may be shown during app usage.
 *
 * Load an ad, call isLoaded() to determine when the ad is ready, and then call showAd(Activity) to display it.
 */
abstract class GfpRewardedAd : GfpAd {

    /**
     * Loads a new ad.
     */
    abstract fun loadAd()

    /**
     * Shows the ad on the passed activity and returns whether the ad could be shown.
     *
     * @param activity     Activity on which the ad is displayed.
     */
    abstract fun showAd(activity: Activity): Boolean

    /**
     * Should be called to free resources held by this ad.
     */
    abstract fun destroy()

    /**
     * Can be used to determine when the ad has been loaded.
     *
     * @return `true` if the ad has been loaded, `false` otherwise.
     */
    abstract fun isLoaded(): Boolean

    /**
     * Can be used to determine whether the ad has been invalidated.
     *
     * @return Returns `true` if ad is invalidated, `false` otherwise.
     */
    abstract fun isAdInvalidated(): Boolean

    /**
     * Makes a server verification request with some parameters from ad.
     */
    abstract fun requestServerVerification()

    /**
     * Request to close the ad.
     */
    abstract fun close()

    /**
     * Can be used to determine whether server verification is used.
     *
     * @return Returns `true` if server verification is used, `false` otherwise.
     */
    abstract fun isUseServerVerification(): Boolean
}

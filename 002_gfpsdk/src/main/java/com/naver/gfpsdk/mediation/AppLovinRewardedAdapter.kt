/*
 * Wraps an AppLovin MAX rewarded ad in the GFP rewarded-adapter lifecycle. preRequestAd reads the
 * unit ID and app key from the request info and checks for an Activity. doRequestAd then
 * initializes the MAX SDK and, once it is ready, creates, configures and loads a MaxRewardedAd.
 * The inner listener turns each MAX callback into the matching base-class call, such as adLoaded,
 * adClosed, adError or adCompleted. The rewardedAd field is the one piece of state shared by
 * loading, isLoaded, showAd and destroy.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpRewardItem
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.APPLOVIN],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.REWARDED,
)
internal class AppLovinRewardedAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpRewardedAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    /**
     * Set only in preRequestAd; reading it before then throws
     * UninitializedPropertyAccessException, so preRequestAd must run before doRequestAd.
     */
    @VisibleForTesting
    internal lateinit var unitId: String

    @VisibleForTesting
    internal lateinit var appKey: String

    /**
     * Null until the SDK has initialized while the adapter is active, and null again after
     * destroy, so isLoaded and showAd both return false in those states.
     */
    @VisibleForTesting
    internal var rewardedAd: MaxRewardedAd? = null

    override fun preRequestAd() {
        super.preRequestAd()
        unitId = AppLovinUtils.getUnitID(adInfo.sdkRequestInfo)
        appKey = AppLovinUtils.getAppKey(adInfo.sdkRequestInfo)
        Validate.checkNotNull(
            AppLovinUtils.getActivity(context),
            "Please use an activity context."
        )
    }

    override fun doRequestAd() {
        AppLovinInitializer.initialize(
            context,
            appKey,
            object : AppLovinInitializer.MaxInitializeListener {
                override fun onSdkInitialized(maxSdk: AppLovinSdk) {
                    // When isActive() is false, no ad is created or loaded and only a warning is logged.
                    if (!isActive()) {
                        NasLogger.w(TAG, "Not activated but calling request is success")
                        return
                    }
                    maxSdk.settings.isMuted = GfpSdk.getSdkProperties().muteAudio
                    // Reads the lateinit property once into a plain local, which both the instance
                    // lookup and the extra parameter below then use.
                    val unitId = unitId
                    rewardedAd = MaxRewardedAd.getInstance(
                        unitId, maxSdk,
                        AppLovinUtils.getActivity(context)
                    ).apply {
                        // The bid price goes through getBidPrice, so a negative or unparsable
                        // price reaches MAX as "0.0".
                        setExtraParameter(AppLovinUtils.DYNAMIC_BID_KEY, AppLovinUtils.getBidPrice(adInfo))
                        setExtraParameter("disable_b2b_ad_unit_ids", unitId)
                        setListener(MaxRewardedListener())
                        loadAd()
                    }
                    // Signals the request to the base class right after loadAd is issued; the load
                    // result arrives later through MaxRewardedListener.
                    adRequested()
                }

                override fun onSdkInitFailed(message: String) {
                    // A failed SDK start becomes a LOAD_ERROR with the initializer's message, and
                    // no ad instance is created.
                    adError(GfpError(GfpErrorType.LOAD_ERROR, "GFP_THIRD_PARTY_INIT_ERROR", message))
                }
            })
    }

    override fun isLoaded(): Boolean {
        return rewardedAd?.isReady == true
    }

    override fun getExpirationDelay(): Long = INVALID_EXPIRE_TIME

    /**
     * Always false, so staleness is never reported from here.
     */
    override fun isAdInvalidated(): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()
        rewardedAd?.destroy()
        // Clearing the reference makes later isLoaded and showAd calls return false.
        rewardedAd = null
    }

    /**
     * Returns true only when the base class accepts the call and the MAX ad exists and is ready.
     */
    override fun showAd(activity: Activity?): Boolean {
        if (!super.showAd(activity)) {
            return false
        }
        rewardedAd?.run {
            if (isReady) {
                showAd()
                return true
            }
        }
        return false
    }

    @VisibleForTesting
    internal inner class MaxRewardedListener : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd?) {
            adLoaded()
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            adStarted()
            adViewableImpression()
        }

        override fun onAdHidden(ad: MaxAd?) {
            // Passes the base class's invalid elapsed-time marker, not a measured duration.
            adClosed(GfpRewardedAdAdapter.INVALID_ELAPSED_TIME)
        }

        override fun onAdClicked(ad: MaxAd?) {
            adClicked()
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            NasLogger.w(TAG, "onAdLoadFailed ${error?.code} ${error?.message} ${error?.waterfall}")
            adError(
                GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    error?.code.toString(),
                    "[Unit] $adUnitId [MSG] ${error?.message}",
                    EventTrackingStatType.NO_FILL
                )
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            NasLogger.w(TAG, "onAdDisplayFailed ${error?.code} ${error?.message} ${error?.waterfall}")
            adError(
                GfpError(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    error?.code.toString(),
                    "[Unit] ${ad?.adUnitId} [MSG] ${error?.message}",
                    EventTrackingStatType.ERROR
                )
            )
        }

        @Deprecated("deprecated in AppLovin 11.5.4")
        @Suppress("OverridingDeprecatedMember")
        override fun onRewardedVideoStarted(ad: MaxAd?) {
            // Deprecated in AppLovin 11.5.4
            NasLogger.d(TAG, "onRewardedVideoStarted")
        }

        @Deprecated("deprecated in AppLovin 11.5.4")
        @Suppress("OverridingDeprecatedMember")
        override fun onRewardedVideoCompleted(ad: MaxAd?) {
            // Deprecated in AppLovin 11.5.4
            NasLogger.d(TAG, "onRewardedVideoCompleted")
        }

        /**
         * A null reward falls back to a reward item with the label "APPLOVIN" and amount 1, so
         * adCompleted always gets a non-null item.
         */
        override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
            val maxRewardItem =
                reward?.let { GfpRewardItem(it.label, it.amount) }
                    ?: fallbackRewardItem
            adCompleted(maxRewardItem)
        }
    }

    companion object {
        private val TAG = AppLovinRewardedAdapter::class.java.simpleName
        private val fallbackRewardItem = GfpRewardItem("APPLOVIN", 1)
    }
}

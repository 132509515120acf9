/*
 * Loads and shows Google Ad Manager rewarded ads through the Google Mobile Ads SDK and turns its
 * callbacks into GFP adapter events. preRequestAd builds the ad unit path. doRequestAd then loads
 * the ad inside DfpUtils.setVideoMuted, so the mute setting is applied first. The load callback
 * stores the RewardedAd, which is the only state isLoaded and showAd depend on. Dismissal clears
 * it, and load or show failures are reported as GfpError values.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.GfpRewardItem
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.DFP],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.REWARDED
)
internal class DfpRewardedAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpRewardedAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    /**
     * Set in preRequestAd and read in doRequestAd, so preRequestAd must run first or the read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adUnitId: String

    /**
     * Non-null only between a successful load and dismissal.
     */
    @VisibleForTesting
    internal var rewardedAd: RewardedAd? = null

    override fun preRequestAd() {
        super.preRequestAd()
        // For NETWORK_CODE 1234 and AD_UNIT_CODE home this gives /1234/home; blank codes are
        // rejected here, before any request is sent.
        adUnitId = DfpUtils.getAdUnitId(adInfo.sdkRequestInfo)
    }

    override fun doRequestAd() {
        // When the mute setting has changed, the load runs later, in the MobileAds.initialize
        // completion.
        DfpUtils.setVideoMuted(context) {
            // A missing gfp_no extra defaults to -1, and getAdManagerAdRequest sends only positive
            // values.
            RewardedAd.load(
                context,
                adUnitId,
                DfpUtils.getAdManagerAdRequest(
                    context,
                    adParam,
                    adInfo.bidPrice,
                    extraParameters.getInt("gfp_no", -1)
                ),
                DfpRewardedAdLoadCallback()
            )
            // Reported once the load call has started, not when the ad arrives.
            adRequested()
        }
    }

    override fun showAd(activity: Activity): Boolean {
        if (!super.showAd(activity)) return false

        // With no loaded ad, showAd returns false without showing anything.
        val rewardedAd = rewardedAd ?: return false

        // Attached before show so the events raised while showing reach this adapter.
        rewardedAd.fullScreenContentCallback = DfpFullScreenContentCallback()
        rewardedAd.show(activity) { rewardedItem -> reportUserEarnedReward(rewardedItem) }

        return true
    }

    override fun isLoaded(): Boolean {
        return rewardedAd != null
    }

    /**
     * This adapter reports no invalidation and returns a fixed expiration constant instead of a
     * delay from load time.
     */
    override fun isAdInvalidated(): Boolean {
        return false
    }

    override fun getExpirationDelay(): Long {
        return INVALID_EXPIRE_TIME
    }

    private inner class DfpRewardedAdLoadCallback : RewardedAdLoadCallback() {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            this@DfpRewardedAdapter.rewardedAd = rewardedAd
            adLoaded()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            NasLogger.w(
                LOG_TAG,
                "onAdFailedToLoad: code = ${adError.code}, domain = ${adError.domain}, message = ${adError.message}"
            )

            // Every load failure uses LOAD_NO_FILL_ERROR; the stat type still separates Google's
            // no-fill code from other errors.
            this@DfpRewardedAdapter.adError(
                GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    adError.code.toString(),
                    adError.message,
                    DfpUtils.getStatType(adError)
                )
            )
        }

    }

    private inner class DfpFullScreenContentCallback : FullScreenContentCallback() {
        override fun onAdClicked() {
            adClicked()
        }

        override fun onAdImpression() {
            adViewableImpression()
        }

        override fun onAdShowedFullScreenContent() {
            NasLogger.i(LOG_TAG, "onAdShowedFullScreenContent")
            adStarted()
        }

        override fun onAdDismissedFullScreenContent() {
            NasLogger.i(LOG_TAG, "onAdDismissedFullScreenContent")
            // Clearing the ad makes isLoaded false, and a second showAd returns false until a new
            // load.
            rewardedAd = null
            adClosed(INVALID_ELAPSED_TIME)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            NasLogger.w(
                LOG_TAG,
                "onAdFailedToShowFullScreenContent: code = ${adError.code}, domain = ${adError.domain}, message = ${adError.message}"
            )

            // The ad stays stored after a show failure, because only dismissal clears it.
            this@DfpRewardedAdapter.adError(
                GfpError(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    adError.code.toString(),
                    adError.message,
                    DfpUtils.getStatType(adError)
                )
            )
        }
    }

    private fun reportUserEarnedReward(rewardedItem: RewardItem) {
        val type = rewardedItem.type
        val amount = rewardedItem.amount
        NasLogger.d(LOG_TAG, "onUserEarnedReward: type[$type], amount[$amount]")

        adCompleted(
            GfpRewardItem(
                type,
                amount
            )
        )
    }

    companion object {
        private val LOG_TAG = DfpRewardedAdapter::class.java.simpleName
    }
}

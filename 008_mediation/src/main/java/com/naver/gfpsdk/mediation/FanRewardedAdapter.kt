/*
 * Serves rewarded ads from the Audience Network SDK and also acts as that ad's listener.
 * preRequestAd reads the placement id and bid payload and applies the privacy policy. doRequestAd
 * then builds a RewardedVideoAd and starts a bid load, and the SDK callbacks are forwarded to the
 * base class's lifecycle reports. showAd needs the ad held in rewardedAd. The two close callbacks
 * share one flag so that adClosed is reported only once.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdExperienceType
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener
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

import java.util.concurrent.atomic.AtomicBoolean

@Provider(
    renderType = [AdNetwork.FAN],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.REWARDED
)
public class FanRewardedAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpRewardedAdAdapter(
    context,
    adParam,
    ad,
    eventReporter,
    extraParameter
), RewardedVideoAdExtendedListener {

    /**
     * Set in preRequestAd. doRequestAd reads this and bidPayload, and a lateinit read before
     * assignment throws, so preRequestAd must run first.
     */
    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    /**
     * Null until doRequestAd runs and again after destroy. While it is null, isLoaded and
     * isAdInvalidated return false.
     */
    @VisibleForTesting
    internal var rewardedAd: RewardedVideoAd? = null

    /**
     * Shared by both close callbacks. The first getAndSet returns false and reports the close;
     * later calls see true. It is never reset.
     */
    @VisibleForTesting
    internal val didAdClosed = AtomicBoolean(false)

    override fun preRequestAd() {
        super.preRequestAd()

        placementId = FanUtils.getPlacementId(adInfo.sdkRequestInfo)
        bidPayload = FanUtils.getBidPayload(adInfo.sdkRequestInfo)

        FanUtils.setGlobalPrivacyPolicy()
    }

    override fun doRequestAd() {
        // Experience type 1 requests the rewarded interstitial experience. Any other value falls
        // back to plain rewarded.
        val adExperienceType =
            if (rewardedAdOptions.experienceType == rewardedInterstitialType) {
                AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL
            } else {
                AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED
            }

        val rewardedAd = RewardedVideoAd(context, placementId)
        // This adapter is the listener, so the load result arrives later through onAdLoaded or
        // onError.
        rewardedAd.loadAd(
            rewardedAd.buildLoadAdConfig()
                .withAdListener(this)
                .withAdExperience(adExperienceType)
                .withBid(bidPayload)
                .build()
        )
        @Suppress("AssignedValueIsNeverRead")
        this.rewardedAd = rewardedAd
        adRequested()
    }

    /**
     * Base cleanup runs first. Then the SDK ad is destroyed and dropped, so isLoaded afterwards
     * returns false.
     */
    override fun destroy() {
        super.destroy()
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun showAd(activity: Activity?): Boolean {
        // The base checks decide first. The SDK ad is shown only if they pass.
        if (!super.showAd(activity)) {
            return false
        }

        // Copied into a local so the null check and the show call use the same reference.
        val rewardedAd = rewardedAd
        if (rewardedAd != null) {
            if (rewardedAd.show()) {
                adStarted()
                return true
            } else {
                // A failed show destroys the SDK ad but leaves the field set. The method then
                // returns false without reporting a start.
                rewardedAd.destroy()
            }
        }
        return false
    }

    override fun isLoaded(): Boolean = rewardedAd?.isAdLoaded ?: false

    override fun getExpirationDelay(): Long = noExpirationDelay

    override fun isAdInvalidated(): Boolean = rewardedAd?.isAdInvalidated ?: false

    override fun onError(ad: Ad?, adError: AdError?) {
        val errorType =
            if (showAdCalled.get()) GfpErrorType.REWARDED_RENDERING_ERROR else GfpErrorType.LOAD_NO_FILL_ERROR

        adError(
            GfpError(
                errorType,
                adError?.errorCode.toString(),
                adError?.errorMessage,
                FanUtils.getStatType(adError)
            )
        )
    }

    override fun onAdLoaded(ad: Ad?) {
        adLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        adClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        // The SDK's impression log is reported as a viewable impression.
        adViewableImpression()
    }

    override fun onRewardedVideoCompleted() {
        // Each completion grants a reward of amount 1 under the provider name "FAN".
        adCompleted(GfpRewardItem(fanRewardedAdapterProviderName, 1))
    }

    override fun onRewardedVideoClosed() {
        NasLogger.d(LOG_TAG, "onRewardedVideoClosed")
        // Report the close only once, whichever close callback comes first.
        if (!didAdClosed.getAndSet(true)) {
            adClosed(GfpRewardedAdAdapter.INVALID_ELAPSED_TIME)
        }

        // The SDK ad is destroyed on every close callback, the second one included, but the field
        // stays set until destroy.
        rewardedAd?.destroy()
    }

    override fun onRewardedVideoActivityDestroyed() {
        NasLogger.d(LOG_TAG, "onRewardedVideoActivityDestroyed")
        // Same once-only guard as onRewardedVideoClosed, so whichever callback arrives first
        // reports the close.
        if (!didAdClosed.getAndSet(true)) {
            adClosed(GfpRewardedAdAdapter.INVALID_ELAPSED_TIME)
        }

        rewardedAd?.destroy()
    }

    public companion object {
        val LOG_TAG: String = FanRewardedAdapter::class.java.simpleName

        private const val rewardedInterstitialType = 1
        private const val fanRewardedAdapterProviderName = "FAN"

        private const val noExpirationDelay: Long = -1
    }
}

/*
 * Runs a Meta rewarded video ad inside the GFP rewarded flow and serves as its own SDK listener.
 * preRequestAd reads the placement id and bid payload, and doRequestAd needs both to build and
 * load a RewardedVideoAd with the chosen experience type. The SDK callbacks then feed the base
 * adapter's load, error, click, impression, reward and close events. showAd, isLoaded and
 * isAdInvalidated query the held ad and give false when none is held. didAdClosed limits the close
 * event to one report, whether the video closes first or its activity is destroyed first.
 */
package com.naver.gfpsdk.provider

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
import com.naver.gfpsdk.internal.AdData
import com.naver.gfpsdk.internal.CreativeType
import com.naver.gfpsdk.internal.EventReporter
import com.naver.gfpsdk.internal.ProductType
import com.naver.gfpsdk.internal.RenderType
import java.util.concurrent.atomic.AtomicBoolean

@Provider(
    renderType = RenderType.FAN,
    creativeType = [CreativeType.BANNER, CreativeType.VIDEO, CreativeType.NATIVE],
    productType = ProductType.REWARDED
)
internal class FanRewardedAdapter(
    context: Context,
    adParam: AdParam,
    ad: AdData,
    eventReporter: EventReporter,
    extraParameter: Bundle
) : GfpRewardedAdAdapter(context, adParam, ad, eventReporter, extraParameter),
    RewardedVideoAdExtendedListener {

    /**
     * Set in preRequestAd; reading it before then throws UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    @VisibleForTesting
    internal var rewardedAd: RewardedVideoAd? = null

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.getAdInfo())
        bidPayload = FanUtils.getBidPayload(adInfo.getAdInfo())
    }

    override fun doRequestAd() {
        // An experienceType of 1 selects rewarded interstitial; any other value falls back to
        // plain rewarded.
        val adExperienceType =
            if (rewardedAdOptions.experienceType == 1) {
                AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL
            } else {
                AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED
            }
        rewardedAd = RewardedVideoAd(context, placementId).also {
            it.loadAd(
                it.buildLoadAdConfig()
                    .withAdListener(this)
                    .withAdExperience(adExperienceType)
                    .withBid(bidPayload)
                    .build()
            )
        }
        // adRequested is reported as soon as loadAd has been called, before any load callback
        // arrives.
        adRequested()
    }

    override fun destroy() {
        super.destroy()
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun showAd(activity: Activity?): Boolean {
        if (!super.showAd(activity)) {
            return false
        }

        // Inside run, destroy() resolves to the RewardedVideoAd, not the adapter, so after a
        // failed show the field still holds the destroyed ad; a null ad gives false.
        val success = rewardedAd?.run {
            if (show()) {
                adStarted()
                true
            } else {
                destroy()
                false
            }
        } ?: false
        return success
    }

    override fun isLoaded(): Boolean {
        return rewardedAd?.run { isAdLoaded } ?: false
    }

    override fun getExpirationDelay(): Long {
        return EXPIRATION_DELAY
    }

    override fun isAdInvalidated(): Boolean {
        return rewardedAd?.isAdInvalidated ?: false
    }

    override fun onError(ad: Ad?, error: AdError?) {
        super.adError(
            GfpError.invoke(
                type = if (showAdCalled.get()) {
                    GfpErrorType.REWARDED_RENDERING_ERROR
                } else {
                    GfpErrorType.LOAD_NO_FILL_ERROR
                },
                code = error?.errorCode.toString(),
                message = error?.errorMessage,
                statType = FanUtils.getStatType(error)
            )
        )
    }

    override fun onAdLoaded(ad: Ad?) {
        NasLogger.d(LOG_TAG, "onAdLoaded")
        super.adLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        NasLogger.d(LOG_TAG, "onAdClicked")
        super.adClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        NasLogger.d(LOG_TAG, "onLoggingImpression")
        super.adViewableImpression()
    }

    /**
     * Each completion grants a fixed reward of one unit of type FAN.
     */
    override fun onRewardedVideoCompleted() {
        NasLogger.d(LOG_TAG, "onRewardedVideoCompleted")
        super.adCompleted(GfpRewardItem(REWARD_TYPE, REWARD_AMOUNT))
    }

    override fun onRewardedVideoClosed() {
        NasLogger.d(LOG_TAG, "onRewardedVideoClosed")
        // getAndSet lets only the first of the two close callbacks report adClosed; the SDK ad is
        // destroyed in both.
        if (!didAdClosed.getAndSet(true)) {
            super.adClosed(INVALID_ELAPSED_TIME)
        }
        rewardedAd?.destroy()
    }

    override fun onRewardedVideoActivityDestroyed() {
        NasLogger.d(LOG_TAG, "onRewardedVideoActivityDestroyed")
        if (!didAdClosed.getAndSet(true)) {
            super.adClosed(INVALID_ELAPSED_TIME)
        }
        rewardedAd?.destroy()
    }

    companion object {

        val LOG_TAG: String = FanRewardedAdapter::class.java.simpleName

        private const val EXPIRATION_DELAY = -1L
        private const val REWARD_TYPE = "FAN"
        private const val REWARD_AMOUNT = 1
    }

    @VisibleForTesting
    internal val didAdClosed = AtomicBoolean(false)
}

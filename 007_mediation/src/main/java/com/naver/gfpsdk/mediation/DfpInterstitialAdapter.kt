/*
 * Loads and shows a Google Ad Manager interstitial for banner, video and native creatives.
 * preRequestAd sets the unit id, and doRequestAd starts InterstitialAd.load through
 * DfpUtils.setVideoMuted. DfpInterstitialAdLoadCallback stores the loaded ad, which both isLoaded
 * and showAd read. showAd attaches DfpFullScreenContentCallback before showing the ad. That
 * callback reports start, click, impression, close and rendering errors, and it clears the ad on
 * dismissal.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork

@Provider(
    renderType = [AdNetwork.DFP],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.INTERSTITIAL
)
internal class DfpInterstitialAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpInterstitialAdAdapter(context, adParam, ad, eventReporter, extraParameter) {
    private lateinit var adUnitId: String

    @VisibleForTesting
    internal var interstitialAd: InterstitialAd? = null

    /**
     * Attached in showAd just before show, so it receives only the events of that display.
     */
    inner class DfpFullScreenContentCallback : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            NasLogger.i(LOG_TAG, "onAdShowedFullScreenContent")
            adStarted()
        }

        override fun onAdDismissedFullScreenContent() {
            NasLogger.i(LOG_TAG, "onAdDismissedFullScreenContent")
            // Dropping the ad makes isLoaded false and makes showAd return false for it
            // afterwards.
            interstitialAd = null
            adClosed(INVALID_ELAPSED_TIME)
        }

        override fun onAdClicked() {
            adClicked()
        }

        override fun onAdImpression() {
            // Here the impression counts as viewable, whereas the banner adapters report a
            // rendered one.
            adViewableImpression()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            val errorType = GfpErrorType.INTERSTITIAL_RENDERING_ERROR
            val errorCode = adError.code.toString()
            val errorMsg = adError.message
            adError(GfpError(errorType, errorCode, errorMsg, DfpUtils.getStatType(adError)))
        }
    }

    inner class DfpInterstitialAdLoadCallback : InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            this@DfpInterstitialAdapter.interstitialAd = interstitialAd
            adLoaded()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // The type depends on whether showAd has already been called: if so, the failure is
            // reported as a rendering error, and otherwise as no fill.
            val errorType = if (showAdCalled.get()) {
                GfpErrorType.INTERSTITIAL_RENDERING_ERROR
            } else {
                GfpErrorType.LOAD_NO_FILL_ERROR
            }
            val errorCode = adError.code.toString()
            val errorMsg = adError.message
            adError(GfpError(errorType, errorCode, errorMsg, DfpUtils.getStatType(adError)))
        }
    }

    override fun preRequestAd() {
        super.preRequestAd()
        adUnitId = DfpUtils.getAdUnitId(adInfo.sdkRequestInfo)
    }

    override fun doRequestAd() {
        val activityContext = context
        // The load and adRequested run only when setVideoMuted invokes this lambda, so adRequested
        // follows the load call instead of preceding it.
        val requestAd = {
            val adRequest =
                DfpUtils.getAdManagerAdRequest(context, adParam, adInfo.bidPrice, extraParameters.getInt("gfp_no", -1))
            val loadCallback = DfpInterstitialAdLoadCallback()

            InterstitialAd.load(context, adUnitId, adRequest, loadCallback)
            adRequested()
        }

        DfpUtils.setVideoMuted(activityContext, requestAd)
    }

    override fun showAd(activity: Activity): Boolean {
        // The base check runs first; if it refuses, the ad is left untouched.
        if (!super.showAd(activity)) {
            return false
        }

        // Returns false when no ad has loaded yet or when it was cleared on dismissal.
        interstitialAd?.let {
            it.fullScreenContentCallback = DfpFullScreenContentCallback()
            it.show(activity)
        } ?: return false

        return true
    }

    /**
     * This adapter reports no expiry delay and never treats its ad as invalidated.
     */
    override fun getExpirationDelay(): Long = INVALID_EXPIRE_TIME

    override fun isAdInvalidated(): Boolean = false

    override fun isLoaded(): Boolean = interstitialAd != null

    companion object {
        private val LOG_TAG = DfpInterstitialAdapter::class.java.simpleName
    }
}

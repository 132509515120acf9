/*
 * Loads and shows Audience Network interstitials through the interstitial adapter base, acting as
 * its own SDK listener. preRequestAd fills the lateinit placement ID and bid payload that
 * doRequestAd needs, so it must run first. doRequestAd creates an InterstitialAd, starts a bid
 * load and keeps the instance until destroy. isLoaded, isAdInvalidated and showAd all read that
 * instance and return false when there is none. SDK callbacks become the base class's load, error,
 * click, impression, start and close reports, and the close is reported once.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdExtendedListener
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork

import java.util.concurrent.atomic.AtomicBoolean

@Provider(
    renderType = [AdNetwork.FAN],
    creativeType = [AdFormat.BANNER, AdFormat.VIDEO, AdFormat.NATIVE],
    productType = AdType.INTERSTITIAL
)
internal class FanInterstitialAdapter internal constructor(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpInterstitialAdAdapter(context, adParam, ad, eventReporter, extraParameter), InterstitialAdExtendedListener {

    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    @VisibleForTesting
    internal var interstitialAd: InterstitialAd? = null

    /**
     * Shared by both close callbacks, so adClosed is reported once, whichever of dismissal or
     * activity destruction arrives first.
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
        // The adapter itself is passed as the listener, so the callbacks below all come from the
        // loads started here.
        val newInterstitialAd = InterstitialAd(context, placementId)
        newInterstitialAd.loadAd(
            newInterstitialAd.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(bidPayload)
                .build()
        )
        interstitialAd = newInterstitialAd
        adRequested()
    }

    override fun isLoaded(): Boolean {
        // False when no ad has been requested or after destroy has cleared it.
        interstitialAd?.let { return it.isAdLoaded }
        return false
    }

    /**
     * getFanExpirationDelay always returns -1, so that is the delay the base class receives.
     */
    override fun getExpirationDelay(): Long {
        return getFanExpirationDelay()
    }

    fun getFanExpirationDelay(): Long {
        return -1
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun showAd(activity: Activity): Boolean {
        // The base class decides first, and the SDK's show is tried only if the base class returns
        // true.
        val isShown = super.showAd(activity)
        if (!isShown) {
            return false
        }

        // If the SDK's show() returns false, the ad is destroyed and false is returned; with no
        // stored ad the result is also false.
        interstitialAd?.let {
            if (it.show()) return true
            it.destroy()
        }
        return false
    }

    override fun isAdInvalidated(): Boolean {
        interstitialAd?.let { return it.isAdInvalidated }
        return false
    }

    @VisibleForTesting
    internal fun createAndLoadInterstitialAd(): InterstitialAd {
        val newInterstitialAd = InterstitialAd(context, placementId)
        newInterstitialAd.loadAd(
            newInterstitialAd.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(bidPayload)
                .build()
        )
        return newInterstitialAd
    }

    override fun onError(ad: Ad?, error: AdError?) {
        // showAdCalled comes from the base class: an error after showAd was called counts as a
        // rendering error, and any earlier error counts as no fill.
        val errorType = if (showAdCalled.get()) {
            GfpErrorType.INTERSTITIAL_RENDERING_ERROR
        } else {
            GfpErrorType.LOAD_NO_FILL_ERROR
        }
        // Calling toString on the nullable code and message yields the text "null" when the SDK
        // passes no error.
        adError(
            GfpError(
                errorType = errorType,
                errorSubType = error?.errorCode.toString(),
                errorMessage = error?.errorMessage.toString(),
                stat = FanUtils.getStatType(error)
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
        // The SDK's impression logging is reported as a viewable impression, whereas the banner
        // adapter reports a rendered one.
        adViewableImpression()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        adStarted()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        NasLogger.i(LOG_TAG, "onInterstitialDismissed")
        // getAndSet(true) returns the previous value, so only the first of the two close callbacks
        // sees false and reports adClosed, passing INVALID_ELAPSED_TIME as the elapsed time.
        if (didAdClosed.getAndSet(true).not()) {
            adClosed(INVALID_ELAPSED_TIME)
        }
    }

    /**
     * The extended listener's rewarded callbacks are only logged; none of them is forwarded to the
     * base class.
     */
    override fun onRewardedAdCompleted() {
        NasLogger.i(LOG_TAG, "onRewardedAdCompleted")
    }

    override fun onRewardedAdServerSucceeded() {
        NasLogger.i(LOG_TAG, "onRewardedAdServerSucceeded")
    }

    override fun onRewardedAdServerFailed() {
        NasLogger.i(LOG_TAG, "onRewardedAdServerFailed")
    }

    override fun onInterstitialActivityDestroyed() {
        NasLogger.i(LOG_TAG, "onInterstitialActivityDestroyed")
        if (didAdClosed.getAndSet(true).not()) {
            adClosed(INVALID_ELAPSED_TIME)
        }
    }

    companion object {
        /**
         * The class's simple name, used as the tag for every log line in this adapter.
         */
        val LOG_TAG: String = FanInterstitialAdapter::class.java.simpleName

        const val EXPIRATION_DELAY: Long = -1L
    }
}

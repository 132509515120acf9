/*
 * Adapts an Audience Network `InterstitialAd` to `GfpInterstitialAdAdapter`, with the adapter
 * itself acting as the SDK listener. `preRequestAd` reads the placement id and bid payload.
 * `doRequestAd` creates the ad, loads it with the bid and keeps it for `isLoaded`, `showAd`,
 * `isAdInvalidated` and `destroy`. SDK callbacks map to the base adapter's load, click,
 * impression, start, close and error reports. `didAdClosed` ensures the close is reported once
 * even when both the dismissal and activity-destroyed callbacks arrive.
 */
package com.naver.gfpsdk.provider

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
import com.naver.gfpsdk.internal.AdData
import com.naver.gfpsdk.internal.CreativeType
import com.naver.gfpsdk.internal.EventReporter
import com.naver.gfpsdk.internal.ProductType
import com.naver.gfpsdk.internal.RenderType
import java.util.concurrent.atomic.AtomicBoolean

@Provider(
    renderType = RenderType.FAN,
    creativeType = [ CreativeType.BANNER, CreativeType.NATIVE, CreativeType.VIDEO ],
    productType = ProductType.INTERSTITIAL
)
class FanInterstitialAdapter(
    context: Context,
    adParam: AdParam,
    ad: AdData,
    eventReporter: EventReporter,
    extraParameter: Bundle
) : GfpInterstitialAdAdapter(context, adParam, ad, eventReporter, extraParameter),
    InterstitialAdExtendedListener {
    companion object {
        val LOG_TAG: String = FanInterstitialAdapter::class.java.simpleName
        /**
         * Returned unchanged by `getExpirationDelay`.
         */
        const val defaultExpirationDelay = -1L
    }

    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    @VisibleForTesting
    internal var interstitialAd: InterstitialAd? = null

    /**
     * `getAndSet(true)` lets only the first of the two close callbacks call `adClosed`.
     */
    @VisibleForTesting
    internal val didAdClosed = AtomicBoolean(false)

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.providerData)
        bidPayload = FanUtils.getBidPayload(adInfo.providerData)
    }

    override fun doRequestAd() {
        val ad = InterstitialAd(context, placementId)
        ad.loadAd(
            ad.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(bidPayload)
                .build()
        )
        interstitialAd = ad
        adRequested()
    }

    override fun isLoaded(): Boolean {
        // Returns false when no ad exists, such as before `doRequestAd` or after `destroy`.
        return interstitialAd?.isAdLoaded ?: false
    }

    override fun getExpirationDelay(): Long {
        return defaultExpirationDelay
    }

    override fun destroy() {
        super.destroy()

        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun showAd(activity: Activity): Boolean {
        // The base adapter's check runs first; if it refuses, the SDK ad is not touched.
        if (!super.showAd(activity)) {
            return false
        }

        // A failed `show()` destroys the SDK ad and returns false. A null ad also returns false.
        return interstitialAd?.let { ad ->
            if (ad.show()) {
                true
            } else {
                ad.destroy()
                false
            }
        } ?: false
    }

    override fun isAdInvalidated(): Boolean {
        // With no ad, this reports not invalidated.
        return interstitialAd?.isAdInvalidated ?: false
    }

    @VisibleForTesting
    internal fun createAndLoadInterstitialAd(): InterstitialAd {
        val ad = InterstitialAd(context, placementId)
        ad.loadAd(
            ad.buildLoadAdConfig()
                .withAdListener(this)
                .withBid(bidPayload)
                .build()
        )
        return ad
    }

    /**
     * `showAdCalled` comes from the base adapter. An error after a show attempt is reported as a
     * rendering error; any earlier error counts as no-fill. With a null `adError`, both the code
     * and the message become the string "null".
     */
    override fun onError(ad: Ad?, adError: AdError?) {
        // Ad error callback
        val errorType = if (showAdCalled.get())
            GfpErrorType.INTERSTITIAL_RENDERING_ERROR
        else
            GfpErrorType.LOAD_NO_FILL_ERROR
        adError(
            GfpError(
                errorType = errorType,
                errorCode = adError?.errorCode.toString(),
                errorMessage = adError?.errorMessage.toString(),
                statTypeValue = FanUtils.getStatType(adError)
            )
        )
    }

    override fun onAdLoaded(ad: Ad?) {
        NasLogger.d(LOG_TAG, "onAdLoaded")
        adLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        NasLogger.d(LOG_TAG, "onAdClicked")
        adClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        // Ad impression logged callback
        NasLogger.d(LOG_TAG, "onLoggingImpression")
        // Unlike the banner adapter, this reports a viewable rather than a rendered impression.
        adViewableImpression()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        // Interstitial ad displayed callback
        NasLogger.d(LOG_TAG, "onInterstitialDisplayed")
        adStarted()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        // Interstitial dismissed callback
        NasLogger.d(LOG_TAG, "onInterstitialDismissed")

        // Report the close only once.
        if (!didAdClosed.getAndSet(true)) {
            adClosed()
        }
    }

    /**
     * Either this callback or `onInterstitialDismissed`, whichever comes first, reports the close.
     */
    override fun onInterstitialActivityDestroyed() {
        NasLogger.d(LOG_TAG, "onInterstitialActivityDestroyed")
        if (!didAdClosed.getAndSet(true)) {
            adClosed()
        }
    }

    /**
     * The three rewarded callbacks are required by `InterstitialAdExtendedListener` and are
     * ignored here.
     */
    override fun onRewardedAdCompleted() {
        // unused
    }

    override fun onRewardedAdServerSucceeded() {
        // unused
    }

    override fun onRewardedAdServerFailed() {
        // unused
    }
}

/*
 * Loads Audience Network banner ads for the banner adapter base. preRequestAd must run before
 * doRequestAd, because it fills the lateinit placement ID, bid payload and banner size that
 * doRequestAd reads. doRequestAd builds an AdView and starts a bid load. The inner listener turns
 * SDK callbacks into the base class's loaded, error, click and impression reports. The view and
 * the loaded size are kept until destroy clears them.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.annotation.VisibleForTesting

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.AdSize as RequestSize

@Provider(
    renderType = [AdNetwork.FAN],
    creativeType = [AdFormat.BANNER]
)
internal class FanBannerAdapter internal constructor(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    /**
     * Set in preRequestAd from the request info; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    /**
     * Chosen by convertAdSize and reused in onAdLoaded to report the loaded size.
     */
    @VisibleForTesting
    internal lateinit var fanAdSize: AdSize

    @VisibleForTesting
    internal var adView: AdView? = null

    /**
     * Stays null until onAdLoaded, so getAdSize returns null before a load and after destroy.
     */
    @VisibleForTesting
    internal var gfpAdSize: GfpBannerAdSize? = null

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.sdkRequestInfo)
        bidPayload = FanUtils.getBidPayload(adInfo.sdkRequestInfo)
        // convertAdSize returns null for an empty size list or an unmatched height, and that null
        // is what Validate.checkNotNull receives.
        fanAdSize = Validate.checkNotNull(
            convertAdSize(adInfo.requestSizes), "Invalid request sizes."
        )
        FanUtils.setGlobalPrivacyPolicy()
    }

    override fun doRequestAd() {
        // Only the AdView constructor is guarded; the onSuccess block, including loadAd, runs
        // outside runCatching, so its exceptions propagate.
        runCatching {
            AdView(context, placementId, bidPayload)
        }.onSuccess { fanAdView ->
            fanAdView.loadAd(
                fanAdView.buildLoadAdConfig()
                    .withAdListener(FanBannerAdListener())
                    .withBid(bidPayload)
                    .build()
            )
            // The view is stored after its load has started, and adRequested is reported only on
            // this success path.
            adView = fanAdView
            adRequested()
        }.onFailure { throwable ->
            adError(
                GfpError(
                    errorType = GfpErrorType.LOAD_ERROR,
                    errorSubType = "GFP_THIRD_PARTY_INIT_ERROR",
                    errorMessage = "Failed to construct AdView [MSG] ${throwable.message}"
                )
            )
        }
    }

    override fun getAdView(): View? {
        return adView
    }

    override fun getAdSize(): GfpBannerAdSize? {
        return gfpAdSize
    }

    override fun destroy() {
        super.destroy()
        // Destroys the SDK view after the base cleanup, then drops both references so getAdView
        // and getAdSize return null.
        adView?.destroy()
        adView = null
        gfpAdSize = null
    }

    @VisibleForTesting
    internal fun convertAdSize(requestSizes: List<RequestSize>): AdSize? {
        // Only the first requested size is examined, and only its height, so width is ignored:
        // 320x50 maps to BANNER_HEIGHT_50, 300x250 maps to RECTANGLE_HEIGHT_250, and a height of
        // 100 or an empty list gives null.
        val gfpAdSize = requestSizes.getOrNull(0) ?: return null
        return when (gfpAdSize.height) {
            AdSize.BANNER_HEIGHT_50.height -> AdSize.BANNER_HEIGHT_50
            AdSize.BANNER_HEIGHT_90.height -> AdSize.BANNER_HEIGHT_90
            AdSize.RECTANGLE_HEIGHT_250.height -> AdSize.RECTANGLE_HEIGHT_250
            else -> null
        }
    }

    @VisibleForTesting
    inner class FanBannerAdListener : AdListener {
        /**
         * Every SDK load error is reported as a no-fill; when adError is null the subtype becomes
         * the text "null".
         */
        override fun onError(ad: Ad?, adError: AdError?) {
            adError(
                GfpError(
                    errorType = GfpErrorType.LOAD_NO_FILL_ERROR,
                    errorSubType = adError?.errorCode.toString(),
                    errorMessage = adError?.errorMessage,
                    stat = FanUtils.getStatType(adError)
                )
            )
        }

        override fun onAdLoaded(ad: Ad?) {
            // The reported size is the FAN size chosen before the request, not one measured from
            // the loaded view.
            gfpAdSize = GfpBannerAdSize(fanAdSize.width, fanAdSize.height)
            adLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            adClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            adRenderedImpression()
        }
    }
}

/*
 * Adapts an Audience Network banner `AdView` to the `GfpBannerAdAdapter` lifecycle. `preRequestAd`
 * must run first: it fills the lateinit placement id, bid payload and `fanAdSize` from the ad
 * info, and `doRequestAd` reads them. `doRequestAd` then builds and loads the view with the bid.
 * The inner listener turns SDK callbacks into the base adapter's `adLoaded`, `adClicked`,
 * `adError` and `adRenderedImpression` calls. `gfpAdSize` stays null until the load succeeds and
 * is cleared again by `destroy`, so `getAdSize` returns null outside that window.
 */
package com.naver.gfpsdk.provider

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.VisibleForTesting
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.AdData
import com.naver.gfpsdk.internal.EventReporter
import com.naver.gfpsdk.internal.RenderType
import com.naver.gfpsdk.internal.CreativeType
import com.naver.gfpsdk.internal.RequestSize

@Provider(
    renderType = RenderType.FAN,
    creativeType = [CreativeType.BANNER] // 배너 타입
)
class FanBannerAdapter(
    context: Context,
    adParam: AdParam,
    ad: AdData,
    eventReporter: EventReporter,
    extraParameter: Bundle
) : GfpBannerAdAdapter(context, adParam, ad, eventReporter, extraParameter) {
    companion object {
        val LOG_TAG: String = FanBannerAdapter::class.java.simpleName
    }
    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    @VisibleForTesting
    internal lateinit var fanAdSize: AdSize

    @VisibleForTesting
    internal var adView: AdView? = null

    @VisibleForTesting
    internal var gfpAdSize: GfpBannerAdSize? = null

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.providerData)
        bidPayload = FanUtils.getBidPayload(adInfo.providerData)
        // A null from `convertAdSize`, meaning no request sizes or an unsupported height, goes to
        // `Validate.checkNotNull` with the message about invalid request sizes.
        fanAdSize = Validate.checkNotNull(
            convertAdSize(adInfo.requestSizes),
            "Invalid request sizes."
        )
    }

    override fun doRequestAd() {
        // Only the constructor runs inside `runCatching`. An exception thrown by `loadAd` in
        // `onSuccess` is not turned into the `GFP_THIRD_PARTY_INIT_ERROR` load error below.
        runCatching { AdView(context, placementId, bidPayload) }
            .onSuccess { adView ->
                adView.loadAd(
                    adView.buildLoadAdConfig()
                        .withAdListener(FanBannerAdListener())
                        .withBid(bidPayload)
                        .build()
                )
                // The view is kept so that `getAdView` can hand it out and `destroy` can release
                // it.
                this.adView = adView
                adRequested()
            }
            .onFailure { error ->
                NasLogger.e(
                    LOG_TAG,
                    "Failed to construct AdView: %s",
                    error.message
                )
                adError(GfpError(
                    errorType = GfpErrorType.LOAD_ERROR,
                    errorCode = "GFP_THIRD_PARTY_INIT_ERROR",
                    errorMessage = error.message
                ))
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
        // Releases the SDK view and clears the loaded size, so later `getAdView` and `getAdSize`
        // calls return null.
        adView?.destroy()
        adView = null
        gfpAdSize = null
    }

    /**
     * Impressions for this adapter come from the listener's `onLoggingImpression`, which reports
     * `adRenderedImpression`.
     */
    override fun hasImpressionCallback() = true

    @VisibleForTesting
    internal fun convertAdSize(requestSizes: List<RequestSize>): AdSize? {
        if (requestSizes.isEmpty()) {
            return null
        }

        // Only the first requested size is considered, and only its height is compared; the width
        // is ignored. For example, a first size of 320x90 maps to `BANNER_HEIGHT_90`, while a
        // height matching none of the three constants yields null.
        val requestSize = requestSizes[0]
        return when (requestSize.height) {
            AdSize.BANNER_HEIGHT_50.height -> AdSize.BANNER_HEIGHT_50
            AdSize.BANNER_HEIGHT_90.height -> AdSize.BANNER_HEIGHT_90
            AdSize.RECTANGLE_HEIGHT_250.height -> AdSize.RECTANGLE_HEIGHT_250
            else -> null
        }
    }

    @VisibleForTesting
    inner class FanBannerAdListener : AdListener {

        /**
         * Every SDK error becomes `LOAD_NO_FILL_ERROR`. When `adError` is null, the code is the
         * string "null" and the message is null.
         */
        override fun onError(ad: Ad?, adError: AdError?) {
            // Ad error callback
            adError(
                GfpError(
                    errorType = GfpErrorType.LOAD_NO_FILL_ERROR,
                    errorCode = adError?.errorCode.toString(),
                    errorMessage = adError?.errorMessage,
                    statTypeValue = FanUtils.getStatType(adError)
                )
            )
        }

        override fun onAdLoaded(ad: Ad?) {
            // The reported size is copied from the `AdSize` chosen in `preRequestAd`, not measured
            // from the loaded view.
            gfpAdSize = GfpBannerAdSize(fanAdSize.width, fanAdSize.height)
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
            adRenderedImpression()
        }
    }
}

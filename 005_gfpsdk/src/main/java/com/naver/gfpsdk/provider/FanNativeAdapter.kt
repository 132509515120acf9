/*
 * Loads a FAN native ad from a bid payload and reports the outcome to GFP. preRequestAd must run
 * first, because it fills placementId and bidPayload from the provider info that doRequestAd
 * reads. doRequestAd builds the ad, starts loading with a FanNativeAdListener and reports the
 * request. When the load succeeds, the listener picks FanNativeApi or FanNativeBannerApi by the
 * ad's concrete type; their prepare reports back to this adapter. Clicks and impressions are
 * forwarded, and destroy releases the ad.
 */
package com.naver.gfpsdk.provider

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.naver.ads.NasLogger
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.AdData
import com.naver.gfpsdk.internal.CreativeType
import com.naver.gfpsdk.internal.EventReporter
import com.naver.gfpsdk.internal.RenderType

@Provider(renderType = RenderType.FAN, creativeType = CreativeType.NATIVE)
internal class FanNativeAdapter(
    context: Context,
    adParam: AdParam,
    ad: AdData,
    eventReporter: EventReporter,
    extraParameter: Bundle
) : GfpNativeAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    /**
     * Reading this before preRequestAd has assigned it throws
     * UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    /**
     * Set only after loadAd has been started. It is null before a request and after destroy.
     */
    @VisibleForTesting
    internal var nativeAd: NativeAdBase? = null

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.getProviderInfo())
        bidPayload = FanUtils.getBidPayload(adInfo.getProviderInfo())
    }

    override fun doRequestAd() {
        // Only fromBidPayload is inside runCatching; an exception thrown by loadAd in onSuccess is
        // not turned into an adError.
        runCatching {
            NativeAdBase.fromBidPayload(context, placementId, bidPayload)
        }.onSuccess { ad ->
            ad.loadAd(
                ad.buildLoadAdConfig()
                    .withAdListener(FanNativeAdListener())
                    .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                    .withPreloadedIconView(-1, -1)
                    .withBid(bidPayload)
                    .build()
            )
            // onAdLoaded dispatches on this field, so it must hold the instance being loaded.
            nativeAd = ad
            adRequested()
        }.onFailure {
            // The exception's message, which may be null, becomes the error message.
            adError(GfpError(GfpErrorType.LOAD_ERROR, "GFP_INTERNAL_ERROR", it.message))
        }
    }

    /**
     * Clearing the field makes a second destroy skip the ad calls.
     */
    override fun destroy() {
        super.destroy()
        nativeAd?.unregisterView()
        nativeAd?.destroy()
        nativeAd = null
    }

    @VisibleForTesting
    internal inner class FanNativeAdListener : NativeAdListener {

        override fun onMediaDownloaded(ad: Ad) {
            NasLogger.d(LOG_TAG, "onMediaDownloaded")
        }

        /**
         * Every FAN error is reported as LOAD_NO_FILL_ERROR, with the numeric code as a string and
         * the stat type chosen by FanUtils.
         */
        override fun onError(ad: Ad, adError: AdError) {
            this@FanNativeAdapter.adError(
                GfpError(
                    GfpErrorType.LOAD_NO_FILL_ERROR,
                    adError.errorCode.toString(),
                    adError.errorMessage,
                    FanUtils.getStatType(adError)
                )
            )
        }

        override fun onAdLoaded(ad: Ad) {
            NasLogger.d(LOG_TAG, "onAdLoaded")

            // The dispatch uses the adapter's field, not the callback's ad. The explicit casts are
            // needed because Kotlin cannot smart-cast a mutable var property.
            when(nativeAd) {
                is NativeAd -> {
                    FanNativeApi.prepare(nativeAdOptions, nativeAd as NativeAd, this@FanNativeAdapter)
                }
                is NativeBannerAd -> {
                    FanNativeBannerApi.prepare(nativeAdOptions, nativeAd as NativeBannerAd, this@FanNativeAdapter)
                }
                else -> {
                    // This branch also catches a null field, for example after destroy.
                    adError(
                        GfpError(
                        GfpErrorType.LOAD_NO_FILL_ERROR,
                        "GFP_NO_FILL",
                        "Native ad type is not of type NativeAd or NativeBannerAd.",
                        EventTrackingStatType.NO_FILL
                        )
                    )
                }
            }
        }

        override fun onAdClicked(ad: Ad) {
            NasLogger.d(LOG_TAG, "onAdClicked")
            adClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            NasLogger.d(LOG_TAG, "onLoggingImpression")
            adRenderedImpression()
        }
    }

    companion object {
        val LOG_TAG: String = FanNativeAdapter::class.java.simpleName
    }
}

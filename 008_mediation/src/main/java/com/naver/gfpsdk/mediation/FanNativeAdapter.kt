/*
 * Loads a FAN native ad from a bid payload and turns its callbacks into the base adapter's events.
 * preRequestAd reads the placement id and bid payload and applies the privacy policy. doRequestAd
 * must run after it, because it reads both lateinit fields. Load results come back through
 * FanNativeAdListener, whose onAdLoaded hands the ad to FanNativeApi or FanNativeBannerApi by its
 * concrete type, and destroy releases the FAN ad.
 */
package com.naver.gfpsdk.mediation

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
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork

@Provider(renderType = [AdNetwork.FAN], creativeType = [AdFormat.NATIVE])
internal class FanNativeAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpNativeAdAdapter(context, adParam, ad, eventReporter, extraParameter) {

    @VisibleForTesting
    internal var nativeAd: NativeAdBase? = null

    @VisibleForTesting
    internal lateinit var placementId: String

    @VisibleForTesting
    internal lateinit var bidPayload: String

    override fun preRequestAd() {
        super.preRequestAd()
        placementId = FanUtils.getPlacementId(adInfo.sdkRequestInfo)
        bidPayload = FanUtils.getBidPayload(adInfo.sdkRequestInfo)
        FanUtils.setGlobalPrivacyPolicy()
    }

    override fun doRequestAd() {
        // Any throwable here is reported as a load error instead of escaping, including an
        // uninitialized placementId or bidPayload. adRequested is only reached when creating and
        // loading the ad both return normally.
        runCatching {
            nativeAd = NativeAdBase.fromBidPayload(context, placementId, bidPayload).apply {
                loadAd(
                    buildLoadAdConfig()
                        .withAdListener(FanNativeAdListener())
                        .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                        .withPreloadedIconView(-1, -1)
                        .withBid(bidPayload)
                        .build()
                )
            }
            adRequested()
        }.onFailure { throwable ->
            adError(GfpError(GfpErrorType.LOAD_ERROR, "GFP_INTERNAL_ERROR", throwable.message))
        }
    }

    override fun destroy() {
        super.destroy()
        // Unregisters views before destroying the FAN ad, then drops the reference so a second
        // destroy does nothing with it and a late onAdLoaded sees null.
        nativeAd?.apply {
            unregisterView()
            destroy()
        }
        nativeAd = null
    }

    @VisibleForTesting
    internal inner class FanNativeAdListener : NativeAdListener {
        override fun onMediaDownloaded(ad: Ad) {
            NasLogger.d(LOG_TAG, "onMediaDownloaded")
        }

        override fun onError(ad: Ad, adError: AdError) {
            // Every FAN load error becomes a no-fill error carrying FAN's numeric code as a
            // string.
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
            // Reads the field into a local so the type checks can smart-cast. If destroy has
            // already cleared it, the null falls to the else branch and is reported as no fill.
            when (val nativeAd = nativeAd) {
                is NativeAd -> FanNativeApi.prepare(nativeAdOptions, nativeAd, this@FanNativeAdapter)
                is NativeBannerAd -> FanNativeBannerApi.prepare(
                    nativeAdOptions,
                    nativeAd,
                    this@FanNativeAdapter
                )
                else -> adError(
                    GfpError(
                        GfpErrorType.LOAD_NO_FILL_ERROR,
                        "GFP_NO_FILL",
                        "Native ad type is not of type NativeAd or NativeBannerAd.",
                        EventTrackingStatType.NO_FILL
                    )
                )
            }
        }

        override fun onAdClicked(ad: Ad) {
            adClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            adRenderedImpression()
        }
    }

    companion object {
        val LOG_TAG: String = FanNativeAdapter::class.java.simpleName
    }
}
